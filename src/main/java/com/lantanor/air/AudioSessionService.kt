/*
 * Runs a foreground service that keeps a persistent, low-importance notification while an audio
 * session is active. Callers use start with a title, which becomes the notification text, and use
 * stop to end the service. Each start delivers a new intent to onStartCommand. That method creates
 * the channel if needed, builds the notification and promotes the service to the foreground.
 * Tapping the notification opens MainActivity.
 */
package com.lantanor.air

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

/**
 * Service de premier plan (microphone) : tant qu'une session audio tourne,
 * une notification persistante maintient la liaison en tâche de fond.
 */
class AudioSessionService : Service() {

    companion object {
        private const val CHANNEL_ID = "yamaroair_session"
        private const val NOTIF_ID = 42
        private const val EXTRA_TITLE = "title"

        fun start(ctx: Context, title: String) {
            val i = Intent(ctx, AudioSessionService::class.java).putExtra(EXTRA_TITLE, title)
            // startForegroundService expects the service to call startForeground shortly after,
            // and onStartCommand always does so before it returns.
            ContextCompat.startForegroundService(ctx, i)
        }

        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, AudioSessionService::class.java))
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or a missing extra falls back to the default text.
        val title = intent?.getStringExtra(EXTRA_TITLE) ?: "Liaison audio en cours"
        // The channel must exist before the notification is posted. createChannel creates it only
        // when the lookup finds none, so repeated starts are harmless.
        createChannel()
        val notif = buildNotification(title)
        // Type microphone à partir d'API 29, aucun type avant.
        val serviceType = if (Build.VERSION.SDK_INT >= 29)
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        else
            0
        // The fixed NOTIF_ID means a second start replaces the notification text rather than
        // adding another notification.
        ServiceCompat.startForeground(this, NOTIF_ID, notif, serviceType)
        // If the process is killed, the system does not recreate the service on its own.
        return START_NOT_STICKY
    }

    private fun createChannel() {
        val nm = getSystemService(NotificationManager::class.java)
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            val ch = NotificationChannel(
                CHANNEL_ID,
                "Liaison LantanorAir",
                NotificationManager.IMPORTANCE_LOW
            )
            ch.description = "Maintient la liaison audio en tâche de fond"
            nm.createNotificationChannel(ch)
        }
    }

    private fun buildNotification(title: String): Notification {
        // Request code 0 with FLAG_UPDATE_CURRENT always reuses the same PendingIntent slot.
        val openIntent = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("LantanorAir")
            .setContentText(title)
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setOngoing(true)
            .setContentIntent(openIntent)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }
}
