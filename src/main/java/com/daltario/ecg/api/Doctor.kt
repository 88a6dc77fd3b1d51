/*
 * Models a doctor record that Android can pass between components as a Parcelable, with display
 * labels for level, online status and employment state. writeToParcel and CREATOR.createFromParcel
 * must keep the same field order, because a Parcel is read back sequentially.
 */
package com.daltario.ecg.api

import android.os.Parcel
import android.os.Parcelable

data class Doctor( // 医生
        var realName: String,
        var phone: String,
        var loginName: String,
        var id: String,
        var avatorImgPath: String,
        var doctorLevel: String,
        var doctorLevelName: String,
        var starLevel: String,
        var consultationTimes: String,
        var evaluateTimes: String,
        var goodAt: String,
        var price: String,
        var department: String,
        /**
         * 医院
         */
        var hospital: String,
        var goodsId: String,
        var isOnline: Int,
        var state: String// 状态

) : Parcelable {

    /**
     * Maps doctorLevel codes 1 to 5 to titles from chief physician down to assistant physician;
     * any other code, including empty, gives an empty string.
     */
    val levelStr: String get() = when (doctorLevel) {
        "1" -> "主任医师"
        "2" -> "副主任医师"
        "3" -> "主治医师"
        "4" -> "医师"
        "5" -> "助理医师"
        else -> ""
    }

    /**
     * Only the value 1 counts as online; 0 or any other value reads as offline.
     */
    val onlineStr: String get() = when (isOnline) {
        1 -> "在线"
        else -> "离线"
    }

    /**
     * State 0 means on duty, 1 on leave and 2 resigned; other values give an empty string.
     */
    fun getStatesStr(): String = when (state) {
        "0" -> "在职"
        "1" -> "休假"
        "2" -> "离职"
        else -> ""
    }

    /**
     * Writes fields in constructor order, with isOnline as the only int, placed between goodsId
     * and state.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(realName)
        parcel.writeString(phone)
        parcel.writeString(loginName)
        parcel.writeString(id)
        parcel.writeString(avatorImgPath)
        parcel.writeString(doctorLevel)
        parcel.writeString(doctorLevelName)
        parcel.writeString(starLevel)
        parcel.writeString(consultationTimes)
        parcel.writeString(evaluateTimes)
        parcel.writeString(goodAt)
        parcel.writeString(price)
        parcel.writeString(department)
        parcel.writeString(hospital)
        parcel.writeString(goodsId)
        parcel.writeInt(isOnline)
        parcel.writeString(state)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Doctor> {
        /**
         * Reads values back in the order writeToParcel wrote them; a null string in the parcel
         * throws through the !! assertions, since every string property is non-null.
         */
        override fun createFromParcel(parcel: Parcel): Doctor {
            return Doctor(
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readInt(),
                    parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<Doctor?> {
            return arrayOfNulls(size)
        }
    }
}
