/*
 * Shows one line of text in a fixed 24 dp row and, when the text is wider than the row, splits it
 * into two halves and flips between them. setText measures the text, onMeasure records the width
 * and calls updateText when the text may no longer fit, and updateText either shows a single line
 * or starts the mAnimator loop. Every 2.5 s the loop runs a 0.5 s LSTwoLineAnimation that slides
 * the first line's top margin between 0 and minus one row, moving the second line into or out of
 * view. Hiding the view or text that fits stops the loop.
 */
package ru.talvinex.ui.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.talvinex.LSApplication;
import ru.talvinex.R;
import ru.talvinex.utils.Pair;

public final class LSTwoLineTextView extends LinearLayout {

    private static final float mDensity;
    static {
        mDensity = LSApplication.getInstance().getResources().getDisplayMetrics().density;
    }

    /**
     * Both equal one row, 24 dp in pixels (48 at density 2), so shifting line one up by mMargin
     * moves line two exactly into the visible row.
     */
    private static final int mMargin = (int) (24f * mDensity);
    private static final int mHeight = (int) (24f * mDensity);

    /**
     * Pause between flips and the length of each slide, in milliseconds.
     */
    private static final int ANIMATION_INTERVAL = 2500;
    private static final int ANIMATION_DURATION = 500;

    private final TextView mLineOneView;
    private final TextView mLineTwoView;

    private LSTwoLineAnimation mAnimation;

    private int mTextWidth;
    private int mWidth;

    /**
     * True while the split text is shown; the runnable keeps rescheduling itself only while this
     * holds.
     */
    private volatile boolean mIsTwoLine = false;
    private String mText;

    public LSTwoLineTextView(Context context) {
        this(context, null);
    }

