/*
 * Wraps a single sms string value in a mutable data class.
 */
package com.daltario.ecg.api

data class SendSmsData(var sms:String)
