/*
 * Holds a device's MAC and name; either may be null.
 */
package com.daltario.ecg.api

data class device(
    val MAC: String?,
    val name: String?
)
