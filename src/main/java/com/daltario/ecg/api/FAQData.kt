/*
 * Carries one FAQ entry as nine string fields that can be passed between Android components as a
 * Parcelable. writeToParcel and CREATOR must handle the fields in the same order.
 */
package com.daltario.ecg.api

import android.os.Parcel
import android.os.Parcelable

data class FAQData(
        var audit: String,
        var createTime: String,
        var descText: String,
        var htmlText: String,
        var id: String,
        var subhead: String,
        var title: String,
        var type: String,
        var updateTime: String) : Parcelable {

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<FAQData> = object : Parcelable.Creator<FAQData> {

            // Reads the nine strings back in the order writeToParcel wrote them. A null string
            // read from the parcel throws here because of the non-null assertions.
            override fun createFromParcel(parcel: Parcel): FAQData {
                return FAQData(
                        parcel.readString()!!,
                        parcel.readString()!!,
                        parcel.readString()!!,
                        parcel.readString()!!,
                        parcel.readString()!!,
                        parcel.readString()!!,
                        parcel.readString()!!,
                        parcel.readString()!!,
                        parcel.readString()!!
                )
            }

            override fun newArray(size: Int): Array<FAQData?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The write order must match the constructor argument order used in createFromParcel. Swapping
     * two lines would silently swap those fields when the entry is read back.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(audit)
        out.writeString(createTime)
        out.writeString(descText)
        out.writeString(htmlText)
        out.writeString(id)
        out.writeString(subhead)
        out.writeString(title)
        out.writeString(type)
        out.writeString(updateTime)
    }
}
