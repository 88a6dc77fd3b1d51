// Stand-in for RxEasyHttp 2.x (com.zhouyou.http): the global okhttp client the app's requests go through.
package com.zhouyou.http

import android.app.Application
import com.zhouyou.http.cache.model.CacheMode
import com.zhouyou.http.exception.ApiException
import com.zhouyou.http.request.DownloadRequest
import com.zhouyou.http.request.PostRequest
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import java.util.concurrent.TimeUnit

class EasyHttp private constructor(val context: Application) {
    private val builder = OkHttpClient.Builder()
    internal val client by lazy { builder.build() }
    internal var baseUrl = ""
    private var retryCount = 0
    private var retryDelay = 0L
    private var retryIncreaseDelay = 0L

    fun setBaseUrl(url: String) = apply { baseUrl = url }
    fun addInterceptor(interceptor: Interceptor) = apply { builder.addInterceptor(interceptor) }
    fun setReadTimeOut(ms: Long) = apply { builder.readTimeout(ms, TimeUnit.MILLISECONDS) }
    fun setWriteTimeOut(ms: Long) = apply { builder.writeTimeout(ms, TimeUnit.MILLISECONDS) }
    fun setConnectTimeout(ms: Long) = apply { builder.connectTimeout(ms, TimeUnit.MILLISECONDS) }
    /** Only NO_CACHE is used: nothing is cached. */
    fun setCacheMode(mode: CacheMode) = this
    fun setRetryCount(count: Int) = apply { retryCount = count }
    fun setRetryDelay(ms: Long) = apply { retryDelay = ms }
    fun setRetryIncreaseDelay(ms: Long) = apply { retryIncreaseDelay = ms }

    /** Runs the call, retrying I/O failures; a non-2xx answer becomes an [ApiException]. */
    internal fun call(client: OkHttpClient, request: Request): Response {
        var tries = 0
        while (true) {
            try {
                val response = client.newCall(request).execute()
                if (response.isSuccessful) return response
                response.close()
                throw ApiException(response.code(), response.message())
            } catch (e: IOException) {
                if (tries >= retryCount) throw e
                Thread.sleep(retryDelay + retryIncreaseDelay * tries++)
            }
        }
    }

    companion object {
        private var instance: EasyHttp? = null

        @JvmStatic
        fun init(app: Application) {
            instance = EasyHttp(app)
        }

        @JvmStatic
        fun getInstance() = instance!!

        @JvmStatic
        fun post(url: String) = PostRequest(url)

        @JvmStatic
        fun downLoad(url: String) = DownloadRequest(url)
    }
}
