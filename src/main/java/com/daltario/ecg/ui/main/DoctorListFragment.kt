/*
 * Shows a pull-to-refresh list of doctors loaded one page at a time from Apis.getDocterList.
 * initView sets up the list, its click handling and the refresh listener, then loads the first
 * data. Each request hands the page and total page count to setMyData. Tapping an item's call
 * button opens the doctor detail screen with that doctor sent as JSON.
 */
package com.daltario.ecg.ui.main

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.lxj.androidktx.core.divider
import com.lxj.androidktx.core.load
import com.lxj.androidktx.core.toJson
import com.lxj.androidktx.core.vertical
import com.lxj.androidktx.widget.ShapeTextView
import com.shizhefei.view.coolrefreshview.CoolRefreshView
import com.shizhefei.view.coolrefreshview.SimpleOnPullListener
import com.daltario.ecg.R
import com.daltario.ecg.api.Apis
import com.daltario.ecg.api.Doctor
import com.daltario.ecg.api.RxSubscriber
import com.daltario.ecg.ui.inquiry.DoctorDetailActivity
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindToLifecycle
import kotlinx.android.synthetic.main.fragment_doctor_list.*
import net.torberex.library.api.ApiResponse
import net.torberex.library.base.ext.setMyData
import net.torberex.library.base.ui.BaseFragment
import org.jetbrains.anko.internals.AnkoInternals

class DoctorListFragment : BaseFragment() {
    companion object {
        /**
         * Uses an empty Bundle by default, so callers may pass no arguments.
         */
        fun instance(args: Bundle = Bundle()): DoctorListFragment {
            val fragment = DoctorListFragment()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Used both as the requested page and as the page given to setMyData; the code shown only
     * reads it, so it stays 1 unless set from outside.
     */
    var page = 1
    /**
     * Lazy, so the adapter is built the first time initView attaches it to the list.
     */
    val adapter: BaseQuickAdapter<Doctor, BaseViewHolder> by lazy {
        object : BaseQuickAdapter<Doctor, BaseViewHolder>(R.layout.item_docter_list) {
            override fun convert(helper: BaseViewHolder, item: Doctor) {
                val itemView = helper.itemView
                itemView.findViewById<ImageView>(R.id.mAvaterIv).load(Apis.url("https://www.ecg-service.example:8091") + item.avatorImgPath, isCircle = true)
                itemView.findViewById<TextView>(R.id.mNameTv).text = item.loginName
                itemView.findViewById<TextView>(R.id.mLevelTv).text = item.levelStr
                itemView.findViewById<TextView>(R.id.mHospitalTv).text = item.department + "  " + item.hospital
                //星级评价
                itemView.findViewById<TextView>(R.id.mCommentTv).text = item.starLevel
                // Appends the consultation suffix to the count, so 12 becomes "12次咨询".
                itemView.findViewById<TextView>(R.id.mSeekCountTv).text = "${item.consultationTimes}次咨询"
                itemView.findViewById<TextView>(R.id.mSkillTv).text = item.goodAt
                itemView.findViewById<TextView>(R.id.mPriceTv).text = item.price.toString()
                itemView.findViewById<ShapeTextView>(R.id.mStatusTv).text = item.onlineStr
                // Registers the call button as a child view, which is required for the item child
                // click listener below to receive its taps.
                helper.addOnClickListener(R.id.mCallTv)
            }
        }
    }

    override fun getLayoutId(): Int = R.layout.fragment_doctor_list

    override fun initView(view: View) {
        // 0xFF666666 is above Int.MAX_VALUE, so Kotlin reads it as a Long; toInt keeps the bit
        // pattern as an opaque grey ARGB colour.
        mListView.vertical().divider(0xFF666666.toInt()).adapter = adapter
        mRefreshView.addOnPullListener(object : SimpleOnPullListener() {
            override fun onRefreshing(refreshView: CoolRefreshView?) {
                //刷新就重新请求第一页
                getData()
            }
        })
        adapter.setOnItemClickListener { _, _, _ ->
        }
        adapter.setOnItemChildClickListener { _, view, position ->
            when (view.id) {
                R.id.mCallTv -> {//跳转医生详情
                    // Throws if the adapter has no item at the tapped position.
                    val doctor = adapter.getItem(position)!!
                    // The doctor is passed as a JSON string under the key "com.daltario.doctor",
                    // which the detail screen must use to read it.
                    AnkoInternals.internalStartActivity(requireActivity(), DoctorDetailActivity::class.java, arrayOf("com.daltario.doctor" to doctor.toJson()))

                }
            }
        }
        // Runs after the listeners are set, so the first load already uses the configured list and
        // refresh view.
        getData()
    }

    private fun getData() {
        Apis.getDocterList(page).bindToLifecycle(this).subscribe(
            object : RxSubscriber<Doctor>(this@DoctorListFragment.requireContext()) {
                // Takes the full response rather than only the list, because setMyData also needs
                // outputPage.totalPage.
                override fun onSuccFullData(t: ApiResponse<Doctor>) {
                    adapter.setMyData(t.datas, page, t.outputPage.totalPage)
                }

                override fun onFinish() {
                    // Clears the refreshing state so the pull indicator does not stay visible
                    // after the request finishes.
                    mRefreshView.setRefreshing(false)
                }
            }
        )
    }
}
