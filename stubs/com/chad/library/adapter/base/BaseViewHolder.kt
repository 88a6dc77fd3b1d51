// Stand-in for BaseRecyclerViewAdapterHelper 2.x (com.chad.library.adapter.base): the item holder with view helpers;
// addOnClickListener wires child views to the adapter's item-child click listener.
package com.chad.library.adapter.base

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

open class BaseViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    internal var adapter: BaseQuickAdapter<*, *>? = null

    /**
     * A missing id throws here because of the !!, whereas the library's getView returns null.
     */
    fun <T : View> getView(viewId: Int): T = itemView.findViewById<T>(viewId)!!

    fun setText(viewId: Int, value: CharSequence?): BaseViewHolder {
        getView<TextView>(viewId).text = value
        return this
    }

    fun setGone(viewId: Int, visible: Boolean): BaseViewHolder {
        getView<View>(viewId).visibility = if (visible) View.VISIBLE else View.GONE
        return this
    }

    fun setOnClickListener(viewId: Int, listener: View.OnClickListener?): BaseViewHolder {
        getView<View>(viewId).setOnClickListener(listener)
        return this
    }

    fun addOnClickListener(vararg viewIds: Int): BaseViewHolder {
        for (viewId in viewIds) getView<View>(viewId).setOnClickListener { v ->
            val a = adapter
            if (a != null && adapterPosition >= 0) a.childClick?.onItemChildClick(a, v, adapterPosition)
        }
        return this
    }
}
