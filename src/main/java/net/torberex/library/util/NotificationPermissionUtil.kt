/*
 * Checks whether this app may post notifications and opens this app's notification settings page.
 * getInstance makes a new object on every call.
 */
package net.torberex.library.util

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat

/** 通知权限 */
class NotificationPermissionUtil private constructor() {

    companion object {
        fun getInstance() = NotificationPermissionUtil()
    }

    fun isNotificationEnabled(context: Context) = NotificationManagerCompat.from(context).areNotificationsEnabled()

    //打开本应用的通知设置
    fun openPsermission(context: Context) {
        context.startActivity(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName))
    }
}
