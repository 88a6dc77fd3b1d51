/*
 * Pairs an id with raw waveform bytes, overriding equality and hashing so both use the array
 * contents.
 */
package com.daltario.ecg.ui.main

data class StaticEcg(
    val id: Int,

    //心电数据波形
    val data: ByteArray
) {
    // Compares the array contents, not the array reference
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as StaticEcg

        if (id != other.id) return false
        if (!data.contentEquals(other.data)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = id
        // Combines id and the content hash with the usual 31 multiplier, so instances with equal
        // id and bytes hash alike, consistent with equals.
        result = 31 * result + data.contentHashCode()
        return result
    }
}
