/*
 * Lists the withdrawal payment systems. Each carries an icon drawable resource, an input-hint
 * string resource, a flag for whether a document is needed, and a maximum input length.
 */
package ru.talvinex.api.model.banking

import ru.talvinex.R

enum class WithdrawalPaymentSystem(
        val resId: Int,
        val hintResId: Int,
        var isNeedDocument: Boolean,
        val maxLen: Int) {
    /**
     * UNDEFINED has no icon (0) and a maximum length of 0. It is also the fallback for names that
     * don't match.
     */
    UNDEFINED(0, R.string.account_payment_hint, false, 0),
    BANKINGCARD(R.drawable.play_type_bank, R.string.account_payment_hint, false, Integer.MAX_VALUE - 1),
    QIWI(R.drawable.icon_qiwi, R.string.account_payment_hint, false, Integer.MAX_VALUE - 1),
    YAD(R.drawable.icon_yandex, R.string.account_payment_yad_number_hint, false, 20),
    WEBMONEY(R.drawable.icon_webmoney, R.string.account_payment_wm_number_hint, false, Integer.MAX_VALUE - 1),
    INTERNAL(R.drawable.icon_liga, R.string.account_payment_hint, true, Integer.MAX_VALUE - 1);

    companion object {

        /**
         * The match is on the exact constant name and is case-sensitive. For example, "QIWI" gives
         * QIWI, while "qiwi" gives UNDEFINED.
         */
        fun fromName(name: String): WithdrawalPaymentSystem {
            return values().firstOrNull { it.name == name } ?: UNDEFINED
        }
    }

}
