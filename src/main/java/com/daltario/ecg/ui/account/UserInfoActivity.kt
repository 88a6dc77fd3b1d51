/*
 * Edits a user profile form in one of two modes: the signed-in user's own profile (no ADD_USER
 * extra, tag stays -1) or a customer record (tag 1 starts a blank one, tag 2 loads one passed as
 * JSON). initView fills the views from userInfo or organUser and wires the click handlers. Gender
 * and illness-history changes go into whichever object tag selects. Avatar picking returns under
 * request 888 and is uploaded with Apis.saveImgs; the illness-history selector returns under
 * REQUEST_CODE. doSave reads the form, validates it and calls one of two save APIs.
 */
package com.daltario.ecg.ui.account

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.bigkoo.alertview.AlertView
import com.google.gson.Gson
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.tools.PictureFileUtils
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.isPhone
import com.lxj.androidktx.core.load
import com.lxj.androidktx.core.toast
import com.lxj.androidktx.core.visible
import com.daltario.ecg.R
import com.daltario.ecg.api.Apis
import com.daltario.ecg.bean.UserInfo
import com.daltario.ecg.utils.Filter
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindToLifecycle
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import kotlinx.android.synthetic.main.activity_userinfo.*
import net.torberex.library.base.ui.BaseActivity
import net.torberex.library.base.ui.GlideEngine
import net.torberex.library.base.ui.getLoading
import org.jetbrains.anko.dip
import java.io.File
import java.util.Calendar

class UserInfoActivity : BaseActivity() {
    /**
     * Set only when the launch intent has ADD_USER. Every read is guarded by tag != -1 or sits in
     * the non -1 branch of doSave, so own-profile mode never touches it.
     */
    lateinit var organUser: UserInfo
    private var picDialog: AlertView? = null
    private var sexDialog: AlertView? = null
    /**
     * Result code for the illness-history selector. The image picker uses 888 instead.
     */
    private val REQUEST_CODE = 100
    /**
     * Created on first access. In customer mode doSave still reads its drugstore_id, and the
     * birthday picker writes into it.
     */
    internal val userInfo by lazy(UserInfoActivityCurrentUserClosure)
    /**
     * -1 means own profile, 1 means new customer and 2 means edit the passed customer. Any other
     * ADD_USER value only shows a toast and leaves organUser blank.
     */
    var tag = -1
    override fun getLayoutId(): Int {
        return R.layout.activity_userinfo
    }


