/*
 * One selectable illness entry; isSelect starts false and is toggled by the list.
 */
package com.daltario.ecg.ui.account

data class Illness(var sick_id: String, var sick_name: String, var isSelect: Boolean = false)
