package com.daltario.ecg

import android.os.Looper
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.daltario.ecg.api.Apis
import com.daltario.ecg.bean.UserInfo
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.zhouyou.http.EasyHttp
import io.reactivex.Observable
import org.junit.runners.model.FrameworkMethod
import org.robolectric.DefaultTestLifecycle
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.internal.bytecode.InstrumentationConfiguration
import org.robolectric.util.ReflectionHelpers
import standin.server.EcgServer
import java.lang.reflect.Method
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Runs the app under Robolectric against the server stand-in. The server is started before any
 * Application is created (it sets ecg.server) and is shared by every sandbox. Every test runs with
 * this runner: a sandbox made for another configuration would be reused without it.
 */
class EcgTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    init {
        EcgServer.start()
    }

    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .doNotAcquirePackage("standin.server.")
            .doNotAcquirePackage("com.google.gson.")
            .build()

    override fun getTestLifecycleClass() = ToastsFromAnyThread::class.java

    /** Umeng's SDK toasts from a thread of its own: the toasts shown are kept in a list that takes that. */
    class ToastsFromAnyThread : DefaultTestLifecycle() {
        override fun beforeTest(method: Method) =
            ReflectionHelpers.setField(shadowOf(RuntimeEnvironment.getApplication()), "shownToasts", CopyOnWriteArrayList<Toast>())
    }
}

val server: EcgServer get() = EcgServer.start()

/** Runs the main looper until [done] holds: answers of the server and the recorder come from other threads. */
fun waitUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        // idle() runs only what is due and never advances the clock; the sleep lets server and
        // recorder threads answer. The timeout is in wall-clock time.
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting; server calls: ${server.state.calls}")
        Thread.sleep(20)
    }
}

/** The body of an API call, as the app's subscribers receive it on the main thread. */
fun Observable<String>.await(): JsonObject {
    var body: String? = null
    var error: Throwable? = null
    subscribe({ body = it }, { error = it })
    waitUntil { body != null || error != null }
    // A failed call throws its error here.
    return JsonParser.parseString(body ?: throw error!!).asJsonObject
}

/** Logs [phone] in as LoginActivity does: loginByPass, then the user's info with the token, kept by EcgApp.logIn. */
fun signIn(phone: String = "13800000001", password: String = "123456"): UserInfo {
    if (server.state.account(phone) == null) server.register(phone, password)
    val login = Apis.loginByPass(phone, password).await().getAsJsonObject("data")
    val token = login["token"].asString
    // The first logIn holds only the token, so the info request is sent with it. The fetched info
    // is given the same token before replacing it.
    EcgApp.logIn(UserInfo(id = login["id"].asString, token = token))
    val info = Gson().fromJson(Apis.updateUserInfo(login["customerInfo_id"].asString).await()["data"], UserInfo::class.java)
    info.token = token
    EcgApp.logIn(info)
    return info
}

/** Runs [action] with the server out of reach (the app's requests in it fail), for [ms] of the main looper. */
fun offline(ms: Long = 1000, action: () -> Unit) {
    // Nothing listens on port 1, so every request fails at once.
    EasyHttp.getInstance().setBaseUrl("http://127.0.0.1:1")
    try {
        action()
        val end = System.currentTimeMillis() + ms
        waitUntil { System.currentTimeMillis() > end }
    } finally {
        EasyHttp.getInstance().setBaseUrl(Apis.baseUrl)
    }
}

/** Scrolls to the end of the [shown] rows of the list: its next page is asked for once offline, then again. */
fun RecyclerView.nextPageAfterAFailedOne(shown: Int = 10) {
    // While offline, the scroll to the last shown row asks for the next page, and that request
    // fails.
    offline { scrollToPosition(shown - 1) }
    // Scrolling back up and down again asks for the same page once more, now with the server in
    // reach.
    scrollToPosition(0)
    shadowOf(Looper.getMainLooper()).idle()
    scrollToPosition(shown - 1)
    waitUntil { adapter!!.itemCount > shown }
    scrollToPosition(adapter!!.itemCount - 1)
}
