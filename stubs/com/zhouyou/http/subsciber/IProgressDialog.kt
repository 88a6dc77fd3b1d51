// Stand-in for RxEasyHttp 2.x (com.zhouyou.http): gives the dialog a ProgressSubscriber shows.
package com.zhouyou.http.subsciber

import android.app.Dialog

fun interface IProgressDialog {
    fun getDialog(): Dialog?
}