    override fun initView(savedInstanceState: Bundle?) {
        mNameEt.filters = Filter.inputFiltersLength
        mAddressView.filters = Filter.inputFilters
        if (intent.hasExtra("ADD_USER")) {
            organUser = UserInfo()
            // The default 0 applies only if the extra is not an int, and it reaches the else
            // branch.
            tag = intent.getIntExtra("ADD_USER", 0)
            when (tag) {
                1 -> {
                    // Only the new-customer path explicitly enables the mobile field.
                    mMobileView.isEnabled = true
                    fetchViewOrgan()
                }
                2 -> {
                    // The !! throws if tag 2 is sent without a USER extra.
                    val userJson = intent.getStringExtra("USER")!!
                    // The parsed customer replaces the blank UserInfo created above.
                    organUser = Gson().fromJson(userJson, UserInfoActivityUserInfoType().type)
                    fetchViewOrgan()
                }
                else -> toast("未定义")
            }
        } else {
            fetchView()
        }
        mAvaterView.click {
            showAlertView(cropAvater = true)
        }
        mBirthDayView.click {
            val dpd = DatePickerDialog.newInstance({ view: DatePickerDialog, year: Int, monthOfYear: Int, dayOfMonth: Int ->
                userInfo.birthday = year.toString() + "-" + String.format("%02d", monthOfYear + 1) + "-" + String.format("%02d", dayOfMonth)
                mBirthDayView.rightTextView().visible()
                mBirthDayView.rightTextView().text = userInfo.birthday
            })
            Calendar.getInstance().also {
                it.timeInMillis = System.currentTimeMillis()

            }
            dpd.showYearPickerFirst(true)
            dpd.show(supportFragmentManager, "Datepickerdialog")
        }
        mSaveBtn.click {
            doSave()
        }
        mSexView.click {
            // A negative position (cancel) changes nothing.
            sexDialog = AlertView("选择性别", null, "取消", null, arrayOf("男", "女"), context,
                    AlertView.Style.ActionSheet) { _, position ->
                if (position >= 0) {
                    // Position 0 gives "男" and gender "1"; position 1 gives "女" and gender "2".
                    // This matches the fetch methods, which show "男" only for "1".
                    mSexView.rightTextView().text = if (position == 0) "男" else "女"
                    if (tag != -1) {
                        organUser.gender = (position + 1).toString()
                    } else {
                        userInfo.gender = (position + 1).toString()
                    }
                }

            }
            sexDialog?.show()
        }
        mIllnessHistoryView.click {
            // Only customer mode passes the current history in to preselect it.
            startActivityForResult(Intent(this, IllnessHistorySelectActivity::class.java).apply { if (tag != -1) putExtra("ILLNESS_HISTORY", organUser.illnessHistory) }, REQUEST_CODE)
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs after onActivityResult, so the history stored there is shown. Unlike fetchView, an
        // empty history shows blank here rather than "无".
        if (tag == -1) mIllnessHistoryView.rightTextView().text = userInfo.illnessHistory
    }

    private fun fetchViewOrgan() {
        with(organUser) {
            // An empty image path falls back to the built-in avatar drawable.
            mAvaterView.rightImageView2().load(if (this.avatorImgPath.isEmpty()) R.drawable.ic_avater else Apis.url("https://www.company.example:8091${this.avatorImgPath}"), 0, 0, true, true)
            mNameEt.setText(name)
            mMobileView.setText(phone)
            mHeightEt.setText(height)
            mWeightEt.setText(weight)
            mImportMobileView.setText(emergencyPhone)
            mAddressView.setText(address)
            mBirthDayView.rightTextView().visible()
            mBirthDayView.rightTextView().text = if (birthday.isEmpty()) "请选择生日" else birthday
            // Defaulting gender to "1" writes into the object itself, so doSave sends "1" if the
            // user never opens the sex dialog.
            if (this.gender.isEmpty()) {
                this.gender = "1"
            }
            mSexView.rightTextView().text = if (this.gender == "1") "男" else "女"
            mIllnessHistoryView.rightTextView().visible()
            mIllnessHistoryView.rightTextView().setSingleLine()
            // "无" is display only. The stored history stays empty.
            mIllnessHistoryView.rightTextView().text = if (illnessHistory.isEmpty()) "无" else this.illnessHistory
        }
    }

    /**
     * Same view filling as fetchViewOrgan, but it reads from userInfo and builds the avatar URL by
     * appending the path to the result of Apis.url.
     */
    private fun fetchView() {
        with(userInfo) {
            mAvaterView.rightImageView2().load(if (this.avatorImgPath.isEmpty()) R.drawable.ic_avater else Apis.url("https://www.company.example:8091") + this.avatorImgPath, 0, 0, true, true)
            mNameEt.setText(name)
            mMobileView.setText(phone)
            mHeightEt.setText(height)
            mWeightEt.setText(weight)
            mImportMobileView.setText(emergencyPhone)
            mAddressView.setText(address)
            mBirthDayView.rightTextView().visible()
            mBirthDayView.rightTextView().text = if (birthday.isEmpty()) "请选择生日" else birthday
            if (this.gender.isEmpty()) {
                this.gender = "1"
            }
            mSexView.rightTextView().text = if (this.gender == "1") "男" else "女"
            mIllnessHistoryView.rightTextView().visible()
            mIllnessHistoryView.rightTextView().setSingleLine()
            mIllnessHistoryView.rightTextView().text = if (illnessHistory.isEmpty()) "无" else this.illnessHistory
        }

    }

    /**
     * 点击保存资料
     */
    private fun doSave() {
        // Checks stop at the first failure with a toast, in this order: avatar, name, mobile,
        // emergency phone format, emergency phone presence, birthday, height and weight, address.
        val mobile = mMobileView.text.toString()
        val name = mNameEt.text.toString()
        val height = mHeightEt.text.toString()
        val importantMobile = mImportMobileView.text.toString()
        val weight = mWeightEt.text.toString()
        val birthDay = mBirthDayView.rightTextView().text.toString()
        // The avatar is read from the model rather than a view, so it is non-empty only if the
        // profile had one or an upload has set it.
        val avater = if (tag == -1) userInfo.avatorImgPath else organUser.avatorImgPath
        val address = mAddressView.text.toString()
        if (avater.isEmpty()) {
            toast("请选择头像")
            return
        }
        if (name.isEmpty()) {
            toast("请输入姓名")
            return
        }
        if (mobile.isEmpty()) {
            toast("请输入电话")
            return
        }
        if (!importantMobile.isPhone()) {
            toast("请输入正确的紧急联系人手机号")
            return
        }
        if (importantMobile.isEmpty()) {
            toast("请输入紧急联系人手机号")
            return
        }
        // The placeholder text counts as no birthday.
        if (birthDay.isEmpty() || birthDay == "请选择生日") {
            toast("请选择生日")
            return
        }
        // Height and weight are only checked for being present, not for range or number format.
        if (height.isEmpty() || weight.isEmpty()) {
            toast("请输入身高和体重")
            return
        }
        if (address.isEmpty()) {
            toast("请输入地址")
            return
        }
        if (tag == -1) {
            val gender = userInfo.gender
            val illnessHistory = userInfo.illnessHistory
            // The own-profile save hands name, gender and birthday to the subscriber, along with a
            // loading indicator.
            Apis.saveUserInfo(height, weight, birthDay, name, avater, gender, mobile, illnessHistory, importantMobile, address)
                    .bindToLifecycle(this)
                    .subscribe(UserInfoActivityDoSaveClosure(name, gender, birthDay, this, context, getLoading()))
        } else {
            val gender = organUser.gender
            val illnessHistory = organUser.illnessHistory
            // The customer is saved against the current user's drugstore_id. The illness history
            // goes before the avatar here, unlike in saveUserInfo.
            Apis.saveDrugStoreAndCustomerRelation(userInfo.drugstore_id, height, weight, birthDay, name, illnessHistory, avater, gender, mobile, importantMobile, address)
                    .bindToLifecycle(this)
                    .subscribe(UserInfoActivitySaveOrganUserSubscriber(this, context, getLoading()))
        }
    }

    /**
     * 显示AlertView
     */
    private fun showAlertView(max: Int = 1, cropAvater: Boolean = false) {
        // Position 0 opens the camera. Position 1 opens the gallery with its built-in camera tile
        // turned off. Any other position does nothing.
        val view = AlertView("选择图片", null, "取消", null, arrayOf("拍照", "相册"), this, AlertView.Style.ActionSheet) { _, position ->
            if (position == 0 || position == 1) {
                val model = when (position) {
                    0 -> PictureSelector.create(this)
                            .openCamera(PictureMimeType.ofImage())

                    1 -> PictureSelector.create(this)
                            .openGallery(PictureMimeType.ofImage())
                            .isCamera(false)

                    else -> null
                }
                // The avatar crop is a circular 60dp frame with no grid or rotation.
                if (cropAvater) {
                    model!!.enableCrop(true)
                            .circleDimmedLayer(true)
                            .cropWH(dip(60), dip(60))
                            .showCropFrame(false)
                            .showCropGrid(false)
                            .freeStyleCropEnabled(true)
                            .rotateEnabled(false)
                }
                // Selection count runs from 1 to max (1 by default). The result arrives in
                // onActivityResult under code 888.
                model!!.maxSelectNum(max)
                        .loadImageEngine(GlideEngine.createGlideEngine())
                        .minSelectNum(1)// 最小选择数量
                        .imageFormat(".png")// 拍照保存图片格式后缀
                        .previewImage(true)// 是否可预览图片
                        .isZoomAnim(true)// 图片列表点击 缩放效果
                        .minimumCompressSize(100)// 小于多少kb不压缩
                        .synOrAsy(true)//同步、异步 压缩图片
                        .glideOverride(dip(60), dip(60))
                        .forResult(888)
            }

        }
        // Kept so onBackPressed can close the sheet.
        picDialog = view
        view.show()

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Each selected item is mapped to its best local path, and an upload starts only if at
        // least one path exists.
        if (resultCode == Activity.RESULT_OK && requestCode == 888) {
            val selectList = PictureSelector.obtainMultipleResult(data)
            val imageItems = mutableListOf<String>()
            selectList.forEach {
                imageItems.add(getFinalPath(it))
            }
            if (imageItems.isNotEmpty()) {
                takeSuccs(imageItems)
            }
        } else if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE) {
            // Updates the label and the object matching the current mode.
            val history = data?.getStringExtra("ILLNESS_HISTORY")
            mIllnessHistoryView.rightTextView().text = history
            if (tag != -1) {
                organUser.illnessHistory = history.toString()
            } else {
                userInfo.illnessHistory = history.toString()
            }
        }
    }


