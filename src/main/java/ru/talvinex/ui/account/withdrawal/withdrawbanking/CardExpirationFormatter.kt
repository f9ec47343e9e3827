/*
 * Keeps an expiry field in two-digit, slash, two-digit form. After each edit the text is checked.
 * If any character is out of place, the text is rebuilt from its first four digits with a slash
 * after the second.
 */
package ru.talvinex.ui.account.withdrawal.withdrawbanking

import android.text.Editable
import android.text.TextWatcher
import android.text.method.DigitsKeyListener
import android.text.method.KeyListener

class CardExpirationFormatter : TextWatcher {

    companion object {

        private val ACCEPTED_CHARACTERS = "0123456789/ "

        private val TOTAL_SYMBOLS = 5

        private val TOTAL_DIGITS = 4

        private val DIVIDER_MODULO = 3

        private val DIVIDER_POSITION = DIVIDER_MODULO - 1

        private val DIVIDER = '/'

        /**
         * Digits, slash and space can be typed; the watcher then strips spaces and misplaced
         * slashes.
         */
        val keyListener: KeyListener
            get() = DigitsKeyListener.getInstance(ACCEPTED_CHARACTERS)

    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

    }

    override fun afterTextChanged(s: Editable?) {
        if (s == null) {
            return
        }

        // Replacing the text fires this watcher again; the rebuilt text passes the check, so it
        // stops. For example, 1234 fails at index 2 and becomes 12/34.
        if (!isInputCorrect(s, TOTAL_SYMBOLS, DIVIDER_MODULO, DIVIDER)) {
            s.replace(0,
                    s.length,
                    concatString(
                            getDigitArray(s, TOTAL_DIGITS),
                            DIVIDER_POSITION,
                            DIVIDER
                    )
            )
        }
    }

    private fun isInputCorrect(s: Editable, size: Int, dividerPosition: Int, divider: Char): Boolean {
        var isCorrect = s.length <= size
        for (i in 0..s.length - 1) {
            isCorrect = isCorrect and
                    // With the length cap of 5, only index 2 must hold the slash and every other
                    // index a digit, so partial text like 12 or 12/3 passes.
                    if (i > 0 && (i + 1) % dividerPosition == 0) {
                        divider == s[i]
                    } else {
                        Character.isDigit(s[i])
                    }
        }
        return isCorrect
    }

    private fun concatString(digits: CharArray, dividerPosition: Int, divider: Char): String {
        val formatted = StringBuilder()

        for (i in 0..digits.size - 1) {
            // Zero chars mark empty slots and are skipped. A slash follows index 1 only, so 12
            // followed by a space becomes 12/.
            if (digits[i].toInt() != 0) {
                formatted.append(digits[i])
                if ((i > 0) && (i < digits.size - 1) && (i + 1) % dividerPosition == 0) {
                    formatted.append(divider)
                }
            }
        }

        return formatted.toString()
    }

    /**
     * Collects the first digits in order, up to size; unused slots stay the zero char.
     */
    private fun getDigitArray(s: Editable, size: Int): CharArray {
        val digits = CharArray(size)
        var index = 0
        var i = 0
        while (i < s.length && index < size) {
            val current = s[i]
            if (Character.isDigit(current)) {
                digits[index] = current
                index++
            }
            i++
        }
        return digits
    }

}
