/*
 * Hosts a Compose screen with a WebView and feeds it URLs that arrive in the "target_url" intent
 * extra. It holds that screen behind the notification permission check. onCreate builds the media
 * session and player and then the permission manager, whose callback calls
 * actualizarEstadoPermisos to redraw. URLs that arrive before the WebView exists are kept in
 * urlPendiente. The back key walks WebView history first.
 */
package com.rallabex.a2upra

import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Bundle
import android.support.v4.media.session.MediaSessionCompat
import android.util.Log
import android.view.WindowManager
import android.webkit.WebView
import androidx.activity.compose.setContent
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.activity.ComponentActivity

class MainActivity : ComponentActivity() {
    private lateinit var gestorDescargas: GestorDescargas
    private lateinit var gestorPermisos: GestorPermisos
    /**
     * URL kept for later while no WebView exists. onCreate also overwrites it with the launch
     * extra.
     */
    var urlPendiente: String? = null
    /**
     * Filled by the setVistaWeb callback passed to PantallaWebView and null until that runs.
     */
    private var vistaWeb: WebView? = null
    private lateinit var audioPlayer: AudioPlayer
    private lateinit var mediaSession: MediaSessionCompat
    /**
     * Set once the user answers the dialog, so the web screen also appears after a denial.
     */
    private var permisoRespondido = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mediaSession = MediaSessionCompat(this, "AudioPlayer")
        audioPlayer = AudioPlayer(this, mediaSession)
        inicializarApariencia()
        // Runs before setContent, so vistaWeb is still null here and any URL goes to urlPendiente.
        manejarIntent(intent)
        gestorPermisos = GestorPermisos(this)
        // Follows the creation of mediaSession because GestorPermisos needs it. It also has to be
        // built in onCreate, since it registers a result launcher.
        gestorPermisos.configurar(mediaSession)
        gestorDescargas = GestorDescargas(this)
        urlPendiente = intent?.extras?.getString("target_url")
        setContent { PantallaPrincipal() }
    }

    override fun onResume() {
        super.onResume()
        // onNewIntent only swaps the intent and the load happens here. Removing the extra
        // afterwards stops a later resume from loading the same URL again.
        manejarIntent(intent)
        intent?.removeExtra("target_url")
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        Log.d("MainActivity", "Nuevo Intent recibido con URL: ${intent.extras?.getString("target_url")}")
    }

    private fun manejarIntent(intent: Intent?) {
        intent?.extras?.getString("target_url")?.let { targetUrl ->
            if (targetUrl.isNotEmpty()) {
                // An empty string is ignored. With a WebView the URL loads now, otherwise the
                // elvis branch stores it instead.
                vistaWeb?.loadUrl(targetUrl) ?: run { urlPendiente = targetUrl }
            }
        }
    }

    @Composable
    fun PantallaPrincipal() {
        // Until the check passes or the dialog is answered, only a spinner shows.
        if (gestorPermisos.sonPermisosConcedidos() || permisoRespondido) {
            PantallaWebView(
                    gestorDescargas = gestorDescargas,
                    setVistaWeb = { vistaWeb = it },
                    configurarStatusBar = { window.statusBarColor = Color.parseColor("#050505") },
                    audioPlayer = audioPlayer
            )
        } else {
            CircularProgressIndicator()
        }
    }

    fun actualizarEstadoPermisos(permisosConcedidos: Boolean) {
        permisoRespondido = true
        // permisoRespondido is a plain field that Compose does not observe, so the content is set
        // again to rerun PantallaPrincipal.
        setContent {
            PantallaPrincipal()
        }
    }

    private fun inicializarApariencia() {
        window.setBackgroundDrawableResource(android.R.color.black)
        window.statusBarColor = Color.parseColor("#050505")
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
    }

    @Suppress("DeprecatedCallableAddReplaceWith")
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Goes back in WebView history when possible. With no WebView or no history, it falls
        // through to the default back handling.
        vistaWeb?.takeIf { it.canGoBack() }?.goBack()
                ?: run { @Suppress("DEPRECATION") super.onBackPressed() }
    }
}