    private fun takeSuccs(imageItems: MutableList<String>) {
        // The upload is tied to this activity's lifecycle and shows a loading indicator.
        Apis.saveImgs(imageItems)
            .bindToLifecycle(this)
            .subscribe(UserInfoActivityTakeSuccsClosure(this, context, getLoading()))
    }

    /**
     * 获取图片路径
     */
    private fun getFinalPath(media: LocalMedia): String = if (media.isCompressed && File(media.compressPath).exists()) {
        // Both branches return the compressed file, so cropping matters only when no compressed
        // file exists on disk. Then the crop path is used, and failing that the original path.
        if (media.isCut) {
            media.compressPath
        } else {
            media.compressPath
        }
    } else {
        if (media.isCut) {
            media.cutPath
        } else {
            media.path
        }

    }

    override fun onDestroy() {
        // Deletes the picker's cached camera, crop and compressed files when the screen is
        // destroyed.
        PictureFileUtils.deleteAllCacheDirFile(this)
        super.onDestroy()
    }

    override fun onBackPressed() {
        // Back closes an open sex sheet first, then an open image sheet, and leaves the screen
        // only when neither is showing.
        if (sexDialog != null && sexDialog!!.isShowing) {
            sexDialog!!.dismiss()
            sexDialog = null
        } else if (picDialog != null && picDialog!!.isShowing) {
            picDialog!!.dismiss()
            picDialog = null
        } else {
            super.onBackPressed()
        }
    }
}
