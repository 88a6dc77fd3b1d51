/*
 * Holds one row of the inquiry list as a MultiItemEntity, whose itemType selects the row layout.
 * The primary constructor derives that type from the image, content and report id it is given,
 * while the secondary constructor sets the type directly for rows such as tips or history entries.
 */
package com.daltario.ecg.bean

import com.chad.library.adapter.base.entity.MultiItemEntity

class InquiryListData(from: Int, createTime: String, content: String = "",
                      reportId: String = "", reportTime: String = "", reportStatus: Int = 0, filepath: String = "", img: String = "") : MultiItemEntity {
    /** 当前项创建时间*/
    var createTime: String
    /** 当前项内容*/
    var content: String
    /** 当前项对应的报告编号*/
    var reportId: String
    /** 当前项事件对应的报告事件*/
    var reportTime: String
    /** 当前项文件路径*/
    var filepath: String
    /** 当前项图片路径*/
    var imgPath: String
    /** 位于界面左边还是右边*/
    var from: Int = 0
    /** 对应报告状态*/
    var reportStatus: Int = 0
    override var itemType: Int = 0
        private set

    companion object {
        /** 对应问诊界面中的问诊内容*/
        const val TYPE_CONTENT = 1
        /** 对应问诊界面中的问诊图片*/
        const val TYPE_IMG = 2
        /** 对应问诊界面中系统提示内容*/
        const val TYPE_TIP = 3
        /** 对应问诊历史记录中的一条记录*/
        const val TYPE_FINISH = 4
    }

    init {
        this.createTime = createTime
        this.content = content
        this.imgPath = img
        this.reportId = reportId
        this.reportTime = reportTime
        this.filepath = filepath
        this.from = from
        this.reportStatus = reportStatus


        // An image wins over text: with img "a.png" and content "hi" the type is TYPE_IMG; if img,
        // content and reportId are all empty, itemType stays 0.
        if (!img.isNullOrEmpty()) {
            itemType = TYPE_IMG
        } else if (!content.isNullOrEmpty() || !reportId.isNullOrEmpty()) {
            itemType = TYPE_CONTENT
        }
    }

    /**
     * The primary constructor and its init run first, leaving itemType at 0 because every string
     * is empty; the given type then replaces it.
     */
    constructor(type: Int) : this(from = 0, createTime = "") {
        itemType = type
    }
}
