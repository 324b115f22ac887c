/*
 * Robolectric tests of the pull-to-refresh rules, the back button and replaceAfterLast. Each test
 * starts the app and waits 500 ms, so the logo is gone and the WebViewClient is installed, then
 * drives page events and touches by hand.
 */
package com.rallabex.a2upra

import android.view.MotionEvent
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowView

@RunWith(RobolectricTestRunner::class)
// SwipeRefreshLayout calls its listener when its spinner's view animation ends, and view animations
// end only when views are really drawn.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class VistaTest {
    /**
     * Runs before the properties below, which start the activity, because Kotlin initializes in
     * declaration order.
     */
    init {
        ShadowView.setUseRealViewAnimations(true)
        ShadowView.setUseRealDrawTraversals(true)
    }

    private val actividad = Telefono.iniciar(null, conceder = true).get()
    private val vistaWeb = Telefono.avanzar(500).let { Telefono.vistaWeb(actividad)!! }
    private val deslizable = vistaWeb.parent as SwipeRefreshLayout
    /**
     * The client that VistaWebConDeslizarParaRefrescar installed; the tests call its page events
     * directly.
     */
    private val cliente = shadowOf(vistaWeb).webViewClient

    // A pull from y=100 to y=900; the page script answers whether the touch is inside 'no-refresh'.
    // Robolectric's WebView has no size, so each event is handed on as a ViewGroup hands it to the
    // child under the finger: the layout may intercept, else the WebView gets it.
    private fun deslizar(dentroDeNoRefresh: Boolean) {
        var interceptado = false
        listOf(
            MotionEvent.ACTION_DOWN to 100f, MotionEvent.ACTION_MOVE to 102f, MotionEvent.ACTION_MOVE to 600f,
            MotionEvent.ACTION_MOVE to 700f, MotionEvent.ACTION_MOVE to 900f, MotionEvent.ACTION_UP to 900f
        ).forEach { (accion, y) ->
            val evento = MotionEvent.obtain(0, 0, accion, 50f, y, 0)
            when {
                interceptado -> deslizable.onTouchEvent(evento)
                // Once the layout intercepts, the WebView gets a cancel, as a parent would send,
                // and later events go to the layout alone.
                deslizable.onInterceptTouchEvent(evento) -> {
                    interceptado = true
                    vistaWeb.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 50f, y, 0))
                }
                else -> vistaWeb.dispatchTouchEvent(evento)
            }
            // Answered after the down is dispatched, so the callback is the one the touch listener
            // just registered.
            if (accion == MotionEvent.ACTION_DOWN) {
                shadowOf(vistaWeb).lastEvaluatedJavascriptCallback.onReceiveValue("$dentroDeNoRefresh")
            }
        }
        // One second lets the spinner animation end, which is when the layout calls its refresh
        // listener.
        Telefono.avanzar(1000)
    }

    @Test
    fun deslizarRefrescaSoloUnaPaginaCargadaYFueraDeNoRefresh() {
        cliente.onPageFinished(vistaWeb, "https://example.com/")
        deslizar(dentroDeNoRefresh = false)
        assertEquals(1, shadowOf(vistaWeb).reloadInvocations)
        assertTrue(deslizable.isRefreshing)
        // A finished load clears refrescando, and the next frame's update hides the spinner.
        cliente.onPageFinished(vistaWeb, "https://example.com/")
        Telefono.avanzar(100)
        assertFalse(deslizable.isRefreshing)

        // Inside 'no-refresh' every move keeps the layout disabled, so no reload follows.
        deslizar(dentroDeNoRefresh = true)
        assertEquals(1, shadowOf(vistaWeb).reloadInvocations)

        // A started load clears paginaCargada: the pull reaches the listener, which hides the
        // spinner without reloading.
        cliente.onPageStarted(vistaWeb, "https://example.com/", null)
        deslizar(dentroDeNoRefresh = false)
        assertEquals(1, shadowOf(vistaWeb).reloadInvocations)
        assertFalse(deslizable.isRefreshing)
    }

    @Test
    fun atrasVuelveEnElHistorialOCierra() {
        shadowOf(vistaWeb).setCanGoBack(true)
        // The activity's back handling goes back in the page history when it can, and otherwise
        // finishes.
        @Suppress("DEPRECATION") actividad.onBackPressed()
        assertEquals(1, shadowOf(vistaWeb).goBackInvocations)
        assertFalse(actividad.isFinishing)

        shadowOf(vistaWeb).setCanGoBack(false)
        @Suppress("DEPRECATION") actividad.onBackPressed()
        assertTrue(actividad.isFinishing)
    }

    @Test
    fun replaceAfterLastComoDiceSuComentario() {
        assertEquals("a/b/x", "a/b/c".replaceAfterLast("/", "x"))
        assertEquals("abc", "abc".replaceAfterLast("/", "x"))
    }
}
