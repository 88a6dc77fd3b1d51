// Stand-in for BaseRecyclerViewAdapterHelper 2.x (com.chad.library.adapter.base): one layout per item type.
package com.chad.library.adapter.base

import android.util.SparseIntArray
import com.chad.library.adapter.base.entity.MultiItemEntity

abstract class BaseMultiItemQuickAdapter<T : MultiItemEntity, K : BaseViewHolder>(data: List<T>?) :
    BaseQuickAdapter<T, K>(0, data) {
    private val layouts = SparseIntArray()

    protected fun addItemType(type: Int, layoutResId: Int) = layouts.put(type, layoutResId)

    override fun getItemViewType(position: Int) = data[position].itemType

    override fun layoutFor(viewType: Int) = layouts.get(viewType)
}
