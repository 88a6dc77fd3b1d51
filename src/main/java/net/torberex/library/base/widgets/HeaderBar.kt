/*
 * A FrameLayout title bar that reads its styled XML attributes into fields, inflates
 * layout_header_bar into itself, and then shows, hides, colours and fills its back button, bottom
 * line, title, left and right texts and right image from those fields. Callers reach the child
 * views through the getters to change them or attach listeners.
 */
package net.torberex.library.base.widgets

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.lxj.androidktx.core.click
import kotlinx.android.synthetic.main.layout_header_bar.view.*
import net.torberex.library.R

class HeaderBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int =0):
    FrameLayout(context, attrs, defStyle){

    companion object{
        /**
         * Fallback colour for the title, left and right texts when their attributes are absent.
         */
        const val DEF_TXT_COLOR = -0xdfdfe0
        const val DEF_BG_COLOR = Color.WHITE
    }

    private var isShowBack = true   //是否显示返回按钮
    private var isShowLine = true   //是否显示底部横线
    private var titleText: String? = null

    private var rightText: String? = null   //右侧文字
    private var rightTextColor: Int = 0

    private var leftText: String? = null
    private var leftTextColor: Int = 0//左侧文字颜色

    private var bgColor: Int = 0

    private var titleColor: Int = 0

    private var rightImgDrawable: Drawable? = null  //右侧图片

    init {
        // Each attribute is copied into a field below; a missing colour or flag takes the given
        // default, while missing strings and the drawable stay null.
        val ta = context.obtainStyledAttributes(attrs, R.styleable.HeaderBar)

        isShowBack = ta.getBoolean(R.styleable.HeaderBar_isShowBack, true)
        isShowLine = ta.getBoolean(R.styleable.HeaderBar_isShowLine, true)
        titleText = ta.getString(R.styleable.HeaderBar_titleText)
        rightText = ta.getString(R.styleable.HeaderBar_rightText)
        rightTextColor = ta.getColor(R.styleable.HeaderBar_rightTextColor, DEF_TXT_COLOR)
        leftText = ta.getString(R.styleable.HeaderBar_leftText)
        leftTextColor = ta.getColor(R.styleable.HeaderBar_leftTextColor, DEF_TXT_COLOR)
        bgColor = ta.getColor(R.styleable.HeaderBar_bgColor, DEF_BG_COLOR)
        titleColor = ta.getColor(R.styleable.HeaderBar_titleColor, DEF_TXT_COLOR)
        rightImgDrawable = ta.getDrawable(R.styleable.HeaderBar_rightImg)

        // Runs only after every field is set, because initView builds the views from the fields;
        // the typed array is recycled afterwards.
        initView()

        ta.recycle()
    }

    private fun initView(){
        inflate(context, R.layout.layout_header_bar, this)
        // A background equal to DEF_BG_COLOR, including an explicit white, is not applied, so the
        // layout's own background remains.
        if (bgColor != DEF_BG_COLOR){
            mHeaderRoot.setBackgroundColor(bgColor)
        }
        mBackBtn.visibility = if (isShowBack) View.VISIBLE else View.GONE
        mBottomLine.visibility = if (isShowLine) View.VISIBLE else View.GONE

        // The title colour is applied only together with a title text; without a title the
        // layout's default colour stays.
        if (titleText != null){
            mTitleTv.text = titleText
            mTitleTv.setTextColor(titleColor)
        }

        // The right text, the left text and the right image are made visible only when their
        // attribute was supplied.
        if (rightText != null){
            mRightTv.text = rightText
            mRightTv.visibility = View.VISIBLE
            mRightTv.setTextColor(rightTextColor)
        }

        if (leftText != null){
            mLeftTv.text = leftText
            mLeftTv.visibility = View.VISIBLE
            mLeftTv.setTextColor(leftTextColor)
        }

        if (rightImgDrawable != null){
            mRightImg.setImageDrawable(rightImgDrawable)
            mRightImg.visibility = View.VISIBLE
        }

        // Finishes the screen only when the view's context is an Activity; in any other context
        // the tap does nothing.
        mBackBtn.click {
            (context as? Activity)?.finish()
        }

        // Tints the back icon with the title's current text colour, so it must run after the title
        // colour has been set above.
        mBackBtn.colorFilter = PorterDuffColorFilter(mTitleTv.currentTextColor, PorterDuff.Mode.MULTIPLY)
    }

    val backBtn: ImageView get() = mBackBtn

    val rightTv: TextView get() = mRightTv

    fun getLeftTv(): TextView = mLeftTv

    fun getTitleView(): TextView = mTitleTv

    fun getRightImg(): ImageView = mRightImg

    /**
     * Replaces only the text; the colour set during inflation is kept.
     */
    fun setTitle(title: String){
        mTitleTv.text = title
    }

}
