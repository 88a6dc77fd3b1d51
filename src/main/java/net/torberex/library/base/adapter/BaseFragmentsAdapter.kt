/*
 * Pages a fixed fragment list in list order; only the visible page is resumed, and the other pages
 * stay started.
 */
package net.torberex.library.base.adapter

import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import net.torberex.library.base.ui.BaseFragment

/** Fragment 的 ViewPager 适配器，标题取自 [BaseFragment.getTitle] */
class BaseFragmentsAdapter(fm: FragmentManager, private val fragments: List<BaseFragment>) :
    FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getItem(position: Int) = fragments[position]

    override fun getCount() = fragments.size

    override fun getPageTitle(position: Int) = fragments[position].getTitle()
}
