// Stand-in for BaseRecyclerViewAdapterHelper 2.x (com.chad.library.adapter.base): a RecyclerView adapter that
// inflates the item layout and calls convert(helper, item); item, child and long clicks; load more when the
// last item shows (after a scroll, setNewData or loadMoreComplete) until loadMoreEnd.
package com.chad.library.adapter.base

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

abstract class BaseQuickAdapter<T, K : BaseViewHolder>(private val layoutResId: Int, data: List<T>? = null) :
    RecyclerView.Adapter<K>() {

    fun interface OnItemClickListener {
        fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int)
    }

    fun interface OnItemChildClickListener {
        fun onItemChildClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int)
    }

    fun interface OnItemLongClickListener {
        fun onItemLongClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int): Boolean
    }

    fun interface RequestLoadMoreListener {
        fun onLoadMoreRequested()
    }

    var data: MutableList<T> = (data as MutableList<T>?) ?: ArrayList()
        private set
    private var itemClick: OnItemClickListener? = null
    internal var childClick: OnItemChildClickListener? = null
    var onItemLongClickListener: OnItemLongClickListener? = null
    private var loadMore: RequestLoadMoreListener? = null
    private var recyclerView: RecyclerView? = null
    private var loading = false
    private var loadEnd = false

    protected abstract fun convert(helper: K, item: T)

    protected open fun layoutFor(viewType: Int) = layoutResId

    override fun getItemCount() = data.size

    @Suppress("UNCHECKED_CAST")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): K {
        // This stub always builds a plain BaseViewHolder and casts it to K, so a subclass K fails
        // the cast; the library creates the subclass K by reflection.
        val holder = BaseViewHolder(LayoutInflater.from(parent.context).inflate(layoutFor(viewType), parent, false)) as K
        holder.adapter = this
        holder.itemView.setOnClickListener { v ->
            if (holder.adapterPosition >= 0) itemClick?.onItemClick(this, v, holder.adapterPosition)
        }
        holder.itemView.setOnLongClickListener { v ->
            holder.adapterPosition >= 0 && onItemLongClickListener?.onItemLongClick(this, v, holder.adapterPosition) == true
        }
        return holder
    }

    override fun onBindViewHolder(holder: K, position: Int) = convert(holder, data[position])

    fun getItem(position: Int): T? = data.getOrNull(position)

    @Suppress("UNCHECKED_CAST")
    fun setNewData(data: List<T>?) {
        this.data = (data as MutableList<T>?) ?: ArrayList()
        loading = false
        loadEnd = false
        notifyDataSetChanged()
        recyclerView?.post { checkLoadMore() }
    }

    fun addData(item: T) {
        data.add(item)
        notifyItemInserted(data.size - 1)
    }

    fun addData(items: Collection<T>) {
        data.addAll(items)
        notifyItemRangeInserted(data.size - items.size, items.size)
    }

    fun addData(position: Int, items: Collection<T>) {
        data.addAll(position, items)
        notifyItemRangeInserted(position, items.size)
    }

    fun remove(position: Int) {
        data.removeAt(position)
        notifyItemRemoved(position)
    }

    fun setOnItemClickListener(listener: OnItemClickListener?) {
        itemClick = listener
    }

    fun setOnItemChildClickListener(listener: OnItemChildClickListener?) {
        childClick = listener
    }

    fun setOnLoadMoreListener(listener: RequestLoadMoreListener, recyclerView: RecyclerView) {
        loadMore = listener
        this.recyclerView = recyclerView
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) = checkLoadMore()
        })
    }

    fun loadMoreComplete() {
        loading = false
        recyclerView?.post { checkLoadMore() }
    }

    fun loadMoreEnd() {
        loading = false
        loadEnd = true
    }

    fun loadMoreFail() {
        loading = false
    }

    private fun checkLoadMore() {
        val rv = recyclerView ?: return
        val listener = loadMore ?: return
        if (loading || loadEnd || data.isEmpty()) return
        // Load more is requested once the last data row becomes visible. The library instead
        // requests it when it binds its own load-more footer row, which also shows loading, failed
        // and end states; this stub never draws that row.
        if ((rv.layoutManager as? LinearLayoutManager)?.findLastVisibleItemPosition() != data.size - 1) return
        loading = true
        rv.post { listener.onLoadMoreRequested() }
    }
}
