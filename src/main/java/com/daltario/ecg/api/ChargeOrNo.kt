package com.daltario.ecg.api

/**
 * devChargeOrNot is a var, so it can change after construction.
 */
data class ChargeOrNo(
    var devChargeOrNot: Int//0 不收费    1收费
)
