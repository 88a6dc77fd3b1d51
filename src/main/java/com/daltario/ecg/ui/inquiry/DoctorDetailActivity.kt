/*
 * Shows one doctor's profile, read from a JSON intent extra, and lets the user start or resume a
 * consultation with them. initView fills the views from the lazily parsed doctor and wires the
 * enter button to checkInquiryHas. That method asks the server whether an inquiry already exists,
 * then opens either the creation screen or the existing inquiry's detail screen. The request is
 * bound to the activity lifecycle and shows the base class's loading indicator.
 */
package com.daltario.ecg.ui.inquiry

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.load
import com.lxj.androidktx.core.toast
import com.lxj.androidktx.widget.ShapeTextView
import com.daltario.ecg.R
import com.daltario.ecg.api.Apis
import com.daltario.ecg.api.Doctor
import com.daltario.ecg.api.InquiryId
import com.daltario.ecg.api.RxSubscriber
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindToLifecycle
import net.torberex.library.base.ui.BaseActivity
import net.torberex.library.base.ui.getLoading
import org.jetbrains.anko.startActivity

class DoctorDetailActivity : BaseActivity() {

    /**
     * Parsed on first access from the intent extra; the !! makes a missing extra throw, so every
     * launcher must supply the doctor as JSON.
     */
    val doctor: Doctor by lazy {
        val json = intent.getStringExtra("com.daltario.doctor")!!
        Gson().fromJson<Doctor>(json, object : TypeToken<Doctor>() {}.type)
    }

    override fun initView(savedInstanceState: Bundle?) {
        val mAvaterIv = findViewById<ImageView>(R.id.mAvaterIv)
        val mNameTv = findViewById<TextView>(R.id.mNameTv)
        val mLevelTv = findViewById<TextView>(R.id.mLevelTv)
        val mDepartmentTv = findViewById<TextView>(R.id.mDepartmentTv)
        val mHospitalTv = findViewById<TextView>(R.id.mHospitalTv)
        val mSeekCountTv = findViewById<TextView>(R.id.mSeekCountTv)
        val mCommentCountTv = findViewById<TextView>(R.id.mCommentCountTv)
        val mSkillTv = findViewById<TextView>(R.id.mSkillTv)
        val mZX1Price = findViewById<TextView>(R.id.mZX1Price)
        val mStatusTv = findViewById<ShapeTextView>(R.id.mStatusTv)
        val mEnterBtn = findViewById<TextView>(R.id.mEnterBtn)

        // The stored image path is appended directly to the base string returned by Apis.url, and
        // the image is cropped to a circle.
        mAvaterIv.load(Apis.url("https://clinic-server.example:8091") + doctor.avatorImgPath, isCircle = true)
        mNameTv.text = doctor.loginName
        mLevelTv.text = doctor.levelStr
        mDepartmentTv.text = doctor.department
        mHospitalTv.text = doctor.hospital
        mSeekCountTv.text = "咨询量：${doctor.consultationTimes}"
        mCommentCountTv.text = "评价量：${doctor.evaluateTimes}"
        mSkillTv.text = "擅长：${doctor.goodAt}"
        // The price is shown only through toString, with no currency or number formatting.
        mZX1Price.text = doctor.price.toString()
        mStatusTv.text = doctor.onlineStr

        mEnterBtn.click {
            checkInquiryHas()
        }
    }

    private fun checkInquiryHas() {
        Apis.isInquiryHas(doctor.id)
            .bindToLifecycle(this)
            .subscribe(object : RxSubscriber<InquiryId>(this@DoctorDetailActivity, getLoading()) {
                override fun onSucc(t: InquiryId) {
                    // Only the exact string "0" opens the creation screen; any other value,
                    // including null, is treated as an open dialog and opens its detail screen
                    // with the returned inquiry id.
                    if (t.isDialogValid == "0") {
                        startActivity<InquiryCreateActivity>("doctorId" to doctor.id, "goodsId" to doctor.goodsId)
                    } else {
                        startActivity<InquiryDetailActivity>("id" to t.inquiry_doctor_id, "doctor_id" to doctor.id)
                    }
                }

                override fun onFail(code: Int, msg: String) {
                    // Code 1303 leads to the creation screen just like the "0" case; any other
                    // failure only shows the server message as a toast.
                    if (code == 1303){
                        startActivity<InquiryCreateActivity>("doctorId" to doctor.id, "goodsId" to doctor.goodsId)
                    }else{
                        toast(msg)
                    }
                }
            })
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_doctor_detail
    }
}
