/*
 * Holds one ECG report record: its file paths, analysis status, membership time balances and
 * pricing, as a Parcelable so it can pass between Android components. Three computed properties
 * turn the stored duration and status code into Chinese display text.
 */
package com.daltario.ecg.bean

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class ReportData(
    var duration: Int = 0,
    var fileCreateTime: Long = 0,
    var reportFilePath: String = "",
    var MAC: String = "",
    var id: String = "",
    var name: String = "",//名称
    var recordStatus: Int = 0,//0:未分析 5:分析失败 6:分析完成
    var updateTime: Long = 0,
    var healthyAdvice: String = "",//健康建议
    var remainTimes: Int = 0,//会员剩余时长
    var goodsPrice: String = "",//当前条码购买价格
    var static_record_id: String = "",//体检套餐报告id
    var autoreport_path: String = "",//pdf地址
    var heartWavePdfPath: String = "",//心电波形pdf
    var autoreport_path_doctor: String = "",//医生查看pdf地址
    var staticMemberTimes: Int = 0,//静息心电会员时长
    var goodsType: String = "",//体检套餐的类型
    var dynamicMemberTimes4Month: Int = 0,
    var staticMemberTimes4Month: Int = 0,
    var dynamicMemberTimes: Int = 0,//动态监测会员时长
    var totalTimes: Int = 0,
    var drugstoreDynamicMemberTimes: Int = 0,
    var isDrugstore: Int = 0,//是否是药店动态监测
    var analyzeDiagnosis: String = "",
    var conclusion_template: String = ""//心电诊断的结论
) : Parcelable {

    /**
     * Reads duration as seconds and splits it into hours, minutes and seconds. Minutes appear
     * whenever hours are non-zero, even when they are 0, and seconds always appear. For example,
     * 3725 gives 1小时2分钟5秒, 3605 gives 1小时0分钟5秒, 125 gives 2分钟5秒, and 0 gives 0秒.
     */
    val long: String get() {
        val mHour = duration / 3600
        val mTime = duration % 3600
        val mMinute = mTime / 60
        val mSecond = mTime % 60
        val stringBuffer = StringBuffer()
        if (mHour > 0) {
            stringBuffer.append(mHour.toString() + "小时")
            stringBuffer.append(mMinute.toString() + "分钟")
        }
        if (mHour == 0 && mMinute > 0) {
            stringBuffer.append(mMinute.toString() + "分钟")
        }
        stringBuffer.append(mSecond.toString() + "秒")
        return stringBuffer.toString()
    }

    /**
     * Codes 3, 4 and 7 share one label. Code 1 and any unlisted code fall back to the same text as
     * 0.
     */
    val stateStr: String get() {
        when (recordStatus) {
            0 -> return "未分析"
            2 -> return "报告生成中"
            3 -> return "专家分析中"
            4 -> return "专家分析中"
            5 -> return "分析失败"
            6 -> return "专家分析完成"
            7 -> return "专家分析中"
            8 -> return "自动报告分析完成"
            else -> return "未分析"
        }
    }

    /**
     * Uses the same code mapping as stateStr, but labels codes 3, 4, 6 and 7 as 医师 instead of 专家.
     */
    val staticStateStr: String get() {
        when (recordStatus) {
            0 -> return "未分析"
            2 -> return "报告生成中"
            3 -> return "医师分析中"
            4 -> return "医师分析中"
            5 -> return "分析失败"
            6 -> return "医师分析完成"
            7 -> return "医师分析中"
            8 -> return "自动报告分析完成"
            else -> return "未分析"
        }
    }
}
