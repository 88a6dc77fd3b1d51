/*
 * Wraps a single file status string as an immutable value.
 */
package com.daltario.ecg.api

data class FindDeviceFileStates(
        val fileStatus: String
)
