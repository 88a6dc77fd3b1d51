/*
 * Shows a swipeable introduction of four images in a ViewPager. Only the last page shows tvTry and
 * reacts to taps on its image. Such a tap opens MainActivity when isLogin() is true and
 * LoginActivity otherwise, then closes the guide.
 */
package com.daltario.ecg.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import com.daltario.ecg.R
import com.daltario.ecg.isLogin
import com.daltario.ecg.ui.account.LoginActivity
import com.daltario.ecg.ui.main.MainActivity
import kotlinx.android.synthetic.main.activity_guide.*
import net.torberex.library.base.adapter.BaseViewPagerAdapter
import net.torberex.library.base.ext.clickNow
import net.torberex.library.base.ui.BaseActivity
import org.jetbrains.anko.startActivity

class GuideActivity : BaseActivity() {
    /**
     * Page order follows this array, and its last entry is the page that leaves the guide.
     */
    internal val imgs = arrayOf(
        R.drawable.yindao_0,
        R.drawable.yindao_1,
        R.drawable.yindao_2,
        R.drawable.yindao_3
    )

    override fun getLayoutId(): Int {
        return R.layout.activity_guide
    }

    override fun initView(savedInstanceState: Bundle?) {
        val list = arrayListOf<View>()
        imgs.forEachIndexed { index, imgRes ->
            val view = LayoutInflater.from(context).inflate(R.layout.layout_guide, null)
            view.findViewById<ImageView>(R.id.mImage).setImageResource(imgRes)
            view.findViewById<View>(R.id.mImage).clickNow {
                // Taps on earlier pages do nothing; with four images, only index 3 navigates.
                if (index == imgs.size - 1) {
                    if(isLogin()){
                        startActivity<MainActivity>()
                    }else{
                        startActivity<LoginActivity>()
                    }
                    // Finishing removes the guide so that Back does not return to it.
                    finish()
                }
            }
            view.findViewById<View>(R.id.tvTry).visibility =
                if (index == imgs.size - 1) View.VISIBLE else View.GONE
            list.add(view)
        }
        mViewPager.adapter = BaseViewPagerAdapter(list)
    }
}
