/*
 * Static about screen that only supplies activity_about as its layout and does nothing in
 * initView.
 */
package com.daltario.ecg.ui.other

import android.os.Bundle

import com.daltario.ecg.R

import net.torberex.library.base.ui.BaseActivity

class AboutActivity : BaseActivity(){
    override fun getLayoutId(): Int {
        return R.layout.activity_about
    }

    override fun initView(savedInstanceState: Bundle?) {
    }

}