    public LSTwoLineTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LSTwoLineTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Without attributes the colour stays 0, which is fully transparent; with attributes it
        // defaults to white. Indices 0, 1 and 2 of the styleable array give size, bold and colour.
        int textColor = 0;
        int textSize = (int) (14f * mDensity);
        boolean bold = false;
        if (attrs != null) {
            TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.LSTwoLineTextView);
            textColor = attributes.getColor(2, 0xFFFFFFFF);
            textSize = attributes.getDimensionPixelSize(0, textSize);
            bold = attributes.getBoolean(1, false);
        }
        // The layout is exactly one row tall; the second TextView sits below that row and only
        // comes into view when line one's top margin goes negative.
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, mHeight));
        setOrientation(VERTICAL);

        mLineOneView = new TextView(context);
        mLineOneView.setSingleLine();
        mLineOneView.setTextColor(textColor);
        mLineOneView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        mLineOneView.setTypeface(null, bold ? Typeface.BOLD : Typeface.NORMAL);
        addView(mLineOneView);

        LayoutParams params1 = (LayoutParams) mLineOneView.getLayoutParams();
        if (params1 != null) {
            params1.topMargin = 0;
            params1.height = mHeight;
            params1.width = LayoutParams.MATCH_PARENT;
        }
        mLineOneView.setLayoutParams(params1);

        mLineTwoView = new TextView(context);
        mLineTwoView.setSingleLine();
        mLineTwoView.setTextColor(textColor);
        mLineTwoView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        mLineTwoView.setTypeface(null, bold ? Typeface.BOLD : Typeface.NORMAL);
        addView(mLineTwoView);

        LayoutParams params2 = (LayoutParams) mLineTwoView.getLayoutParams();
        if (params2 != null) {
            params2.gravity = Gravity.CENTER_HORIZONTAL;
            params2.height = mHeight;
            params2.width = LayoutParams.MATCH_PARENT;
        }
        mLineTwoView.setLayoutParams(params2);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int mode = MeasureSpec.getMode(widthMeasureSpec);
        // Under an unspecified width nothing is recorded. Otherwise the height is forced to one
        // row, and updateText runs when the width is zero or too small for the text.
        if (mode != MeasureSpec.UNSPECIFIED) {
            mWidth = MeasureSpec.getSize(widthMeasureSpec);
            boolean isRefresh = (mWidth == 0 || mWidth < mTextWidth);
            setMeasuredDimension(mWidth, (int) (24f * mDensity));
            if (isRefresh) {
                updateText();
            }
        }
    }

    /**
     * Hiding the view leaves two-line mode and cancels both the animation and the pending
     * runnable, but only once an animation has been created.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility == GONE || visibility == INVISIBLE) {
            if (mAnimation != null) {
                mIsTwoLine = false;
                clearAnimation();
                removeCallbacks(mAnimator);
                mAnimation = null;
            }
        }
    }

    public void setText(String text) {
        mText = text;

        // Line one gets the full text first; if the view is in two-line mode and the new text
        // fits, it goes back to one line. Text that newly overflows is split on the next onMeasure
        // that sees the shortfall.
        mTextWidth = (int) mLineOneView.getPaint().measureText(mText);
        mLineOneView.setText(mText);
        if (mIsTwoLine && mTextWidth <= mWidth) {
            updateText();
        }
    }

    private void updateText() {
        // Text that fits: stop the loop and show it on one centred line.
        if (mTextWidth <= mWidth) {
            mIsTwoLine = false;
            clearAnimation();
            removeCallbacks(mAnimator);
            mAnimation = null;

            LayoutParams params = (LayoutParams) mLineOneView.getLayoutParams();
            if (params != null) {
                params.topMargin = 0;
                params.width = mWidth;
                params.gravity = Gravity.CENTER_HORIZONTAL;

                mLineOneView.setLayoutParams(params);
            }
            mLineOneView.setText(mText);
        } else {
            // Zeroing the stored width stops later measures from splitting again unless the width
            // becomes zero; setText measures it afresh.
            mTextWidth = 0;
            mIsTwoLine = true;

            LayoutParams params = (LayoutParams) mLineOneView.getLayoutParams();
            if (params != null) {
                params.topMargin = 0;
                mLineOneView.setLayoutParams(params);
            }

            Pair<String, String> lines = splitText(mText);
            mLineOneView.setText(lines.getFirst());

            mLineTwoView.setText(lines.getSecond());
            // Removing the runnable first keeps only one pending when the text is split again.
            removeCallbacks(mAnimator);
            postDelayed(mAnimator, ANIMATION_INTERVAL);
        }
    }

    private Pair<String, String> splitText(String text) {
        String textOne = "";
        String textTwo = "";
        boolean isSecond = false;
        String[] words = TextUtils.split(text, " ");
        for (String w : words) {
            // Greedy split: words join line one while its length plus the next word stays within
            // half the text length plus 5, without counting the joining space; from the first word
            // that fails, all the rest go to line two. Example: "Alpha Beta Gamma Delta" has 22
            // chars, so the limit is 16, giving "Alpha Beta Gamma" and "Delta".
            if (!isSecond && textOne.length() + w.length() <= text.length() / 2 + 5) {
                textOne = textOne.concat((textOne.length() == 0 ? textOne + w : " " + w));
            } else {
                isSecond = true;
                textTwo = textTwo.concat((textTwo.length() == 0 ? textTwo + w : " " + w));
            }
        }
        return Pair.create(textOne, textTwo);
    }

    /**
     * Builds the animation once and flips its direction before each start, so the first run slides
     * up; it reschedules itself only while two-line mode is on.
     */
    private final Runnable mAnimator = new Runnable() {
        @Override
        public void run() {
            if (mIsTwoLine) {
                if (mAnimation == null) {
                    mAnimation = new LSTwoLineAnimation();
                    mAnimation.setDuration(ANIMATION_DURATION);
                }
                mAnimation.changeDirection();
                startAnimation(mAnimation);
                postDelayed(mAnimator, ANIMATION_INTERVAL);
            }
        }
    };

    /**
     * Animates only line one's top margin; line two follows because the vertical layout stacks it
     * below line one.
     */
    private class LSTwoLineAnimation extends Animation {

        private boolean mIsUp = false;

        public void changeDirection() {
            mIsUp = !mIsUp;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            LayoutParams params = (LayoutParams) mLineOneView.getLayoutParams();
            if (params != null) {
                // Sliding down goes from -mMargin back to 0, with both ends set exactly; with
                // mMargin 48, time 0.25 gives -(48 - 12) = -36.
                if (!mIsUp) {
                    if (interpolatedTime == 0) {
                        params.topMargin = -mMargin;
                    } else if (interpolatedTime == 1) {
                        params.topMargin = 0;
                    } else {
                        params.topMargin = -(mMargin - (int) (mMargin * interpolatedTime));
                    }
                } else {
                    // Sliding up goes from 0 to -mMargin; with mMargin 48, time 0.5 gives -24.
                    params.topMargin = -((int) (mMargin * interpolatedTime));
                }
                mLineOneView.setLayoutParams(params);
            }
        }
    }
}
