/*
 * Subscriber for an avatar upload: it takes the first uploaded item and shows it as a circular,
 * center-cropped image in the owner's avatar row. It then records the item's relative path on the
 * profile being edited.
 */
package com.daltario.ecg.ui.account

import android.app.Activity
import com.lxj.androidktx.core.load
import com.lxj.androidktx.widget.SuperLayout
import com.daltario.ecg.R
import com.daltario.ecg.api.RxSubscriber
import com.daltario.ecg.api.SavePicData
import com.zhouyou.http.subsciber.IProgressDialog
import net.torberex.library.api.ApiResponse
import org.jetbrains.anko.find

class UserInfoActivityTakeSuccsClosure(private val owner: UserInfoActivity, context: Activity, dialog: IProgressDialog) :
    RxSubscriber<SavePicData>(context, dialog) {
    /**
     * Overrides onSuccFullData rather than onSucc to reach the datas list; an empty list makes
     * datas[0] throw.
     */
    override fun onSuccFullData(t: ApiResponse<SavePicData>) {
        t.datas[0].let {
            owner.find<SuperLayout>(R.id.mAvaterView).rightImageView2().load(
                com.daltario.ecg.api.Apis.url("https://www.ecg-server.example:8091") + it.relativePath, isCircle = true, isCenterCrop = true
            )
            // A tag of -1 selects the logged-in user's record; any other value selects organUser.
            when (owner.tag) {
                -1 -> owner.userInfo.avatorImgPath = it.relativePath
                else -> owner.organUser.avatorImgPath = it.relativePath

            }
        }
    }
}
