// Stand-in for RxEasyHttp 2.x (com.zhouyou.http): the callbacks of EasyHttp.downLoad(...).execute.
package com.zhouyou.http.callback

import com.zhouyou.http.exception.ApiException

abstract class DownloadProgressCallBack<T> {
    abstract fun onStart()
    abstract fun update(bytesRead: Long, contentLength: Long, done: Boolean)
    abstract fun onComplete(path: String)
    abstract fun onError(e: ApiException)
}
