/*
 * Tests the news tab. setUp logs in, opens MainActivity, switches to the news tab and keeps its
 * MainNewsFragment. The checks read the type tabs and use shownList to wait for the resumed page's
 * list to fill. They page past a failed load and open articles, either by URL in
 * WebShareViewActivity or, when an item's htmlPath is blank, as inline HTML in HtmlDataActivity. A
 * banner item opens and shares the page of whichever item is on screen.
 */
package com.daltario.ecg.ui.news

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.daltario.ecg.ContentKit.idle
import com.daltario.ecg.ContentKit.loggedIn
import com.daltario.ecg.ContentKit.next
import com.daltario.ecg.ContentKit.open
import com.daltario.ecg.ContentKit.row
import com.daltario.ecg.ContentKit.webOf
import com.daltario.ecg.EcgTestRunner
import com.daltario.ecg.R
import com.daltario.ecg.nextPageAfterAFailedOne
import com.daltario.ecg.server
import com.daltario.ecg.ui.WebShareViewActivity
import com.daltario.ecg.ui.main.MainActivity
import com.daltario.ecg.ui.main.MainNewsFragment
import com.daltario.ecg.waitUntil
import com.qmuiteam.qmui.widget.QMUITabSegment
import com.youth.banner.Banner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** News. */
@RunWith(EcgTestRunner::class)
class NewsTest {
    private lateinit var news: MainNewsFragment

    @Before
    fun openNewsTab() {
        loggedIn()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.mNewsTab).performClick()
        idle(400)
        // single() fails the setup if the fragment manager holds no MainNewsFragment or more than
        // one.
        news = main.supportFragmentManager.fragments.filterIsInstance<MainNewsFragment>().single()
    }

    /**
     * Looked up again on every read. The first child of the tab segment is cast to ViewGroup and
     * holds one view per tab.
     */
    private val tabs get() = (news.requireView().findViewById<QMUITabSegment>(R.id.mTabSegment).getChildAt(0) as ViewGroup)

    /** The list of the tab on screen, once its first page is in. */
    private fun shownList(count: Int): RecyclerView {
        lateinit var list: RecyclerView
        waitUntil {
            // Only a resumed NewsListFragment is taken, so a page of another tab that is created
            // but not resumed is skipped.
            val page = news.childFragmentManager.fragments.filterIsInstance<NewsListFragment>().firstOrNull { it.isResumed }
            // The list is captured inside the condition, so the one returned is the list whose
            // item count reached count.
            page != null && page.requireView().findViewById<RecyclerView>(R.id.mListView).also { list = it }.adapter?.itemCount == count
        }
        return list
    }

    @Test
    fun typesAreTabsAndListPagesInAndAnArticleOpens() {
        waitUntil { tabs.childCount == 2 }
        assertEquals(listOf("健康资讯", "心脏科普"), (0 until 2).map { (tabs.getChildAt(it) as TextView).text.toString() })
        val list = shownList(10)
        assertEquals("如何读懂心电图报告" to "#健康资讯", list.row(0).findViewById<TextView>(R.id.mTitleTv).text to list.row(0).findViewById<TextView>(R.id.mTypeTv).text)
        list.nextPageAfterAFailedOne()
        // Ten items on the first page plus the single item of the next page make 11.
        assertEquals(11, list.adapter!!.itemCount)
        list.scrollToPosition(0)
        list.row(0).performClick()
        val article = open(WebShareViewActivity::class.java)
        assertEquals(server.baseUrl + "/news/2001.html", shadowOf(webOf(article)).lastLoadedUrl)
        assertEquals("健康资讯", article.findViewById<TextView>(R.id.mTitleTv).text)
    }

    @Test
    fun bannerAndInlineArticlesOpenAndShare() {
        // Blanking htmlPath on the server's stored item makes the app show it from inline HTML.
        // The finally block restores the value, since the change is made in place on the server's
        // content.
        val inline = server.content.list("news").first { it["id"].asString == "2101" }
        inline.addProperty("htmlPath", "")
        try {
            val banner = news.requireView().findViewById<Banner<*, *>>(R.id.mBanner)
            waitUntil { banner.realCount == 2 }
            (banner.viewPager2.getChildAt(0) as RecyclerView).row(banner.currentItem).performClick()
            val page = open(WebShareViewActivity::class.java)
            //the banner turns by itself: the page is the one of the item shown
            val url = shadowOf(webOf(page)).lastLoadedUrl
            // single() requires exactly one banner whose full URL equals the loaded one.
            val shown = server.content.list("1", server.content.obj("banners")).single { server.baseUrl + "/" + it["htmlPath"].asString == url }
            page.findViewById<View>(R.id.mRightTv).performClick()
            // The share goes out wrapped in a chooser, whose EXTRA_INTENT holds the share intent
            // itself.
            val share = next().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(shown["title"].asString + "\n" + url, share.getStringExtra(Intent.EXTRA_TEXT))

            waitUntil { tabs.childCount == 2 }
            tabs.getChildAt(1).performClick()
            val list = shownList(2)
            list.row(0).performClick()
            val html = open(HtmlDataActivity::class.java)
            assertTrue(shadowOf(html.findViewById<android.webkit.WebView>(R.id.mWebView)).lastLoadDataWithBaseURL.data.contains("<h3>认识心脏的电活动</h3>"))
        } finally {
            inline.addProperty("htmlPath", "news/2101.html")
        }
    }
}
