/*
 * Holds a ticket, token and expiry response; only errcode zero counts as success.
 */
package com.daltario.ecg.ui

data class WXQRData(
        var errcode : Int,
        var access_token : String,
        var ticket : String,
        var expires_in : Long,
        var errmsg : String
) {
    fun isOk(): Boolean {
        return errcode == 0
    }
}
