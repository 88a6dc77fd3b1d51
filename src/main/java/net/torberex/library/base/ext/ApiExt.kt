/*
 * Feeds one page of results into a BRVAH adapter and updates its load-more footer. It is provided
 * for plain and draggable adapters, plus a top-level form for Java.
 */
package net.torberex.library.base.ext

import com.chad.library.adapter.base.BaseItemDraggableAdapter
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

/**
 * Desc   : Api扩展
 */


fun <T, K : BaseViewHolder> BaseQuickAdapter<T, K>.setMyData(list: List<T>, page: Int, totalPage: Int = 0) {
    // Page 1 replaces the list, as on a refresh; any other page appends.
    if (page == 1) {
        this.setNewData(list)
    } else {
        this.addData(list)
    }
    // The default totalPage of 0 leaves the load-more state untouched. For example, page 3 of 3
    // calls loadMoreEnd, while page 2 of 3 calls loadMoreComplete.
    if (totalPage != 0) {
        if (page == totalPage) {//如果是最后一页，则在页面显示一个显示结束 Item
            this.loadMoreEnd()
        } else {
            this.loadMoreComplete()
        }
    }
}

fun <T, K : BaseViewHolder> BaseItemDraggableAdapter<T, K>.setMyData(list: List<T>, page: Int, totalPage: Int = 0) {
    if (page == 1) {
        this.setNewData(list)
    } else {
        this.addData(list)
    }
    if (totalPage != 0) {
        if (page == totalPage) {//如果是最后一页，则在页面显示一个显示结束 Item
            this.loadMoreEnd()
        } else {
            this.loadMoreComplete()
        }
    }
}

/**
 * Exposed to Java as setMyDataOf; it forwards to the extension above.
 */
@JvmName("setMyDataOf")
fun <T, K : BaseViewHolder> setMyData(adapter: BaseQuickAdapter<T, K>, list: List<T>, page: Int, totalPage: Int = 0) =
    adapter.setMyData(list, page, totalPage)
