/*
 * Carries one news article as string fields that default to empty, so Android can pass it between
 * components as a Parcelable. writeToParcel and CREATOR must keep the same field order.
 */
package com.daltario.ecg.api

import android.os.Parcel
import android.os.Parcelable

data class NewsData(

    var audit: String = "",  //审核
    var coverImg: String = "",  //封面地址
    var createTime: String = "",  //时间
    var descText: String = "",
    var htmlText: String = "", //正文
    var htmlPath: String = "",//html地址
    var id: String = "",
    var subhead: String = "",  //副标题
    var title: String = "",
    var type: String = "", //栏目

) : Parcelable {

    /**
     * Returns 0 because the parcel carries no file descriptors.
     */
    override fun describeContents() = 0
    /**
     * Writes all ten fields in constructor order, and createFromParcel reads them back by
     * position, so adding or reordering a field means changing both.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {

        writeString(audit)
        writeString(coverImg)
        writeString(createTime)
        writeString(descText)
        writeString(htmlText)
        writeString(htmlPath)
        writeString(id)
        writeString(subhead)
        writeString(title)
        writeString(type)

    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<NewsData> = object : Parcelable.Creator<NewsData> {
            // Fields are read back in the order writeToParcel wrote them
            override fun createFromParcel(source: Parcel): NewsData = NewsData(
                    source.readString()!!,
                    source.readString()!!,
                    source.readString()!!,
                    source.readString()!!,
                    source.readString()!!,
                    source.readString()!!,
                    source.readString()!!,
                    source.readString()!!,
                    source.readString()!!,
                    source.readString()!!
            )
            // Gives the framework an array of nulls to fill when it reads parcelled arrays.
            override fun newArray(size: Int): Array<NewsData?> = arrayOfNulls(size)
        }
    }
}
