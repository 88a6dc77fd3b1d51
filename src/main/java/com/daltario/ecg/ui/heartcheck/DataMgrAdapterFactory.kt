/*
 * Builds a new DataAdapter bound to the given fragment on every invocation.
 */
package com.daltario.ecg.ui.heartcheck

internal class DataMgrAdapterFactory(private val fragment: DataMgrFragment) : () -> DataMgrFragment.DataAdapter {
    override fun invoke(): DataMgrFragment.DataAdapter = fragment.DataAdapter()
}
