/*
 * Checks PhoneTextWatcher on a real EditText: digits typed one at a time are grouped 3-4-4 with
 * spaces, and deleting a space removes the digit before it instead.
 */
package net.torberex.library.base.widgets

import android.widget.EditText
import com.daltario.ecg.EcgTestRunner
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

@RunWith(EcgTestRunner::class)
class PhoneTextWatcherTest {

    private fun field() = EditText(RuntimeEnvironment.getApplication()).apply {
        addTextChangedListener(PhoneTextWatcher(this))
    }

    @Test
    fun typedNumberIsGroupedAsPhoneNumber() {
        val edit = field()
        "13812345678".forEach { edit.text.append(it) }
        assertEquals("138 1234 5678", edit.text.toString())
    }

    @Test
    fun deletingASeparatorRemovesTheDigitBeforeIt() {
        val edit = field()
        "1381234".forEach { edit.text.append(it) }
        assertEquals("138 1234", edit.text.toString())
        // delete the space: the digit before it goes instead, and the grouping is kept
        edit.text.delete(3, 4)
        assertEquals("131 234", edit.text.toString())
    }
}
