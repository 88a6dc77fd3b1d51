/*
 * Drives the profile page: each row opens a screen, and every first or later load refreshes the
 * signed-in user's data and the card type from the server. Hospital binding comes from a QR code.
 * QrCodeUtil opens the scanner, and onActivityResult takes either the scanned text or a gallery
 * image. A scanned text goes to showScanResult, where the user either saves it as the hospital or
 * scans again. Server replies are handled by separate closure classes that receive this fragment.
 */
package com.daltario.ecg.ui.main

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import com.lxj.androidktx.core.click
import com.lxj.xpopup.XPopup
import com.daltario.ecg.EcgApp
import com.daltario.ecg.R
import com.daltario.ecg.api.Apis
import com.daltario.ecg.ui.account.UserInfoActivity
import com.daltario.ecg.ui.inquiry.InquiryOrderListActivity
import com.daltario.ecg.ui.organ.OrganCardActivity
import com.daltario.ecg.ui.organ.UserListActivity
import com.daltario.ecg.ui.other.AboutActivity
import com.daltario.ecg.ui.other.FeedBackActivity
import com.daltario.ecg.ui.other.HelpActivity
import com.daltario.ecg.ui.pop.ChangeHospitalDialog
import com.daltario.ecg.ui.pop.OnChangeHospitalListener
import com.daltario.ecg.ui.set.SetActivity
import com.daltario.ecg.utils.QrCodeUtil
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindToLifecycle
import kotlinx.android.synthetic.main.fragment_my.*
import net.torberex.library.base.ui.BaseFragment
import net.torberex.library.base.ui.getLoading
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.support.v4.startActivity

/**
 * "我的" 页
 */
class MyFragment : BaseFragment() {

    companion object {
        fun instance(args: Bundle = Bundle()): MyFragment {
            return MyFragment().apply { arguments = args }
        }
    }

    val ROLE_TYPE_DRUGSTORE = "1"//药店角色
    var hospitalId = ""
    var yl_hospital_id = ""
    var yl_hospital_name = ""

    override fun initView(view: View) {
        mAvaterIv.click(MyFragmentAvatarClickClosure { startActivity<UserInfoActivity>() })
        mScanHospitalBtn.click(MyFragmentScanHospitalClickClosure { QrCodeUtil.start(this) })
        mSetBtn.click(MyFragmentSetClickClosure { startActivity<SetActivity>() })
        mImgJoinVip.click {
            Apis.getVipPath().bindToLifecycle(this).subscribe(MyFragmentGetVipPathClosure(this, requireContext()))
        }
        mOrganBtn.click { startActivity<OrganCardActivity>() }
        mSelectUserBtn.click { startActivity<UserListActivity>() }
        mOrderBtn.click { startActivity<InquiryOrderListActivity>() }
        mHelpBtn.click { startActivity<HelpActivity>() }
        mFeedbackBtn.click { startActivity<FeedBackActivity>() }
        mAboutBtn.click { startActivity<AboutActivity>() }
        mKefuBtn.click(MyFragmentOpenKefuClosure)
    }

    /**
     * First and later loads run the same refresh, so the page refetches every time BaseFragment
     * triggers a load.
     */
    override fun firstLoad() = refresh()

    override fun nextLoad() = refresh()

    private fun refresh() {
        // User info is fetched only while someone is logged in; the card type is requested either
        // way.
        EcgApp.userInfo?.let { getUserInfo(it.id) }
        Apis.getCardType().bindToLifecycle(this)
            .subscribe(MyFragmentGetCardInfoClosure(this, requireActivity(), requireActivity().getLoading()))
    }

    fun getUserInfo(id: String) {
        Apis.updateUserInfo(id).bindToLifecycle(this)
            .subscribe(MyFragmentGetUserInfoClosure(this, requireContext()))
    }

    /**
     * 扫码结果：确认后绑定医院，或重新扫码
     */
    fun showScanResult(result: String) {
        XPopup.Builder(requireContext())
            .asCustom(ChangeHospitalDialog.create(requireContext(), result, object : OnChangeHospitalListener {
                override fun onStart(flag: Int) {
                    // Flag 0 saves the scanned text as hospital_id; any other flag reopens the
                    // scanner for a new code.
                    if (flag == 0) {
                        Apis.saveHospitalInfo(hospital_id = result).bindToLifecycle(this@MyFragment)
                            .subscribe(MyFragmentSaveHospitalInfoClosure(this@MyFragment, requireActivity()))
                    } else {
                        QrCodeUtil.start(this@MyFragment)
                    }
                }
            }))
            .show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed results are ignored before anything is parsed.
        if (resultCode != Activity.RESULT_OK) return
        val result = QrCodeUtil.fetchResult(requestCode, data)
        // A scanner result takes priority; only an empty result falls through to the gallery-image
        // path.
        if (result.isNotEmpty()) {
            showScanResult(result)
            return
        }
        //相册中选取的二维码图片
        val uri = data?.data ?: return
        // The image's file path comes from the DATA column; a null cursor, an empty cursor or a
        // null path ends here, and use closes the cursor in every case.
        val path = requireContext().contentResolver.query(uri, arrayOf(MediaStore.Images.Media.DATA), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null } ?: return
        // The image is decoded off the main thread; the closure receives the path and this
        // fragment.
        doAsync { MyFragmentParsePhotoClosure(path, this@MyFragment).invoke() }
    }

    override fun getLayoutId() = R.layout.fragment_my
}
