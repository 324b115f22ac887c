/*
 * Builds the app's single screen: a logo for 100 ms, then one WebView wrapped in a pull-to-refresh
 * layout. PantallaWebView creates the WebView once, configures it through ConfiguradorWebView,
 * hands it to the activity and exposes the audio bridge. It then loads any URL the activity left
 * pending and, 2 s later, hands the page the push token. VistaWebConDeslizarParaRefrescar owns the
 * touch logic that decides when a pull may refresh, and the WebViewClient whose page events start
 * and stop the spinner.
 */
package com.rallabex.a2upra

import android.graphics.Bitmap
import android.view.MotionEvent
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import kotlinx.coroutines.delay

@Composable
fun PantallaWebView(gestorDescargas: GestorDescargas, setVistaWeb: (WebView) -> Unit, configurarStatusBar: () -> Unit, audioPlayer: AudioPlayer) {
    val context = LocalContext.current
    // Remembered so the file-chooser callback and launcher it holds survive recompositions; it
    // reads the token through its own UserHelper.
    val configurador = remember { ConfiguradorWebView(gestorDescargas, UserHelper(context), audioPlayer, context) }
    // The screen must be hosted by MainActivity, because the cast fails anywhere else.
    val activity: MainActivity = LocalContext.current as MainActivity
    var vistaWeb: WebView? by remember { mutableStateOf<WebView?>(null) }
    // True on first composition, so only the logo shows until the effect below clears it.
    var mostrarLogo by remember { mutableStateOf(true) }

    if (mostrarLogo) MostrarLogo()

    // The logo shows for 100 ms before the WebView is built.
    LaunchedEffect(Unit) {
        delay(100L)
        mostrarLogo = false
    }

    if (!mostrarLogo) {
        // Created once per context, so configuration, setVistaWeb and the JavaScript bridge run
        // only once.
        vistaWeb = remember(context) {
            val nuevaVistaWeb = WebView(context)
            configurador.configurar(nuevaVistaWeb)
            // The same color as the logo screen and the refresh spinner's background.
            nuevaVistaWeb.setBackgroundColor(android.graphics.Color.parseColor("#050505"))
            configurarStatusBar()
            setVistaWeb(nuevaVistaWeb)
            // The page reaches the player as window.AndroidAudioPlayer, and the same AudioPlayer
            // instance backs every call.
            nuevaVistaWeb.addJavascriptInterface(AudioPlayerInterface(audioPlayer), "AndroidAudioPlayer")
            nuevaVistaWeb
        }

        // Non-null here because it was assigned just above.
        VistaWebConDeslizarParaRefrescar(vistaWeb!!) { vistaWeb = it }
        configurador.registrarLauncher(activity)

        // Keyed on the WebView: the callback above sets the same instance again, so the key stays
        // equal and the effect does not restart.
        LaunchedEffect(vistaWeb) {
            // A pending URL is loaded once and then cleared, so it does not load again when this
            // effect re-runs.
            activity.urlPendiente?.let { url ->
                vistaWeb?.loadUrl(url)
                activity.urlPendiente = null
            }

            // Scripts are injected 2 s after this effect starts, without waiting for the page to
            // finish loading.
            delay(2000L)
            vistaWeb?.let { configurador.inyectarJavascript(it) }
        }
    }
}

