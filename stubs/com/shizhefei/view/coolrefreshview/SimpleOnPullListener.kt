// Stand-in for CoolRefreshView (com.shizhefei.view.coolrefreshview): the pull callback the app overrides.
package com.shizhefei.view.coolrefreshview

abstract class SimpleOnPullListener {
    abstract fun onRefreshing(refreshView: CoolRefreshView?)
}
