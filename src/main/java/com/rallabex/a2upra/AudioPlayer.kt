/*
 * Plays one remote audio stream at a time and mirrors its state into a media session and one
 * media-style notification. reproducir prepares a new player in the background, and reanudar
 * starts it once it is ready. Every later change goes through actualizarEstado, which sets the
 * session's playback state first and then redraws the notification, so the two show the same
 * state.
 */
package com.rallabex.a2upra

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.MediaPlayer
import android.os.Build
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.core.app.NotificationCompat
import androidx.media.app.NotificationCompat.MediaStyle

class AudioPlayer(private val context: Context, private val mediaSession: MediaSessionCompat) {
    /**
     * Null until the first reproducir; each later call releases it and replaces it.
     */
    private var mediaPlayer: MediaPlayer? = null
    private var titulo: String? = null

    // Play and pause from the media controls.
    private val callback =
            object : MediaSessionCompat.Callback() {
                override fun onPlay() = reanudar()

                override fun onPause() = pausar()
            }

    fun reproducir(url: String, titulo: String) {
        // The previous player, if any, is released before the new one replaces it, so only one
        // stream plays.
        mediaPlayer?.release()
        this.titulo = titulo
        mediaSession.setMetadata(
                MediaMetadataCompat.Builder()
                        .putString(MediaMetadataCompat.METADATA_KEY_TITLE, titulo)
                        .build()
        )
        mediaPlayer =
                MediaPlayer().apply {
                    setDataSource(url)
                    // Playback starts only when asynchronous preparation ends, through reanudar,
                    // which also reports STATE_PLAYING.
                    setOnPreparedListener { reanudar() }
                    // At the end of the stream the state becomes stopped, which also makes the
                    // notification dismissible.
                    setOnCompletionListener { actualizarEstado(PlaybackStateCompat.STATE_STOPPED) }
                    prepareAsync()
                }
    }

    fun pausar() {
        // Pausing an idle or already paused player does nothing and reports no state.
        mediaPlayer?.takeIf { it.isPlaying }?.let {
            it.pause()
            actualizarEstado(PlaybackStateCompat.STATE_PAUSED)
        }
    }

    fun reanudar() {
        mediaPlayer?.let {
            it.start()
            // The session shared by both players follows the one that plays.
            mediaSession.setCallback(callback)
            mediaSession.isActive = true
            actualizarEstado(PlaybackStateCompat.STATE_PLAYING)
        }
    }

    private fun actualizarEstado(estado: Int) {
        // Play and pause are both offered in every state; the position is the player's current one
        // in ms, or 0 with no player, at normal speed.
        mediaSession.setPlaybackState(
                PlaybackStateCompat.Builder()
                        .setActions(PlaybackStateCompat.ACTION_PLAY or PlaybackStateCompat.ACTION_PAUSE)
                        .setState(estado, mediaPlayer?.currentPosition?.toLong() ?: 0L, 1f)
                        .build()
        )
        mostrarNotificacion(estado)
    }

    private fun mostrarNotificacion(estado: Int) {
        val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from API 26; creating the same channel again on each update leaves
        // it unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                    NotificationChannel("canal_reproduccion", "Reproducción", NotificationManager.IMPORTANCE_LOW)
            )
        }
        val builder =
                NotificationCompat.Builder(context, "canal_reproduccion")
                        .setContentTitle(titulo)
                        .setSmallIcon(R.drawable.blanco)
                        .setOngoing(estado == PlaybackStateCompat.STATE_PLAYING)
                        .setStyle(MediaStyle().setMediaSession(mediaSession.sessionToken))
        // The fixed id 1 makes each update replace the player notification instead of adding
        // another.
        notificationManager.notify(1, builder.build())
    }
}
