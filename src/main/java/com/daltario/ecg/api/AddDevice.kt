/*
 * Data class wrapping a single heartHealthCard string value.
 */
package com.daltario.ecg.api

data class AddDevice(
    val heartHealthCard: String
)
