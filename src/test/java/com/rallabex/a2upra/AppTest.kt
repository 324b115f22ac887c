/*
 * Robolectric tests of the whole app through MainActivity: the start page and WebView settings,
 * the permission toasts, downloads, the file chooser, push notifications and their target URLs,
 * the token handed to the page, and the audio bridge. Each test starts the activity through
 * Telefono and advances the main looper's clock in 16 ms frames so that delayed Compose effects
 * run. The assertions read Robolectric shadows of the WebView, the system services and the toasts.
 */
package com.rallabex.a2upra

import android.Manifest
import android.app.*
import android.content.*
import android.media.session.MediaSession
import android.net.Uri
import android.support.v4.media.session.*
import android.webkit.*
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Shadow of the app's notification manager, read by the push and audio tests.
     */
    private val notificaciones = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    private fun iniciar(url: String? = null): WebView {
        val actividad = Telefono.iniciar(url, conceder = true).get()
        // 3000 ms covers both the 100 ms logo delay and the 2 s token delay.
        Telefono.avanzar(3000)
        return Telefono.vistaWeb(actividad)!!
    }

    @Test
    fun conPermisoMuestraLaPaginaDeInicio() {
        val vistaWeb = iniciar()
        assertTrue(ShadowToast.showedToast("Permiso para notificaciones concedido"))
        assertEquals(app.getString(R.string.url_inicio), shadowOf(vistaWeb).lastLoadedUrl)
        assertTrue(vistaWeb.settings.javaScriptEnabled && vistaWeb.settings.domStorageEnabled)
        assertFalse(vistaWeb.settings.mediaPlaybackRequiresUserGesture)
        // No token kept: nothing handed to the page.
        assertNull(shadowOf(vistaWeb).lastEvaluatedJavascript)
    }

    @Test
    fun sinPermisoTambienMuestraLaPagina() {
        val controlador = Telefono.iniciar(null, conceder = false)
        Telefono.avanzar(3000)
        assertTrue(ShadowToast.showedToast("Permiso para notificaciones denegado"))
        assertEquals(app.getString(R.string.url_inicio), shadowOf(Telefono.vistaWeb(controlador.get())).lastLoadedUrl)
    }

    @Test
    fun trasUnRechazoExplicaAntesDePedir() {
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true)
        iniciar()
        assertTrue(ShadowToast.showedToast("Necesitamos permiso para mostrar notificaciones de reproducción"))
    }

    @Test
    fun unaDescargaVaAlGestorDeDescargas() {
        val vistaWeb = iniciar()
        val url = "https://example.com/archivos/informe"
        CookieManager.getInstance().setCookie(url, "sesion=abc")
        // Calls the listener that configurar set, as the WebView would; the final 10 is the
        // content length.
        shadowOf(vistaWeb).downloadListener
            .onDownloadStart(url, "Navegador", "attachment; filename=\"informe.pdf\"", "application/pdf", 10)
        val solicitud = shadowOf(shadowOf(app.getSystemService(DownloadManager::class.java)).getRequest(0))
        assertEquals(Uri.parse(url), solicitud.uri)
        // The saved name comes from Content-Disposition, not from the URL's last segment, informe.
        assertEquals("informe.pdf", solicitud.destination.lastPathSegment)
        assertTrue(solicitud.requestHeaders.any { it.first == "Cookie" && it.second == "sesion=abc" })
        assertTrue(ShadowToast.showedToast("Descargando informe.pdf"))
    }

    @Test
    fun elSelectorDeArchivosDevuelveLoElegidoONull() {
        val vistaWeb = iniciar()
        val actividad = shadowOf(vistaWeb.context as MainActivity)
        // Starts as an empty array, so the later null check shows that the cancel was really
        // delivered.
        var recibido: Array<Uri>? = emptyArray()
        val archivo = Uri.parse("content://documentos/foto.jpg")
        shadowOf(vistaWeb).webChromeClient.onShowFileChooser(vistaWeb, { recibido = it }, null)
        // The picker is the activity that GetMultipleContents starts; its intent is reused to
        // deliver both results.
        val selector = actividad.nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, selector.action)
        actividad.receiveResult(selector, Activity.RESULT_OK, Intent().setData(archivo))
        assertArrayEquals(arrayOf(archivo), recibido)

        shadowOf(vistaWeb).webChromeClient.onShowFileChooser(vistaWeb, { recibido = it }, null)
        // A cancel delivers no data, which the launcher turns into null for the page.
        actividad.receiveResult(selector, Activity.RESULT_CANCELED, null)
        assertNull(recibido)
    }

    @Test
    fun unMensajeConUrlPublicaLaNotificacionQueAbreSuPagina() {
        val servicio = Robolectric.setupService(MyFirebaseMessagingService::class.java)
        // Only the title is set, so this message has no url and must leave the manager empty.
        servicio.onMessageReceived(RemoteMessage.Builder("destino").addData("title", "Sin dirección").build())
        assertTrue(notificaciones.allNotifications.isEmpty())

        servicio.onMessageReceived(
            RemoteMessage.Builder("destino").setData(mapOf("url" to "https://example.com/aviso", "title" to "Aviso")).build()
        )
        val notificacion = notificaciones.allNotifications.single()
        assertEquals("canal_por_defecto", notificacion.channelId)
        // The notification's tap intent opens MainActivity with the page address in target_url.
        val intento = shadowOf(notificacion.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, intento.component!!.className)
        assertEquals("https://example.com/aviso", intento.getStringExtra("target_url"))
    }

    @Test
    fun abiertaDesdeUnaNotificacionCargaSuPagina() {
        assertEquals("https://example.com/aviso", shadowOf(iniciar("https://example.com/aviso")).lastLoadedUrl)
    }

    @Test
    fun unaSegundaNotificacionDejaSuPagina() {
        val controlador = Telefono.iniciar("https://example.com/primera", conceder = true)
        Telefono.avanzar(3000)
        val segunda = Intent(app, MainActivity::class.java).putExtra("target_url", "https://example.com/segunda")
        // Delivers the second notification's intent to the running activity, which must load its
        // page.
        controlador.pause().newIntent(segunda).resume()
        val vistaWeb = Telefono.vistaWeb(controlador.get())!!
        assertEquals("https://example.com/segunda", shadowOf(vistaWeb).lastLoadedUrl)
        // Back in the app later, the page that the user went on to stays.
        vistaWeb.loadUrl("https://example.com/otra")
        // A pause and resume with nothing pending must not load any page again.
        controlador.pause().resume()
        assertEquals("https://example.com/otra", shadowOf(vistaWeb).lastLoadedUrl)
    }

    @Test
    fun elTokenLlegaALaPagina() {
        // The service stores the token before the activity starts, so the injection finds it.
        Robolectric.setupService(MyFirebaseMessagingService::class.java).onNewToken("token-1")
        assertEquals("window.tokenFirebase = \"token-1\";", shadowOf(iniciar()).lastEvaluatedJavascript)
    }

    @Test
    fun laPaginaReproduceYPausa() {
        val url = "https://example.com/audio.mp3"
        // Registers a 60 s stream with no preparation delay, so the shadow player can prepare this
        // URL.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(60000, 0))
        val vistaWeb = iniciar()
        val puente = shadowOf(vistaWeb).getJavascriptInterface("AndroidAudioPlayer") as AudioPlayerInterface
        puente.reproducir(url, "Canción")
        // 100 ms lets prepareAsync finish, so the prepared listener starts playback and posts the
        // notification.
        Telefono.avanzar(100)
        val notificacion = notificaciones.allNotifications.single()
        assertEquals("Canción", notificacion.extras.getString(Notification.EXTRA_TITLE))
        // Robolectric's framework MediaController reads no session: the session's own state is read.
        val sesion = MainActivity::class.java.getDeclaredField("mediaSession")
            .apply { isAccessible = true }.get(vistaWeb.context) as MediaSessionCompat
        assertEquals(
            sesion.sessionToken.token,
            notificacion.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION, MediaSession.Token::class.java)
        )
        // The state is read through the session's own controller after reanudar set it to playing.
        assertEquals(PlaybackStateCompat.STATE_PLAYING, sesion.controller.playbackState.state)

        puente.pausar()
        assertEquals(PlaybackStateCompat.STATE_PAUSED, sesion.controller.playbackState.state)
    }
}
