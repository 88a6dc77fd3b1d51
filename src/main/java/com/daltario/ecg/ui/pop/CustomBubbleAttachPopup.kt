/*
 * Shows a bubble-style attach popup with a single delete button. Clicking that button dismisses
 * the popup and then calls the OnDeleteUserListener passed to setListener or create.
 */
package com.daltario.ecg.ui.pop

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.widget.TextView

import com.lxj.xpopup.core.BasePopupView
import com.lxj.xpopup.core.BubbleAttachPopupView
import com.daltario.ecg.R

@SuppressLint("ViewConstructor")
class CustomBubbleAttachPopup(context: Context) : BubbleAttachPopupView(context),
        View.OnClickListener {
    var deleteListener: OnDeleteUserListener? = null

    override fun getImplLayoutId(): Int {
        return R.layout.custom_attach_popup2
    }

    /**
     * The cast throws if custom_attach_popup2 has no mDelBtn TextView.
     */
    override fun initPopupContent() {
        super.initPopupContent()
        (getPopupContentView().findViewById(R.id.mDelBtn) as TextView)
                .setOnClickListener(this)
    }

    fun setListener(deleteListener: OnDeleteUserListener): CustomBubbleAttachPopup {
        this.deleteListener = deleteListener
        return this
    }

    override fun onClick(v: View) {
        // The clicked view is compared with mDelBtn, looked up again, so only that button reacts.
        if (v == getPopupContentView().findViewById<TextView>(R.id.mDelBtn)) {
            dismiss()
            if (deleteListener != null) {
                deleteListener!!.onDelete()
            }
        }
    }

    companion object {
        fun create(
            ctx: Context,
            deleteListener: OnDeleteUserListener
        ): BasePopupView {
            return CustomBubbleAttachPopup(ctx).setListener(
                deleteListener
            )
        }
    }
}
