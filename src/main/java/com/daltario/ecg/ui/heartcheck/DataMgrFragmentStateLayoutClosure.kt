/*
 * Wraps the fragment's refresh view in a StateLayout that uses the empty and error layouts and
 * reloads data through getDatas on retry.
 */
package com.daltario.ecg.ui.heartcheck

import android.view.View

import com.lxj.statelayout.StateLayout
import com.daltario.ecg.R

internal class DataMgrFragmentStateLayoutClosure(private val owner: DataMgrFragment) : () -> StateLayout {
  override fun invoke(): StateLayout {
	  // requireContext throws unless the fragment is attached.
	  return StateLayout(this.owner.requireContext()).config(emptyLayout = R.layout.loading_layout_empty, errorLayout = R.layout.loading_layout_error,
      onRetry = { this.owner.getDatas() }).wrap(owner.view?.findViewById<View>(R.id.mRefreshView))
	  }
}
