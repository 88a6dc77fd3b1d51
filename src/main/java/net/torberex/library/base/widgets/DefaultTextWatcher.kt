/*
 * An open TextWatcher with all three callbacks empty, so a subclass that overrides only
 * afterTextChanged still satisfies the interface.
 */
package net.torberex.library.base.widgets

import android.text.Editable
import android.text.TextWatcher

/** 空实现的 TextWatcher，按需覆写 */
open class DefaultTextWatcher : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {}
}