@Composable
fun VistaWebConDeslizarParaRefrescar(vistaWeb: WebView, actualizarVistaWeb: (WebView) -> Unit) {
    // Mirrored into the layout's spinner by the update block; set on a reload and cleared when a
    // page finishes.
    var refrescando by remember { mutableStateOf(false) }
    var inhabilitarDeslizarRefrescar by remember { mutableStateOf(false) }
    var inicioY by remember { mutableStateOf(0f) }
    var desplazando by remember { mutableStateOf(false) }
    // False until the first onPageFinished, so a pull before the first page finishes never
    // reloads.
    var paginaCargada by remember { mutableStateOf(false) }
    // Pull distance in px, measured as the finger's drop since touch-down: from y=100, a move to
    // y=600 (500) passes and a move to y=102 (2) does not.
    val umbralDeslizar = 400f

    // The factory runs once: it builds the layout, hooks the WebView's touches and adds the
    // WebView as its only child.
    AndroidView(factory = { contexto ->
        SwipeRefreshLayout(contexto).apply {
            setProgressBackgroundColorSchemeColor(android.graphics.Color.parseColor("#050505"))
            setColorSchemeColors(android.graphics.Color.parseColor("#FFFFFF"))
            setOnRefreshListener {
                // A pull while the page is still loading is ignored, and the spinner is hidden at
                // once.
                if (paginaCargada) {
                    vistaWeb.reload()
                    refrescando = true
                } else {
                    // Without this line the layout would keep showing the spinner it started for
                    // the pull.
                    isRefreshing = false
                }
            }

            vistaWeb.setOnTouchListener { v, event ->
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        inicioY = event.y
                        // The script's result arrives later on the callback; until then the flag
                        // keeps the false set when the previous gesture ended.
                        desplazando = false
                        // Swipe-to-refresh is disabled when the touched element sits inside a 'no-refresh' container
                        vistaWeb.evaluateJavascript(
                            "(function() {" +
                                "   var element = document.elementFromPoint(${event.x.toInt()}, ${event.y.toInt()});" +
                                "  if (element) {" +
                                "    while (element !== null) {" +
                                "      if (element.classList.contains('no-refresh')) {" +
                                "        return true;" +
                                "      }" +
                                "      element = element.parentElement;" +
                                "    }" +
                                "  }" +
                                "  return false;" +
                                "})();"
                        ) { resultado ->
                            inhabilitarDeslizarRefrescar = resultado == "true"
                        }
                    }
                    MotionEvent.ACTION_MOVE -> {
                        val diferenciaDesplazamiento = event.y - inicioY
                        // Refresh is allowed only after a pull of more than 400 px below the
                        // touch-down point while the page is at its top. Any other move disables
                        // it.
                        if (diferenciaDesplazamiento > umbralDeslizar && !vistaWeb.canScrollVertically(-1)) {
                            isEnabled = !inhabilitarDeslizarRefrescar
                        } else {
                            isEnabled = false
                        }
                    }
                    // Every gesture ends with refresh re-enabled and the flag cleared, so the next
                    // touch starts fresh.
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        isEnabled = true
                        desplazando = false
                        inhabilitarDeslizarRefrescar = false
                        // Reports a click for every ended gesture, cancelled ones included.
                        v.performClick()
                    }
                }
                // Returning false leaves the event to the WebView, so scrolling and taps in the
                // page still work.
                false
            }

            // The WebView must have no parent yet, because addView throws if it is still attached
            // elsewhere.
            addView(vistaWeb)
            actualizarVistaWeb(vistaWeb)
        }
    }, update = { vistaSwipe -> vistaSwipe.isRefreshing = refrescando })

    // Keyed on the WebView, so the client is installed once per WebView, after the first
    // composition.
    LaunchedEffect(vistaWeb) {
        // This client replaces any client set earlier on the same WebView, such as one set during
        // configurar.
        vistaWeb.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // A new load, including one started by a refresh, blocks further pulls until it
                // finishes.
                paginaCargada = false
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                paginaCargada = true
                // The spinner stops only when a load finishes, through the update block that
                // mirrors refrescando.
                refrescando = false
            }
        }
    }
}

/**
 * Keeps only the first character of the delimiter, then appends the replacement: "a/b/c" with "/"
 * and "x" gives "a/b/x". A string without the delimiter comes back unchanged.
 */
fun String.replaceAfterLast(delimiter: String, replacement: String): String {
    // With a longer delimiter only its first character stays: "a::b" with "::" and "x" gives index
    // 1, keeps "a:" and returns "a:x".
    val index = this.lastIndexOf(delimiter)
    return if (index == -1) this else this.substring(0, index + 1) + replacement
}

@Composable
fun MostrarLogo() {
    // A full-screen box in the WebView's background color, holding the same drawable that the
    // player notification uses as its small icon, at 60 dp.
    Box(modifier = Modifier.fillMaxSize().background(Color(0xFF050505)), contentAlignment = Alignment.Center) {
        Image(painter = painterResource(R.drawable.blanco), contentDescription = "Logo", modifier = Modifier.size(60.dp))
    }
}
