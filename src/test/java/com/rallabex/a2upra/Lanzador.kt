/*
 * Runs the app once on Robolectric and prints what the screen shows: whether a WebView exists and
 * its last loaded URL, how many toasts appeared and the last one's text, and each notification's
 * title. Telefono, which the other tests share, starts MainActivity with an optional target URL,
 * answers its notification-permission request and moves the clock frame by frame.
 */
package com.rallabex.a2upra

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.*
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.*
import java.time.Duration

/** The app's start on Robolectric, which stands in for the phone: see README. */
@RunWith(RobolectricTestRunner::class)
class Lanzador {
    @Test
    fun iniciar() {
        // The url and permiso system properties choose the start address and the answer; any
        // permiso value other than denegar grants the permission.
        val actividad = Telefono.iniciar(System.getProperty("url"), System.getProperty("permiso") != "denegar")
        Telefono.avanzar(3000)
        val vistaWeb = Telefono.vistaWeb(actividad.get())
        println(
            if (vistaWeb == null) "Pantalla: indicador de carga, sin página web"
            else "Pantalla: página web, dirección cargada: ${shadowOf(vistaWeb).lastLoadedUrl}"
        )
        println("Toasts: ${ShadowToast.shownToastCount()}, el último: ${ShadowToast.getTextOfLatestToast()}")
        shadowOf(actividad.get().getSystemService(NotificationManager::class.java)).allNotifications.forEach {
            println("Notificación: ${it.extras.getCharSequence("android.title")}")
        }
    }
}

/** What the phone does for the app: starts it, answers its permission request, runs the clock. */
object Telefono {
    fun iniciar(url: String?, conceder: Boolean): ActivityController<MainActivity> {
        // Compose's endless spinner never lets the looper idle: its frames follow the clock instead.
        ShadowChoreographer.setPaused(true)
        val intento = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        url?.let { intento.putExtra("target_url", it) }
        // setup takes the activity through create, start and resume before the permission is
        // answered.
        val controlador = Robolectric.buildActivity(MainActivity::class.java, intento).setup()
        responderPermiso(controlador.get(), conceder)
        return controlador
    }

    fun responderPermiso(actividad: MainActivity, conceder: Boolean) {
        // If no request was recorded, there is nothing to answer.
        val solicitud = shadowOf(actividad).lastRequestedPermission ?: return
        // The grant is recorded in the app before the result arrives, so a later permission check
        // agrees with it.
        if (conceder) shadowOf(actividad.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val resultado = if (conceder) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        @Suppress("DEPRECATION")
        actividad.onRequestPermissionsResult(solicitud.requestCode, solicitud.requestedPermissions, intArrayOf(resultado))
    }

    fun avanzar(milisegundos: Long) {
        // Moves in 16 ms frames and drops the remainder: 3000 gives 187 frames, which is 2992 ms.
        repeat((milisegundos / 16).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }
    }

    fun vistaWeb(actividad: MainActivity): WebView? = buscar(actividad.window.decorView)

    /**
     * Searches the view tree depth-first; the first WebView found wins, and the result is null if
     * there is none.
     */
    private fun buscar(vista: View): WebView? = when (vista) {
        is WebView -> vista
        is ViewGroup -> (0 until vista.childCount).firstNotNullOfOrNull { buscar(vista.getChildAt(it)) }
        else -> null
    }
}
