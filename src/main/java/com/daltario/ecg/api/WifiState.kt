/*
 * Wraps one mutable Boolean status so it can be passed as an object.
 */
package com.daltario.ecg.api

data class WifiState(
    var status: Boolean
)
