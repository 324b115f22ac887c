/*
 * Sets up a WebView for the app's web page: it enables JavaScript and DOM storage, routes the
 * page's file inputs to a system picker, hands downloads to GestorDescargas and loads the start
 * URL. The picker round trip spans two methods: onShowFileChooser keeps the page's callback, and
 * the launcher from registrarLauncher answers it with the picked URIs.
 */
package com.rallabex.a2upra

import android.content.Context
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import org.json.JSONObject

class ConfiguradorWebView(
        private val gestorDescargas: GestorDescargas,
        private val userHelper: UserHelper,
        audioPlayer: AudioPlayer,
        private val context: Context
) {
    private var selectorArchivos: ActivityResultLauncher<String>? = null
    /**
     * The page's pending file-chooser callback; null when no request is waiting.
     */
    private var callbackArchivos: ValueCallback<Array<Uri>>? = null

    // Sets no WebViewClient: VistaWebConDeslizarParaRefrescar sets the one that counts.
    fun configurar(vistaWeb: WebView) {
        vistaWeb.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            // The page plays audio without a tap.
            mediaPlaybackRequiresUserGesture = false
        }
        vistaWeb.webChromeClient =
                object : WebChromeClient() {
                    override fun onShowFileChooser(
                            webView: WebView?,
                            filePathCallback: ValueCallback<Array<Uri>>?,
                            fileChooserParams: FileChooserParams?
                    ): Boolean {
                        // A request still waiting is answered with null before it is replaced, so
                        // an earlier page callback still gets a reply.
                        callbackArchivos?.onReceiveValue(null)
                        callbackArchivos = filePathCallback
                        // Any file type may be picked; with no launcher registered nothing opens
                        // and the callback waits.
                        selectorArchivos?.launch("*/*")
                        // Returning true tells the WebView that the app will answer
                        // filePathCallback itself.
                        return true
                    }
                }
        vistaWeb.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            gestorDescargas.descargar(url, userAgent, contentDisposition, mimeType)
        }
        vistaWeb.loadUrl(context.getString(R.string.url_inicio))
    }

    // Called at every recomposition, once the activity has started: registerForActivityResult would
    // throw then, the registry takes the same key again.
    fun registrarLauncher(activity: ComponentActivity) {
        selectorArchivos =
                activity.activityResultRegistry.register(
                        "selector_archivos",
                        ActivityResultContracts.GetMultipleContents()
                ) { uris ->
                    // A cancel gives no files: the page is handed null.
                    callbackArchivos?.onReceiveValue(uris.takeIf { it.isNotEmpty() }?.toTypedArray())
                    callbackArchivos = null
                }
    }

    // Hands the kept push token to the page as window.tokenFirebase.
    fun inyectarJavascript(vistaWeb: WebView) {
        // No kept token means no script; JSONObject.quote wraps and escapes the token, so token-1
        // becomes "token-1".
        userHelper.obtenerToken()?.let { token ->
            vistaWeb.evaluateJavascript("window.tokenFirebase = ${JSONObject.quote(token)};", null)
        }
    }
}
