/*
 * Shows a centered popup with a fixed message and two buttons, and reports which button was
 * pressed to an OnConfirmChangeListener as an integer flag. The message comes from the constructor
 * and is set in initPopupContent, which also routes both buttons to onClick. onClick records the
 * flag, dismisses, then calls onStart.
 */
package com.daltario.ecg.ui.pop

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.widget.TextView

import com.lxj.xpopup.core.BasePopupView
import com.lxj.xpopup.core.CenterPopupView
import com.daltario.ecg.R

@SuppressLint("ViewConstructor")
class ConfirmChangeDialog (context: Context, val content: String) : CenterPopupView(context), View.OnClickListener {
    /**
     * Stays -1 until a button is clicked, and nothing resets it between clicks.
     */
    var flag: Int = -1
    var confirmListener: OnConfirmChangeListener? = null


    override fun getImplLayoutId(): Int {
        return  R.layout.pop_confirm_change
    }


    override fun initPopupContent() {
        super.initPopupContent()
        // The !! and the as casts throw if pop_confirm_change lacks tv_content, tv_cancel or
        // tv_confirm.
        findViewById<TextView>(R.id.tv_content)!!.setText(content)
        (getPopupContentView().findViewById(R.id.tv_cancel) as TextView)
                .setOnClickListener(this)
        (getPopupContentView().findViewById(R.id.tv_confirm) as TextView)
                .setOnClickListener(this)
    }

    companion object {
        fun create(
                ctx: Context,
                content: String,
                confirmListener: OnConfirmChangeListener
        ): BasePopupView {
            return ConfirmChangeDialog(ctx, content).setListener(confirmListener)
        }
    }

    fun setListener(
            confirmListener: OnConfirmChangeListener
    ): ConfirmChangeDialog {
        this.confirmListener = confirmListener
        return this
    }



    fun setContent(content: String): ConfirmChangeDialog {
        return this
    }



    override fun onClick(v: View) {
        // 0 = confirm, 1 = cancel
        if (v == getPopupContentView().findViewById<TextView>(R.id.tv_confirm)) {
            flag = 0

        } else if (v == getPopupContentView().findViewById<TextView>(R.id.tv_cancel)) {
            flag = 1

        }
        // Dismissal is requested before the listener runs, so onStart receives the flag after the
        // popup has begun closing.
        dismiss()
        if (confirmListener != null) {
            confirmListener!!.onStart(flag)
        }
    }
}
