/*
 * Binds each Doctor into a row of item_home_docter_list: it loads the avatar image and fills in
 * the name, the level, the department joined with the hospital, and a prefixed skills line.
 */
package com.daltario.ecg.ui.main

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.lxj.androidktx.core.load
import com.daltario.ecg.R
import com.daltario.ecg.api.Doctor
import kotlinx.android.synthetic.main.item_home_docter_list.view.*

class DoctorAdapter : BaseQuickAdapter<Doctor, BaseViewHolder>(R.layout.item_home_docter_list) {
    override fun convert(helper: BaseViewHolder, item: Doctor) = with(helper.itemView) {
        // avatorImgPath is appended directly to the string Apis.url returns, with no separator
        // inserted between them.
        mAvaterIv.load(com.daltario.ecg.api.Apis.url("https://www.heart-api.example:8091") + item.avatorImgPath)
        mNameTv.text = item.realName
        mLevelTv.text = item.doctorLevelName
        mHospitalTv.text = item.department + "  " + item.hospital
        mSkillTv.text = "擅长: " + item.goodAt
    }
}
