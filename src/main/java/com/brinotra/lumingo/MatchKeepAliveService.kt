/*
 * Keeps an engine-versus-engine match running while the screen is off, without owning the engine
 * itself. A partial wake lock is taken in onCreate and released in onDestroy. Every start or
 * update call reaches onStartCommand again, which rebuilds the notification with the given text.
 * It then calls startForeground under the same ID, so one notification is replaced in place. stop
 * ends the service, and that triggers the wake-lock release. Binding is not supported.
 */
package com.brinotra.lumingo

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
import android.os.PowerManager
import androidx.core.content.ContextCompat

/**
 * 前台服务：保持引擎对弈在息屏后继续运行。
 *
 * 这里不持有引擎，也不播放音频；它只提供：
 * - 前台通知：降低系统回收优先级；
 * - CPU 唤醒锁：屏幕熄灭后 CPU 继续运行。
 */
class MatchKeepAliveService : Service() {
    private var wakeLock: PowerManager.WakeLock? = null

    override fun onCreate() {
        super.onCreate()
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock = pm.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            WAKE_LOCK_TAG,
        ).apply {
            // Without reference counting, one release frees the lock however often it was
            // acquired. acquire has no timeout, so the lock is held until onDestroy.
            setReferenceCounted(false)
            acquire()
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or a missing extra falls back to the default text.
        val text = intent?.getStringExtra(EXTRA_TEXT) ?: "对局中"
        val notification = buildNotification(this, text)
        // From API 34 a foreground service type must be given to startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE,
            )
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
        // The system does not recreate the service after killing it, so a match is not resumed.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Releases only a held lock and then drops the reference, so a repeat destroy does
        // nothing.
        wakeLock?.takeIf { it.isHeld }?.release()
        wakeLock = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CHANNEL_ID = "engine_match"
        /**
         * Reusing one ID lets each startForeground call replace the notification rather than add
         * another.
         */
        private const val NOTIFICATION_ID = 27
        private const val EXTRA_TEXT = "text"
        private const val WAKE_LOCK_TAG = "lumingo:match"

        /**
         * startForegroundService obliges the service to call startForeground promptly, which
         * onStartCommand does on every delivery.
         */
        fun start(context: Context, text: String) {
            val intent = Intent(context, MatchKeepAliveService::class.java)
                .putExtra(EXTRA_TEXT, text)
            ContextCompat.startForegroundService(context, intent)
        }

        /**
         * Reuses start: an already running service simply receives onStartCommand again with the
         * new text.
         */
        fun update(context: Context, text: String) {
            try {
                // Newer Android versions can refuse a foreground start from the background by
                // throwing a subclass of IllegalStateException.
                start(context, text)
            } catch (_: IllegalStateException) {
                // 系统拒绝启动前台服务时忽略。
            }
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, MatchKeepAliveService::class.java))
        }

        private fun buildNotification(context: Context, text: String): Notification {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Channels exist from API 26. Creating the same channel ID again on each build adds no
            // new channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                nm.createNotificationChannel(
                    NotificationChannel(
                        CHANNEL_ID,
                        "引擎对弈",
                        NotificationManager.IMPORTANCE_LOW,
                    )
                )
            }
            // Tapping the notification opens the app's launcher activity.
            val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
            val pending = PendingIntent.getActivity(
                context,
                0,
                launch,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification.Builder(context, CHANNEL_ID)
            } else {
                @Suppress("DEPRECATION")
                Notification.Builder(context)
            }
            return builder
                .setContentTitle("Lumin 引擎对弈")
                .setContentText(text)
                .setSmallIcon(context.applicationInfo.icon)
                .setContentIntent(pending)
                .setOngoing(true)
                .build()
        }
    }
}
