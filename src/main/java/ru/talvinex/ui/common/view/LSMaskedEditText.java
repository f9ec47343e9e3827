package ru.talvinex.ui.common.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Phone number field that keeps its text in the mask "(###)###-##-##": typed digits fill the
 * '#' places, places not filled yet show '_'. For example the digits 916123456 show as
 * "(916)123-45-6_". The field stays empty while it holds no digit, and digits beyond the mask are
 * dropped. Readers strip the mask characters themselves.
 */
public class LSMaskedEditText extends EditText {

    private static final String MASK = "(###)###-##-##";
    private static final char MASK_DIGIT = '#';
    private static final char PLACEHOLDER = '_';

    private boolean mIsFormatting;

    /**
     * Set when a deletion removed only mask characters, so the digit in front of them goes
     * instead; otherwise reformatting would put the deleted character straight back.
     */
    private int mRemoveDigitBefore = -1;

    public LSMaskedEditText(Context context) {
        super(context);
        init();
    }

    public LSMaskedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LSMaskedEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        super.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (mIsFormatting) {
                    return;
                }
                mRemoveDigitBefore = -1;
                if (count > 0 && after == 0 && !containsDigit(s, start, start + count)) {
                    mRemoveDigitBefore = start;
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mIsFormatting) {
                    return;
                }
                String digits = extractDigits(s, mRemoveDigitBefore);
                mRemoveDigitBefore = -1;
                String masked = applyMask(digits);
                if (!masked.contentEquals(s)) {
                    mIsFormatting = true;
                    // The phone key listener filters the text too and would drop the placeholders.
                    InputFilter[] filters = s.getFilters();
                    s.setFilters(new InputFilter[0]);
                    s.replace(0, s.length(), masked);
                    s.setFilters(filters);
                    mIsFormatting = false;
                }
                setSelection(cursorPosition(masked, digits.length()));
            }
        });
    }

    private static boolean containsDigit(CharSequence s, int from, int to) {
        for (int i = from; i < to && i < s.length(); i++) {
            if (Character.isDigit(s.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Digits of the text, without the last digit in front of removeBefore when that is set.
     */
    private static String extractDigits(CharSequence s, int removeBefore) {
        int removeIdx = -1;
        if (removeBefore > 0) {
            for (int i = Math.min(removeBefore, s.length()) - 1; i >= 0; i--) {
                if (Character.isDigit(s.charAt(i))) {
                    removeIdx = i;
                    break;
                }
            }
        }
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (i != removeIdx && Character.isDigit(c)) {
                digits.append(c);
            }
        }
        return digits.toString();
    }

    private static String applyMask(String digits) {
        if (digits.isEmpty()) {
            return "";
        }
        StringBuilder result = new StringBuilder(MASK.length());
        int idx = 0;
        for (int i = 0; i < MASK.length(); i++) {
            char m = MASK.charAt(i);
            if (m == MASK_DIGIT) {
                result.append(idx < digits.length() ? digits.charAt(idx) : PLACEHOLDER);
                idx++;
            } else {
                result.append(m);
            }
        }
        return result.toString();
    }

    /**
     * Just after the last typed digit.
     */
    private static int cursorPosition(String masked, int digitsCount) {
        if (digitsCount == 0) {
            return 0;
        }
        int seen = 0;
        for (int i = 0; i < masked.length(); i++) {
            if (Character.isDigit(masked.charAt(i))) {
                seen++;
                if (seen == digitsCount) {
                    return i + 1;
                }
            }
        }
        return masked.length();
    }
}
