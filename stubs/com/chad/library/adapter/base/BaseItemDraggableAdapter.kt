// Stand-in for BaseRecyclerViewAdapterHelper 2.x (com.chad.library.adapter.base): the draggable adapter type (no dragging is used).
package com.chad.library.adapter.base

abstract class BaseItemDraggableAdapter<T, K : BaseViewHolder>(layoutResId: Int, data: List<T>?) :
    BaseQuickAdapter<T, K>(layoutResId, data)
