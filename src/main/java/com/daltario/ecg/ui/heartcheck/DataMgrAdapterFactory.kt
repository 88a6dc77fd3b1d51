package com.daltario.ecg.ui.heartcheck

internal class DataMgrAdapterFactory(private val fragment: DataMgrFragment) : () -> DataMgrAdapter {
    override fun invoke(): DataMgrAdapter = DataMgrAdapter(fragment)
}
