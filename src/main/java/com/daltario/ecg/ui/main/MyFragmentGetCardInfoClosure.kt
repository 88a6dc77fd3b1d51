/*
 * Handles a card-type response by toggling membership badges on the fragment's view. A non-null
 * result whose isVIP is not "0" shows the VIP block and hides the join button. Each tier icon is
 * then shown unless its own flag is "0". Otherwise the join button is made visible, but only when
 * the current user's role type is "0".
 */
package com.daltario.ecg.ui.main

import android.view.View
import android.widget.ImageView
import androidx.fragment.app.FragmentActivity
import com.lxj.androidktx.core.gone
import com.lxj.androidktx.core.visible
import com.daltario.ecg.EcgApp
import com.daltario.ecg.R
import com.daltario.ecg.api.CardType
import com.daltario.ecg.api.RxSubscriber
import com.zhouyou.http.subsciber.IProgressDialog

class MyFragmentGetCardInfoClosure(private val fragment: MyFragment, activity: FragmentActivity, dialog: IProgressDialog) : RxSubscriber<CardType?>(activity, dialog) {
    override fun onSucc(t: CardType?) {
        if (t != null && t.isVIP != "0") {
            fragment.requireView().findViewById<View>(R.id.linVipIcon).visible()
            fragment.requireView().findViewById<View>(R.id.mImgJoinVip).gone()
            fragment.requireView().findViewById<ImageView>(R.id.imgPkIcon).setVisibility(if (t.isCommonCustomer == "0") View.GONE else View.VISIBLE)
            fragment.requireView().findViewById<ImageView>(R.id.imgYkIcon).setVisibility(if (t.isMonthVIPCustomer == "0") View.GONE else View.VISIBLE)
            fragment.requireView().findViewById<ImageView>(R.id.imgNkIcon).setVisibility(if (t.isYearVIPCustomer == "0") View.GONE else View.VISIBLE)
        } else {
            // For a null or non-VIP result with any other role type, the join button is not
            // touched, so it keeps whatever visibility the layout or earlier calls gave it.
            if (EcgApp.userInfo?.roleType == "0") {
                fragment.requireView().findViewById<ImageView>(R.id.mImgJoinVip).setVisibility(View.VISIBLE)
            }
        }
    }
}
