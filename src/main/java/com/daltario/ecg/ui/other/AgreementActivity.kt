/*
 * Shows the user agreement by loading into the layout's webView the page address passed through
 * Apis.url, which happens in initView.
 */
package com.daltario.ecg.ui.other

import android.os.Bundle

import com.daltario.ecg.R

import kotlinx.android.synthetic.main.activity_agreement.*

import net.torberex.library.base.ui.BaseActivity

class AgreementActivity: BaseActivity(){

    override fun initView(savedInstanceState: Bundle?) {
        webView.loadUrl(com.daltario.ecg.api.Apis.url("http://www.ecg-vendor.example/agreement.html"))
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_agreement
    }

}
