/*
 * Customer tier flags for a card holder.
 */
package com.daltario.ecg.api

/**
 * Each flag is a String, not a Boolean.
 */
data class CardType(
    val isCommonCustomer: String,
    val isMonthVIPCustomer: String,
    val isYearVIPCustomer: String,
    val isVIP: String
)
