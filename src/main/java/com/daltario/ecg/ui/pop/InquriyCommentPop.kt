/*
 * Shows a centered star-rating and comment dialog that either collects a new evaluation or
 * displays an existing one read-only. On submit it hands the whole-star rating and the comment
 * text to block, then closes.
 */
package com.daltario.ecg.ui.pop

import android.content.Context
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.gone
import com.lxj.xpopup.core.CenterPopupView
import com.daltario.ecg.R
import kotlinx.android.synthetic.main.pop_inquiry_comment.view.*

class InquriyCommentPop(
    ctx: Context,
    val isEvaluate: Boolean,
    val star: Int,
    val content: String,
    val block: (Int, String) -> Unit
) : CenterPopupView(ctx) {
    override fun getImplLayoutId(): Int {
        return R.layout.pop_inquiry_comment
    }

    override fun onCreate() {
        // Five stars with a step of 1, so the rating snaps to whole values from 0 to 5.
        mRateBar.max = 5
        mRateBar.stepSize = 1f
        mRateBar.numStars = 5

        mBtnSubmit.click {
            // A zero rating means no star was picked, so the tap is ignored and the dialog stays
            // open.
            if (mRateBar.rating == 0f) {
                return@click
            }
            block(mRateBar.rating.toInt(), mCommentEt.text.toString())
            dismiss()
        }

        // Read-only mode fills in the given star and content, locks both and hides submit.
        if (isEvaluate) {
            mRateBar.rating = star.toFloat()
            mRateBar.isEnabled = false
            mCommentEt.setText(content)
            mCommentEt.isEnabled = false
            mBtnSubmit.gone()
        }

    }
}
