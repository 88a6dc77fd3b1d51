/*
 * Decides whether the service runs in the foreground and, if it does, builds its ongoing
 * notification. NotificationConfig supplies the hide flags and the tap intent, and setNotification
 * reads them on each call.
 */
package com.daltario.ecg.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.os.Build

/** 前台服务通知的设置 */
class NotificationConfig {
    var hideNotification = true
    var hideNotificationAfterO = true
    var pendingIntent: PendingIntent? = null
}

/** 按设置把服务放到前台并显示通知；hideService：8.0 以下允许隐藏通知 */
internal fun setNotification(service: Service, config: NotificationConfig, hideService: Boolean) {
    // From Android 8.0 only hideNotificationAfterO counts. Below 8.0, hideNotification and
    // hideService must both be true, so true with false still shows the notification.
    val hide = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) config.hideNotificationAfterO
    else config.hideNotification && hideService
    // When hidden, startForeground is never called here.
    if (hide) return
    val channelId = "ecg_service"
    val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val manager = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel whose id already exists makes no second channel, so this can run on
        // every call.
        manager.createNotificationChannel(NotificationChannel(channelId, "心电监测", NotificationManager.IMPORTANCE_LOW))
        Notification.Builder(service, channelId)
    } else {
        @Suppress("DEPRECATION")
        Notification.Builder(service)
    }
    val notification = builder.setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
        .setContentTitle("心电监测")
        .setContentText("心电设备服务运行中")
        .setContentIntent(config.pendingIntent)
        .setOngoing(true)
        .build()
    service.startForeground(1, notification)
}
