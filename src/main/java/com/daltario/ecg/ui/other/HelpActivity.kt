/*
 * Static help screen that only supplies activity_help as its layout and leaves initView empty.
 */
package com.daltario.ecg.ui.other

import android.os.Bundle

import com.daltario.ecg.R

import net.torberex.library.base.ui.BaseActivity

class HelpActivity : BaseActivity(){
    override fun getLayoutId(): Int {
        return R.layout.activity_help
    }

    override fun initView(savedInstanceState: Bundle?) {
    }

}
