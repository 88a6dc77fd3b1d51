// Stand-in for AlertView (com.bigkoo.alertview): the choice callback (position -1 is cancel).
package com.bigkoo.alertview

fun interface OnItemClickListener {
    fun onItemClick(o: Any, position: Int)
}
