// Stand-in for RxEasyHttp 2.x (com.zhouyou.http): a form-encoded POST, multipart when files are added.
package com.zhouyou.http.request

import com.zhouyou.http.EasyHttp
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import java.io.File
import java.util.concurrent.TimeUnit

class PostRequest(private val url: String) {
    private val params = LinkedHashMap<String, String>()
    private val files = ArrayList<Pair<String, File>>()
    private var client = EasyHttp.getInstance().client

    /** A null value is left out. */
    fun params(key: String, value: Any?) = apply { if (value != null) params[key] = value.toString() }

    /** [progress]: callers pass no upload progress callback. */
    fun params(key: String, file: File, progress: Nothing?) = apply { files += key to file }

    fun addFileParams(key: String, files: List<File>, progress: Nothing?) = apply { files.forEach { this.files += key to it } }

    fun readTimeOut(ms: Long) = apply { client = client.newBuilder().readTimeout(ms, TimeUnit.MILLISECONDS).build() }
    fun writeTimeOut(ms: Long) = apply { client = client.newBuilder().writeTimeout(ms, TimeUnit.MILLISECONDS).build() }
    fun connectTimeout(ms: Long) = apply { client = client.newBuilder().connectTimeout(ms, TimeUnit.MILLISECONDS).build() }

    /** Emits the response body on the main thread; the call runs on the io scheduler. */
    fun execute(type: Class<String>): Observable<String> = Observable.fromCallable {
        val body = if (files.isEmpty()) {
            FormBody.Builder().apply { params.forEach { (k, v) -> add(k, v) } }.build()
        } else {
            MultipartBody.Builder().setType(MultipartBody.FORM).apply {
                params.forEach { (k, v) -> addFormDataPart(k, v) }
                files.forEach { (k, f) -> addFormDataPart(k, f.name, RequestBody.create(MediaType.get("application/octet-stream"), f)) }
            }.build()
        }
        val http = EasyHttp.getInstance()
        val request = Request.Builder().url(HttpUrl.get(http.baseUrl).resolve(url)!!).post(body).build()
        http.call(client, request).use { it.body()!!.string() }
    }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
}
