package com.daltario.ecg.api

/**
 * Carries a payment result whose success flag is a string rather than a boolean.
 */
data class PayReturn(var isSuccess:String)
