// Stand-in for AndroidKTX (com.lxj.androidktx.core): main-thread posting, toast, log, json, dates,
// SharedPreferences and activity helpers.
package com.lxj.androidktx.core

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.google.gson.Gson
import com.lxj.androidktx.AndroidKtxConfig
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun Any.postDelay(delay: Long = 0, action: () -> Unit) {
    Handler(Looper.getMainLooper()).postDelayed({ action() }, delay)
}

/** Always posted, also from the main thread: callers rely on it running after what they posted before. */
fun Any.runOnUIThread(action: () -> Unit) {
    Handler(Looper.getMainLooper()).post { action() }
}

fun Any.toast(msg: CharSequence?) {
    val show = { Toast.makeText(AndroidKtxConfig.context, msg, Toast.LENGTH_SHORT).show() }
    if (Looper.myLooper() == Looper.getMainLooper()) show() else runOnUIThread(show)
}

fun Any.d(msg: Any?, tag: String = AndroidKtxConfig.defaultLogTag) {
    if (AndroidKtxConfig.isDebug) Log.d(tag, msg.toString())
}

fun Any.toJson(): String = Gson().toJson(this)

fun String.isPhone() = Regex("^1[3-9]\\d{9}$").matches(this)

fun Long.toDateString(format: String = "yyyy-MM-dd HH:mm:ss"): String =
    SimpleDateFormat(format, Locale.getDefault()).format(Date(this))

fun String.toDateMills(format: String = "yyyy-MM-dd HH:mm:ss"): Long =
    SimpleDateFormat(format, Locale.getDefault()).parse(this)?.time ?: 0L

fun Any.sp(name: String = AndroidKtxConfig.sharedPrefName): SharedPreferences =
    AndroidKtxConfig.context.getSharedPreferences(name, Context.MODE_PRIVATE)

fun SharedPreferences.putString(key: String, value: String?) = edit().putString(key, value).apply()
fun SharedPreferences.putBoolean(key: String, value: Boolean) = edit().putBoolean(key, value).apply()
fun SharedPreferences.putInt(key: String, value: Int) = edit().putInt(key, value).apply()
fun SharedPreferences.putLong(key: String, value: Long) = edit().putLong(key, value).apply()
fun SharedPreferences.remove(key: String) = edit().remove(key).apply()

fun FragmentActivity.replace(layoutId: Int, fragment: Fragment, tag: String? = null) {
    supportFragmentManager.beginTransaction().replace(layoutId, fragment, tag).commit()
}

inline fun <reified T : Activity> Context.startActivity(flag: Int = -1) {
    val intent = Intent(this, T::class.java)
    if (flag != -1) intent.addFlags(flag)
    if (this !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    startActivity(intent)
}
