// Stand-in for RxEasyHttp 2.x (com.zhouyou.http): a GET whose body is saved to savePath/saveName.
package com.zhouyou.http.request

import com.zhouyou.http.EasyHttp
import com.zhouyou.http.callback.DownloadProgressCallBack
import com.zhouyou.http.exception.ApiException
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import okhttp3.HttpUrl
import okhttp3.Request
import java.io.File

class DownloadRequest(private val url: String) {
    private var savePath: String? = null
    private var saveName = ""

    fun savePath(path: String?) = apply { savePath = path }
    fun saveName(name: String) = apply { saveName = name }

    /** Callbacks come on the main thread: onStart, update(bytesRead, contentLength, done), then onComplete(path) or onError. */
    fun execute(callBack: DownloadProgressCallBack<*>): Disposable {
        // With savePath null, File(null, saveName) names a path relative to the process working
        // directory, whereas RxEasyHttp falls back to the app's external files folder when no path
        // is given.
        val file = File(savePath, saveName)
        return Observable.create<Triple<Long, Long, Boolean>> { emitter ->
            val http = EasyHttp.getInstance()
            val request = Request.Builder().url(HttpUrl.get(http.baseUrl).resolve(url)!!).build()
            http.call(http.client, request).use { response ->
                val body = response.body()!!
                var read = 0L
                file.parentFile?.mkdirs()
                body.byteStream().use { input ->
                    file.outputStream().use { output ->
                        val buffer = ByteArray(8192)
                        while (true) {
                            val n = input.read(buffer)
                            if (n < 0) break
                            output.write(buffer, 0, n)
                            read += n
                            emitter.onNext(Triple(read, body.contentLength(), false))
                        }
                    }
                }
                emitter.onNext(Triple(read, body.contentLength(), true))
            }
            emitter.onComplete()
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { callBack.onStart() }
            .subscribe({ callBack.update(it.first, it.second, it.third) },
                { callBack.onError(ApiException.handleException(it)) },
                { callBack.onComplete(file.path) })
    }
}
