/*
 * Shows the refresh view's refreshing state, and throws if the fragment has no view or no refresh
 * view.
 */
package com.daltario.ecg.ui.heartcheck

import com.shizhefei.view.coolrefreshview.CoolRefreshView
import com.daltario.ecg.R

internal class DataMgrFragmentOnWifiUpdateResultClosure(private val owner: DataMgrFragment) : () -> Unit {
  override fun invoke(): Unit {
    (owner.view?.findViewById<CoolRefreshView>(R.id.mRefreshView))!!.setRefreshing(true)
  }
}
