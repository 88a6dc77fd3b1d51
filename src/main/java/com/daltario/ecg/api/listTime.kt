/*
 * Pairs an integer times count with a type string; both can be reassigned.
 */
package com.daltario.ecg.api

data class listTime(
    var times: Int,
    var type: String
)
