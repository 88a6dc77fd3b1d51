/*
 * Shows a DataMgrFragment inside this screen's layout, putting it into the container view when the
 * view is set up.
 */
package com.daltario.ecg.ui.heartcheck

import android.os.Bundle
import com.lxj.androidktx.core.replace
import com.daltario.ecg.R
import net.torberex.library.base.ui.BaseActivity

class DataMgrActivity : BaseActivity() {
    override fun initView(savedInstanceState: Bundle?) {
        replace(R.id.container, DataMgrFragment.instance())
    }

    override fun getLayoutId(): Int {
        // This layout must include the R.id.container view that initView puts the fragment into.
        return R.layout.activity_data_magr
    }

}
