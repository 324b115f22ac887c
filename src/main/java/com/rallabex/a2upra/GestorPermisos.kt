/*
 * Tracks whether the app may post notifications and creates an AudioPlayer bound to a media
 * session once that is settled. configurar stores the session and then runs the check. On Android
 * 13 and later, a missing permission is requested through a launcher. That launcher's callback
 * records the answer, shows a toast and tells MainActivity to redraw. Any path that creates the
 * player reads the lateinit session, so configurar must come first.
 */
package com.rallabex.a2upra

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.support.v4.media.session.MediaSessionCompat
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat

class GestorPermisos(private val activity: ComponentActivity) {
    /**
     * False until the check or the request callback sets it. sonPermisosConcedidos reads it.
     */
    private var permisosConcedidos = false
    private var audioPlayer: AudioPlayer? = null
    private lateinit var mediaSession: MediaSessionCompat

    /**
     * Registered while the object is constructed, so it must be built before the activity reaches
     * STARTED, as registerForActivityResult requires. The lambda runs later, when the user answers
     * the system dialog.
     */
    private val requestPermissionLauncher: ActivityResultLauncher<String> =
        activity.registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { isGranted: Boolean ->
            permisosConcedidos = isGranted
            // The player is created only on a grant. A denial still reaches MainActivity below, so
            // its screen stops waiting either way.
            if (isGranted) {
                inicializarAudioPlayer()
                Toast.makeText(
                        activity,
                        "Permiso para notificaciones concedido",
                        Toast.LENGTH_SHORT
                    )
                    .show()
            } else {
                Toast.makeText(
                        activity,
                        "Permiso para notificaciones denegado",
                        Toast.LENGTH_SHORT
                    )
                    .show()
            }
            // Actualizar el estado en la actividad
            (activity as? MainActivity)?.actualizarEstadoPermisos(permisosConcedidos)
        }

    /**
     * Calling this runs the permission check at once, using the session just stored.
     */
    fun configurar(mediaSession: MediaSessionCompat) {
        this.mediaSession = mediaSession
        permisosNotificacion()
    }

    fun sonPermisosConcedidos() = permisosConcedidos

    private fun inicializarAudioPlayer() {
        // The null check means a second grant or a repeated configurar call reuses the first
        // player rather than building another.
        if (audioPlayer == null) {
            audioPlayer = AudioPlayer(activity, mediaSession)
        }
    }

    private fun permisosNotificacion() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU). Older versions
        // are treated as already granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            when {
                ContextCompat.checkSelfPermission(
                    activity,
                    Manifest.permission.POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_GRANTED -> {
                    // El permiso ya está concedido
                    permisosConcedidos = true
                    inicializarAudioPlayer()
                }
                // True when the user denied the permission before without blocking further
                // requests. A toast explains why, then the same request as the default branch is
                // launched.
                activity.shouldShowRequestPermissionRationale(
                    Manifest.permission.POST_NOTIFICATIONS
                ) -> {
                    Toast.makeText(
                            activity,
                            "Necesitamos permiso para mostrar notificaciones de reproducción",
                            Toast.LENGTH_SHORT
                        )
                        .show()
                    requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
                else -> {
                    // Solicitar el permiso
                    requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
            }
        } else {
            // En versiones anteriores a Android 13 no hace falta pedir el permiso
            permisosConcedidos = true
            inicializarAudioPlayer()
        }
    }
}
