/*
 * Holds the same five fields as NormalEcgStartEvent under a separate type.
 */
package com.daltario.ecg.ui.main

class StaticEcgStartEvent(
    val fileName: String,
    val name: String,
    val sex: Byte,
    val age: Byte,
    val isVip: Boolean
)
