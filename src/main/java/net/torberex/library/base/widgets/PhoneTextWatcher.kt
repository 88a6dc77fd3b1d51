/*
 * Formats an EditText as a phone number in the spaced pattern held by DEF_PATTERN while the user
 * types. beforeTextChanged records whether the coming edit is a one-character insert, a
 * one-character delete, or a delete of a separator space. afterTextChanged then keeps only digits,
 * reinserts the spaces and places the cursor according to that record.
 */
package net.torberex.library.base.widgets

import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.widget.EditText

/**
 * Phone number TextWatcher
 */
class PhoneTextWatcher constructor(private val phoneField: EditText): TextWatcher{

    private val DEF_PATTERN = "xxx xxxx xxxx"

    private var characterAction = -1
    private val ACTION_INSERT = 1
    private val ACTION_DELETE = 2
    private val ACTION_DELETE_ONE = 3

    private var ignoreOnPhoneChange = false
    private var actionPosition: Int = 0

    init {
        // Thirteen is the full length of DEF_PATTERN: eleven digits plus two spaces.
        phoneField.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(13))
        phoneField.inputType = InputType.TYPE_CLASS_PHONE
    }

    override fun afterTextChanged(s: Editable) {
        if (ignoreOnPhoneChange){
            return
        }

        var start = phoneField.selectionStart
        var str = phoneField.text.toString()

        // Example: with the cursor after the space in '138 1234', backspace removes the space at
        // index 3, actionPosition is 2, so '8' is dropped, start goes from 3 to 2, and the result
        // is '131 234' with the cursor after '13'.
        if (characterAction == ACTION_DELETE_ONE){
            // a separator was deleted: remove the digit in front of it instead
            str = str.substring(0, actionPosition) + str.substring(actionPosition+1, str.length)
            start--
        }

        var builder = StringBuilder(str.length)
        var digits = "0123456789"
        var len = str.length
        // Copies digits in order, one character at a time; an empty field yields an empty builder.
        if (len > 0){
            var i = 0
            while (true){
                var j = i+1
                var c = str.substring(i,j)
                if (digits.contains(c)){
                    builder.append(c)
                }
                if (j >= len){
                    break
                }
                i = j
            }
        }

        // Set before s.replace so the watcher's own rewrite returns early instead of reformatting
        // again.
        ignoreOnPhoneChange = true
        var defaultPattern = DEF_PATTERN
        run {
            var i = 0
            while (i < builder.length) {
                if (i < defaultPattern.length) {
                    // Example: digits '13812345678' get spaces at indexes 3 and 8, giving '138
                    // 1234 5678'; a space landing just before the cursor while typing pushes the
                    // cursor past it, while deletions leave it in place.
                    if (defaultPattern[i] == ' ') {
                        builder.insert(i, ' ')
                        i++
                        if (start == i && characterAction != ACTION_DELETE && characterAction != ACTION_DELETE_ONE) {
                            start++
                        }
                    }
                    i++
                } else {
                    builder.insert(i, ' ')

                    if (start == i + 1 && characterAction != ACTION_DELETE && characterAction != ACTION_DELETE_ONE) {
                        start++
                    }
                    break
                }
            }
        }
        s.replace(0, s.length, builder)
        // selectionStart is -1 when there is no selection, so the cursor moves only for a real
        // position, clamped to the new length.
        if (start >= 0) {
            phoneField.setSelection(if (start > phoneField.length())  phoneField.length() else start)
        }

        ignoreOnPhoneChange = false
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        if (count == 0 && after == 1) {
            characterAction = ACTION_INSERT
        } else if (count == 1 && after == 0) {
            // start > 0 guarantees there is a digit before the deleted space to remove.
            if (s[start] == ' ' && start > 0) {
                characterAction = ACTION_DELETE_ONE
                actionPosition = start -1
            } else {
                characterAction = ACTION_DELETE
            }
        } else {
            // Other edits, such as pastes or multi-character replacements, count as neither delete
            // kind, so the cursor still shifts past inserted spaces.
            characterAction = -1
        }
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

    }
}
