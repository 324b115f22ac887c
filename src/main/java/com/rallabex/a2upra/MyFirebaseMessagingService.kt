/*
 * Turns incoming data messages into a notification that reopens MainActivity carrying the
 * message's URL. It also passes new registration tokens to UserHelper. Only messages with a
 * non-empty "url" field produce a notification, and title and body may be null. The URL travels in
 * the "target_url" extra that MainActivity reads.
 */
package com.rallabex.a2upra

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MyFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // Reads only the data payload. A message without "url" is logged and dropped.
        val targetUrl = remoteMessage.data["url"]
        val title = remoteMessage.data["title"]
        val body = remoteMessage.data["body"]
        Log.d("MyFirebaseService", "Mensaje recibido con URL: $targetUrl")
        if (!targetUrl.isNullOrEmpty()) {
            mostrarNotificacion(this, title, body, targetUrl)
        }
    }

    override fun onNewToken(token: String) {
        // Runs when a token is issued or rotated, and storing it is left to UserHelper.
        UserHelper(this).guardarToken(token)
    }

    private fun mostrarNotificacion(
            context: Context,
            title: String?,
            body: String?,
            targetUrl: String?
    ) {
        val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Channels exist from API 26. Creating the same id on every message does not add channels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel =
                    NotificationChannel(
                            "canal_por_defecto",
                            "Canal por Defecto",
                            NotificationManager.IMPORTANCE_HIGH
                    )
            channel.enableLights(true)
            channel.lightColor = Color.RED
            channel.enableVibration(true)
            notificationManager.createNotificationChannel(channel)
        }

        val intentoAbrir =
                Intent(context, MainActivity::class.java).apply {
                    action = Intent.ACTION_MAIN
                    addCategory(Intent.CATEGORY_LAUNCHER)
                    // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity, which receives the
                    // intent in onNewIntent instead of a new instance starting.
                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    targetUrl?.let { putExtra("target_url", it) }
                }
        // With request code 0 and FLAG_UPDATE_CURRENT, all notifications share one PendingIntent.
        // Each new message replaces its extras with the latest URL.
        val pendingIntent =
                PendingIntent.getActivity(
                        context,
                        0,
                        intentoAbrir,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )

        val builder =
                NotificationCompat.Builder(context, "canal_por_defecto")
                        .setContentTitle(title)
                        .setContentText(body)
                        .setSmallIcon(R.drawable.blanco)
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true)

        // The fixed id 0 makes each notification replace the previous one instead of stacking.
        notificationManager.notify(0, builder.build())
    }
}
