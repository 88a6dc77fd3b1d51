// Stand-in for RxEasyHttp 2.x (com.zhouyou.http): an Observer showing a progress dialog while the request runs.
package com.zhouyou.http.subsciber

import android.app.Dialog
import android.content.Context
import com.zhouyou.http.exception.ApiException
import io.reactivex.observers.DisposableObserver

abstract class ProgressSubscriber<T>(
    context: Context,
    progressDialog: IProgressDialog? = null,
    private val isShowProgress: Boolean = true,
    isCancel: Boolean = true
) : DisposableObserver<T>() {
    private val dialog: Dialog? = progressDialog?.getDialog()?.apply {
        setCancelable(isCancel)
        // cancelling the dialog cancels the request
        setOnCancelListener { dispose() }
    }

    override fun onStart() {
        if (isShowProgress && dialog?.isShowing == false) dialog.show()
    }

    override fun onComplete() = dismissProgress()

    override fun onError(e: Throwable) = onError(ApiException.handleException(e))

    open fun onError(e: ApiException) = dismissProgress()

    private fun dismissProgress() {
        if (dialog?.isShowing == true) dialog.dismiss()
    }
}
