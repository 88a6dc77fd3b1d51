/*
 * Shows a centered popup where the user picks one of two ECG check options, recorded in flag as 24
 * or 3. On confirm, the chosen value goes to OnEcgStartListener.onStart and the popup closes. flag
 * starts at -1, and refreshFlag keeps the confirm button disabled until an option is tapped.
 * refreshFlag also shows the check image on the picked option and the uncheck image on the other.
 * create builds the popup and attaches the listener, and the caller must still show it.
 */
package com.daltario.ecg.ui.pop

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.lxj.xpopup.core.BasePopupView
import com.lxj.xpopup.core.CenterPopupView
import com.daltario.ecg.R

class EcgStartDialog(context: Context) : CenterPopupView(context),View.OnClickListener{
    /**
     * Null is allowed; confirm then only closes the popup.
     */
    var confirmListener: OnEcgStartListener? = null
    var content: CharSequence = ""
    /**
     * -1 means nothing is picked yet; the option clicks only ever set 24 or 3.
     */
    var flag=-1

    companion object {
        fun create(ctx: Context, confirmListener: OnEcgStartListener):BasePopupView {
            val dialog = EcgStartDialog(ctx)
            dialog
                    .setListener(confirmListener)
            return dialog
        }
    }

    override fun getImplLayoutId(): Int {
        return R.layout.pop_ecg_start
    }

    override fun initPopupContent() {
        super.initPopupContent()
        popupContentView.findViewById<LinearLayout>(R.id.mCheck24Btn).setOnClickListener(this)
        popupContentView.findViewById<LinearLayout>(R.id.mCheck3Btn).setOnClickListener(this)
        popupContentView.findViewById<ImageView>(R.id.tv_cancel).setOnClickListener(this)
        popupContentView.findViewById<TextView>(R.id.tv_confirm).setOnClickListener(this)

        // Runs once at setup, so with flag still -1 the confirm button starts disabled.
        refreshFlag()

    }

    fun setListener(confirmListener: OnEcgStartListener): EcgStartDialog {
        this.confirmListener = confirmListener
        return this
    }

    /**
     * Finds the tapped control by comparing the clicked view with each child looked up by id.
     */
    override fun onClick(v: View) {
        when(v){
            popupContentView.findViewById<ImageView>(R.id.tv_cancel)->{
                dismiss()
            }
            popupContentView.findViewById<TextView>(R.id.tv_confirm)->{
                // Reports the choice before closing; confirm can only be tapped while flag is 24
                // or 3.
                confirmListener?.onStart(flag)
                dismiss()
            }
            popupContentView.findViewById<LinearLayout>(R.id.mCheck24Btn)->{
                flag=24
                refreshFlag()
            }
            popupContentView.findViewById<LinearLayout>(R.id.mCheck3Btn)->{
                flag=3
                refreshFlag()
            }
        }
    }

    /**
     * Example: tapping mCheck3Btn sets flag to 3, which enables confirm, gives mCheck3 the check
     * image and gives mCheck24 the uncheck image. For any other value, only the confirm button is
     * disabled and the images stay as they are.
     */
    private fun refreshFlag(){
        when(flag){
            24->{
                popupContentView.findViewById<TextView>(R.id.tv_confirm).isEnabled=true
                popupContentView.findViewById<ImageView>(R.id.mCheck24).setImageResource(R.drawable.ic_ecg_start_check)
                popupContentView.findViewById<ImageView>(R.id.mCheck3).setImageResource(R.drawable.ic_ecg_start_uncheck)
            }
            3->{
                popupContentView.findViewById<TextView>(R.id.tv_confirm).isEnabled=true
                popupContentView.findViewById<ImageView>(R.id.mCheck24).setImageResource(R.drawable.ic_ecg_start_uncheck)
                popupContentView.findViewById<ImageView>(R.id.mCheck3).setImageResource(R.drawable.ic_ecg_start_check)
            }
            else->{
                popupContentView.findViewById<TextView>(R.id.tv_confirm).isEnabled=false
            }
        }
    }
}
