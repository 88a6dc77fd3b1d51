/*
 * Carries one inquiry order between Android components through a Parcel. writeToParcel writes the
 * thirteen fields in declaration order, and createFromParcel reads them back in that same order,
 * so the two lists must change together. statusStr derives a display label from isDialogValid.
 */
package com.daltario.ecg.api

import android.os.Parcel
import android.os.Parcelable

data class InquiryOrder(
    var amount: String,
    var customer_info_id: String,
    var orderStatus: Int,
    var content: String,
    var doctor_id: String,
    var doctorName: String,
    var createTime: Long,
    var name: String,
    var id: String,
    var customer_id: String,
    var department: String,
    var isDialogValid: String,
    var age: Int
): Parcelable {

    /**
     * Only the exact string "1" gives the first label; any other value gives the second.
     */
    val statusStr get() = if (isDialogValid == "1") "进行中" else "已完成"

    companion object CREATOR : Parcelable.Creator<InquiryOrder> {
        override fun createFromParcel(parcel: Parcel): InquiryOrder {
            // Reads follow writeToParcel's order. Each readString result is asserted non-null with
            // !!, so a parcel holding a null string throws instead of building an order.
            return InquiryOrder(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readInt(),
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readLong(),
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readInt()
            )
        }

        /**
         * Returns an all-null array of the requested size, which the caller fills.
         */
        override fun newArray(size: Int): Array<InquiryOrder?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(amount)
        parcel.writeString(customer_info_id)
        parcel.writeInt(orderStatus)
        parcel.writeString(content)
        parcel.writeString(doctor_id)
        parcel.writeString(doctorName)
        parcel.writeLong(createTime)
        parcel.writeString(name)
        parcel.writeString(id)
        parcel.writeString(customer_id)
        parcel.writeString(department)
        parcel.writeString(isDialogValid)
        parcel.writeInt(age)
    }
}
