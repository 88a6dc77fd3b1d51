/*
 * Binds each ExpertDetailData message of the report chat to one row, and item.type picks a user
 * bubble, a doctor bubble or a centred tip. Avatars are built from the Apis.url base plus a stored
 * path. The doctor's path is read from activity.avatorImgPath, which
 * ReportInfoActivityGetDetailsByRecClosure fills in. An attached image is shown inline, and
 * tapping it opens an XPopup viewer that is kept in activity.imgDialog.
 */
package com.daltario.ecg.ui.heartcheck.data

import android.content.Context
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.lxj.androidktx.core.gone
import com.lxj.androidktx.core.load
import com.lxj.androidktx.core.visible
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.interfaces.XPopupImageLoader
import com.daltario.ecg.EcgApp
import com.daltario.ecg.R
import com.daltario.ecg.api.ExpertDetailData
import kotlinx.android.synthetic.main.item_expert_detail_list.view.*

import java.io.File

class ReportInfoActivityChatAdapter(val activity: ReportInfoActivity) : BaseQuickAdapter<ExpertDetailData, BaseViewHolder>(R.layout.item_expert_detail_list) {

    override fun convert(helper: BaseViewHolder, item: ExpertDetailData) {

        val rv = helper.itemView
        // Each branch sets linTip, mInfoRoot, mDocRoot and mUserRoot, because a recycled row would
        // otherwise keep the previous item's visibility.
        when (item.type) {
            // A null or empty type is treated as a user message, the same as "1".
            null, "1", "" -> {
                rv.mTitleTv.text = item.content
                rv.linTip.gone()
                rv.mInfoRoot.visible()
                rv.mDocRoot.gone()
                rv.mUserRoot.visible()
                // The user avatar comes from EcgApp.userInfo, the logged-in user, not from the
                // item itself.
                rv.mUserAvater.load(com.daltario.ecg.api.Apis.url("https://www.ecg-report.example:8091") + EcgApp.userInfo?.avatorImgPath, 0, 0, true)
                rv.mInfoRoot.setBackgroundResource(R.drawable.bg_chat_user)
            }
            "2" -> {
                rv.linTip.gone()
                rv.mInfoRoot.visible()
                rv.mTitleTv.text = item.content
                rv.mUserRoot.gone()
                rv.mInfoRoot.visible()
                rv.mDocRoot.visible()
                // When the activity has no doctor avatar path, a bundled placeholder drawable is
                // loaded instead of a URL.
                rv.mDocAvaterIv.load(if (activity.avatorImgPath.isNullOrEmpty()) R.drawable.ic_avater_doctor else com.daltario.ecg.api.Apis.url("https://www.ecg-report.example:8091") + activity.avatorImgPath, 0, 0, true)
                rv.mInfoRoot.setBackgroundResource(R.drawable.bg_chat_doctor)
            }
            "3" -> {
                rv.mDocRoot.gone()
                rv.linTip.visible()
                rv.mInfoRoot.gone()
                rv.mUserRoot.gone()
                rv.textTip.text = item.content
            }
        }
        rv.mTimeTv.text = item.createTime
        // Image visibility is set for every row, again because rows are recycled. A null or empty
        // imagePath hides the image.
        if (item.imagePath.isNullOrEmpty()) {
            rv.mEcgImg.gone()
        } else {
            rv.mEcgImg.visible()
            rv.mEcgImg.load(item.imagePath)

            // The listener is attached only when an image exists. The viewer opens from mEcgImg,
            // so it animates out of the tapped thumbnail.
            helper.setOnClickListener(R.id.mEcgImg) {
                activity.imgDialog = XPopup.Builder(rv.context)
                        .asImageViewer(rv.mEcgImg, item.imagePath, object : XPopupImageLoader {
                            override fun getImageFile(context: Context, uri: Any): File? {
                                return try {
                                    // Glide fetches the file synchronously through submit().get().
                                    // Any exception returns null to the viewer instead of
                                    // propagating.
                                    Glide.with(context).downloadOnly().load(uri).submit().get()
                                } catch (e: Exception) {
                                    null
                                }
                            }

                            override fun loadImage(position: Int, uri: Any, imageView: ImageView) {
                                imageView.load(uri)
                            }

                        })
                        .show()
            }
        }

    }

}
