/*
 * Input filters that drop a whole inserted chunk if any character in it is a surrogate or an
 * other-symbol character, as emoji are; the second set also caps input at 10 characters.
 */
package com.daltario.ecg.utils

import android.text.InputFilter

object Filter {

    //过滤表情等非文字字符
    private val emojiFilter = InputFilter { source, _, _, _, _, _ ->
        if (source.any { Character.getType(it) == Character.SURROGATE.toInt() || Character.getType(it) == Character.OTHER_SYMBOL.toInt() }) "" else null
    }

    val inputFilters = arrayOf(emojiFilter)

    //姓名：限长
    val inputFiltersLength = arrayOf(emojiFilter, InputFilter.LengthFilter(10))
}
