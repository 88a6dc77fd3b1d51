/*
 * Parses each raw JSON string into an ApiResponse of the subscriber's element type, then routes it
 * to onSucc, onFail or onError, with onFinish called afterwards. The element type comes from ctype
 * or from the subclass's generic superclass. Code 1305, whether in a response or an ApiException,
 * also calls EcgApp.logOut.
 */
package com.daltario.ecg.api

import android.content.Context
import com.lxj.androidktx.core.toast
import com.tencent.bugly.crashreport.CrashReport
import com.daltario.ecg.EcgApp
import com.zhouyou.http.exception.ApiException
import com.zhouyou.http.subsciber.IProgressDialog
import com.zhouyou.http.subsciber.ProgressSubscriber
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import net.torberex.library.api.ApiResponse
import net.torberex.library.util.gson.JsonUtil

abstract class RxSubscriber<T> @JvmOverloads constructor(
        val context: Context,
        loading: IProgressDialog? = null,
        isShowProgress: Boolean = loading != null,
        isCancel: Boolean = true,
        ctype: Type? = null
) : ProgressSubscriber<String>(context, loading, isShowProgress, isCancel) {
    private var type: Type

    init {
        // Without ctype, T is read from the direct subclass's generic superclass, so that subclass
        // must name a concrete T, as in object : RxSubscriber<Order>(ctx).
        type = ctype ?: (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0]
    }

    override fun onNext(t: String) {
        try {
            val response = JsonUtil.fromJson<ApiResponse<T>>(t, RxSubscriberOnNextApiResponse(type).type)
            response?.let {
                if (response.isOk()) {
                    ///特殊情况，保存成功，返回空，但是类型要求返回的是字符串，则泛型类型为String时，我们强制填充传递msg
                    // 避免修改UI时，需要判断返回空的问题。
                    if (response.data == null && type == String::class.java) {
                        // The unchecked cast of msg to T holds because type is String on this
                        // branch.
                        onSucc(response.msg as T)
                    }else {
                        onSucc(response.data)
                    }
                    onSuccFullData(response)
                } else {
                    onFail(response.code, response.msg)
                    if (response.code == 1305) {
                        EcgApp.logOut()
                    }
                }
            }
        } catch (e: Exception) {
            onError(e)
        }
        // Also runs when the parsed response is null and neither callback fires.
        onFinish()
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onError(e: ApiException) {
        super.onError(e)
        onFail(-1, e.message ?: "网络异常")
        onFinish()
        CrashReport.postCatchedException(e);
        if (e.code == 1305) {
            EcgApp.logOut()
        }

    }

    open fun onSuccFullData(t: ApiResponse<T>) {
    }

    open fun onSucc(t: T) {
    }

    open fun onFail(code: Int, msg: String) {
        // By default the failure message is shown as a toast; an override drops the toast unless
        // it calls super.
        context.toast(msg)
    }

    open fun onFinish() {

    }

}
