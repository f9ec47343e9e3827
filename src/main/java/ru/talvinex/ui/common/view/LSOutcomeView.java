/*
 * Draws one Outcome as a clickable cell: an optional title line on top and its value below,
 * coloured by whether the value rose, fell or stayed the same, and a tap adds or removes the
 * outcome from a cart. setOutcome or setAdOutcome supplies the data, onMeasure records the size
 * that onDraw lays text out in, and onClick keeps the cart, the basket dialog, the activity menu
 * and the view's selected and activated states in step. The first time a changed outcome is drawn,
 * its value blinks through a Handler loop, and from then on the value is drawn with a per-view
 * paint. The colour and text paints are static, so every instance shares them and each draw sets
 * them again.
 */
package ru.talvinex.ui.common.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.flurry.android.FlurryAgent;

import ru.talvinex.LSApplication;
import ru.talvinex.R;
import ru.talvinex.api.model.line.Outcome;
import ru.talvinex.cart.LSCartManagerBase;
import ru.talvinex.common.BasketDialogManager;
import ru.talvinex.helper.LSBasketDialogManager;
import ru.talvinex.helper.LSCartManagerHelper;
import ru.talvinex.helper.LSEventType;

/** @noinspection SuspiciousNameCombination */
public class LSOutcomeView extends View implements View.OnClickListener {

    /**
     * Gap in milliseconds between blink steps; the four steps run at 500, 1000, 1500 and 2000 ms
     * after the blink starts.
     */
    public static final int DELAY_MILLIS = 500;

    private static final int IN_CART_TEXT_COLOR;
    private static final int TITLE_TEXT_COLOR;
    private static final int TRANSPARENT_TEXT_COLOR;
    private static final int DEFAULT_TEXT_COLOR;
    private static final float sMargin;
    private static final float sDefTextSize;
    private static final Paint sDefColorPaint;
    private static final Paint sIncColorPaint;
    private static final Paint sDecColorPaint;
    private static final Paint sTitleColorPaint;
    private static final Drawable sBackground;

    static {
        // Loaded once per process from the application context; every instance reads the same
        // colours, dimensions and paints.
        final Context ctx = LSApplication.getInstance();
        final Resources resources = ctx.getResources();
        IN_CART_TEXT_COLOR = ContextCompat.getColor(ctx, R.color.outcome_color);
        TITLE_TEXT_COLOR = ContextCompat.getColor(ctx, R.color.sr_grey);
        TRANSPARENT_TEXT_COLOR = ContextCompat.getColor(ctx, R.color.outcome_transparent);
        DEFAULT_TEXT_COLOR = ContextCompat.getColor(ctx, R.color.outcome_black);
        sMargin = resources.getDimension(R.dimen.outcome_margin);
        sDefTextSize = resources.getDimension(R.dimen.outcome_text_size);
        // onDraw changes the colour, typeface and size of these shared paints, so each draw sets
        // every property it relies on rather than trusting what another instance left behind.
        sDefColorPaint = new Paint();
        sDefColorPaint.setColor(DEFAULT_TEXT_COLOR);
        sDefColorPaint.setAntiAlias(true);
        sIncColorPaint = new Paint();
        sIncColorPaint.setColor(ContextCompat.getColor(ctx, R.color.outcome_inc));
        sIncColorPaint.setAntiAlias(true);
        sDecColorPaint = new Paint();
        sDecColorPaint.setColor(ContextCompat.getColor(ctx, R.color.outcome_dec));
        sDecColorPaint.setAntiAlias(true);
        sTitleColorPaint = new Paint();
        sTitleColorPaint.setColor(TITLE_TEXT_COLOR);
        sTitleColorPaint.setAntiAlias(true);
        // Only a template: in the constructor each view gets its own copy, made from this
        // drawable's constant state.
        sBackground = ContextCompat.getDrawable(ctx, R.drawable.btn_outcome);
    }

    private final Rect mRectVal = new Rect();
    /**
     * Blink loop: even steps paint the value transparent and odd steps paint it in
     * mAnimationColor, so steps 0 to 3 give hidden, shown, hidden, shown, and the chain stops once
     * mAnimationStep reaches 4.
     */
    private final Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            mAnimationPaint.setColor(mAnimationStep % 2 == 0 ? TRANSPARENT_TEXT_COLOR : mAnimationColor);
            invalidate();
            ++mAnimationStep;
            if (mAnimationStep < 4) {
                mHandler.postDelayed(mRunnable, DELAY_MILLIS);
            }
        }
    };
    /**
     * Per-view paint used while mIsDrawRectOnly is true; it starts transparent and keeps the last
     * blink colour after the loop ends.
     */
    private final Paint mAnimationPaint;

    /**
     * Set by completeAnimation and cleared only by setOutcome; while it is true, onDraw skips the
     * state colouring and the text-bounds update and reuses the last mRectVal.
     */
    private boolean mIsDrawRectOnly;
    private boolean mHasTitle;
    private boolean mIsAdOutcome;
    private boolean mIsAddedToCart;
    private int mAnimationColor;
    private int mAnimationStep;
    private Outcome mOutcome;

    private LSCartManagerBase mCart;
    private final LSBasketDialogManager mDialogManager;

    /**
     * Measured size stored by onMeasure; onDraw centres and fits the text against these values.
     */
    private int mWidth;
    private int mHeight;
    private Handler mHandler;

    public LSOutcomeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // setBackground exists only from API 16, so older devices use setBackgroundDrawable;
        // newDrawable gives each view its own drawable, so selected and activated states are
        // tracked per cell.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            setBackgroundDrawable(sBackground.getConstantState().newDrawable());
        } else {
            setBackground(sBackground.getConstantState().newDrawable());
        }
        setClickable(true);
        setOnClickListener(this);
        mAnimationPaint = new Paint();
        mAnimationPaint.setColor(TRANSPARENT_TEXT_COLOR);
        mAnimationPaint.setAntiAlias(true);
        // Defaults to the live cart; setOutcome reads the added state from whichever cart is
        // current at that moment, so setBasketType must come before it to take effect.
        mCart = LSCartManagerHelper.getCart(LSEventType.Live);
        // The hosting context must supply the basket dialog manager; any other context makes
        // construction fail.
        if (context instanceof BasketDialogManager) {
            mDialogManager = ((BasketDialogManager) context).getBasketDialogManager();
        } else {
            throw new RuntimeException("Context must implements BasketDialogManager");
        }
    }

    public LSOutcomeView(Context context) {
        this(context, null);
    }

    public LSOutcomeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize takes the spec size for AT_MOST and EXACTLY, and the suggested minimum
        // (from the background) when the spec is UNSPECIFIED.
        mWidth = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        mHeight = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(mWidth, mHeight);
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);
        // onDraw reads mOutcome without a check, so setOutcome or setAdOutcome has to run before
        // the first draw.
        String value;
        final float defTextSize = getTextSize();
        mAnimationPaint.setTextSize(defTextSize);
        // Restores the shared paints for this instance; cells that are in the cart use the in-cart
        // colour and typeface for both the title and the value.
        if (mIsAddedToCart) {
            sDefColorPaint.setColor(getInCartTextColor());
            sDefColorPaint.setTypeface(getInCartTypeFace());
            sTitleColorPaint.setColor(getInCartTextColor());
            sTitleColorPaint.setTypeface(getInCartTypeFace());
        } else {
            sDefColorPaint.setColor(getTextColor());
            sDefColorPaint.setTypeface(Typeface.DEFAULT);
            sTitleColorPaint.setColor(TITLE_TEXT_COLOR);
            sTitleColorPaint.setTypeface(Typeface.DEFAULT);
        }
        if (mHasTitle) {
            String target;
            if (mIsAdOutcome) {
                target = mOutcome.getAdTitle();
            } else {
                target = mOutcome.getTitle();
            }

            sTitleColorPaint.setTextSize(defTextSize);
            float titleWidth = sTitleColorPaint.measureText(target);
            // Shrinks the title until it fits in the width minus 10 px: first the size drops one
            // step at a time, down to 11 at the smallest, then two characters are cut per pass,
            // stopping once two or fewer remain. Example: from size 14 it tries 13, 12 and 11, and
            // if 11 is still too wide it starts trimming.
            if (titleWidth >= mWidth - 10) {
                float titleSize = defTextSize - 1;
                while (titleWidth >= mWidth - 10) {
                    if (titleSize > 10) {
                        sTitleColorPaint.setTextSize(titleSize--);
                    } else if (target.length() - 2 > 0) {
                        target = target.substring(0, target.length() - 2);
                    } else {
                        break;
                    }
                    titleWidth = sTitleColorPaint.measureText(target);
                }
            }
            // The title is centred horizontally with its baseline at the top margin; afterwards
            // the size is put back because other cells share this paint.
            canvas.drawText(target, (mWidth - titleWidth) / 2, getMargin(), sTitleColorPaint);
            sTitleColorPaint.setTextSize(defTextSize);
        }
        sDefColorPaint.setTextSize(defTextSize);
        sIncColorPaint.setTextSize(defTextSize);
        sDecColorPaint.setTextSize(defTextSize);
        if (mIsAdOutcome) {
            value = mOutcome.getAdValue();
        } else {
            value = mOutcome.getTitleValue();
        }
        // A blinking cell draws with mAnimationPaint and keeps the bounds measured before the
        // blink.
        Paint targetPaint = mAnimationPaint;
        if (!mIsDrawRectOnly) {
            targetPaint = sDefColorPaint;
            // Ad outcomes and unchanged values use the plain paint, with ads in the title colour;
            // changed values use the rise or fall paint unless the outcome is in the cart, where
            // the in-cart colour wins.
            if (mIsAdOutcome || mOutcome.getState() == Outcome.UpdateState.Unchanged) {
                if (mIsAdOutcome) {
                    targetPaint.setColor(TITLE_TEXT_COLOR);
                }
            } else {
                if (!mIsAddedToCart) {
                    if (mOutcome.getState() == Outcome.UpdateState.Incremented) {
                        targetPaint = sIncColorPaint;
                    } else if (mOutcome.getState() == Outcome.UpdateState.Decremented) {
                        targetPaint = sDecColorPaint;
                    }
                }
                // Runs once per Outcome, because the notified flag is stored on the model, so a
                // redraw or a rebound view does not replay the blink. This frame still draws with
                // targetPaint, and later frames use mAnimationPaint.
                if (!mOutcome.isNotified()) {
                    mAnimationColor = targetPaint.getColor();
                    mOutcome.setNotified(true);
                    completeAnimation();
                }
            }
            // Bounds are measured with the same paint that draws the value, so the width and
            // height match the drawn text.
            targetPaint.getTextBounds(value, 0, value.length(), mRectVal);
        }
        // Under a title the baseline sits at the height minus the text height plus a third of the
        // margin. Without a title it sits near the vertical middle: a height of 60 and a text
        // height of 20 give (60 + 20 - 5) / 2 = 37 with integer division.
        if (mHasTitle) {
            canvas.drawText(value, (mWidth - mRectVal.width()) / 2, mHeight - (mRectVal.height() - getBottomMargin()), targetPaint);
        } else {
            canvas.drawText(value, (mWidth - mRectVal.width()) / 2, (mHeight + mRectVal.height() - 5) / 2, targetPaint);
        }
    }

    @Override
    public void onClick(@NonNull View view) {
        try {
            // Toggles membership: the cart, the analytics event and the basket dialog follow the
            // new state, then selected and activated update the background states, and the options
            // menu is rebuilt from the context, which is cast to Activity.
            mIsAddedToCart = !mIsAddedToCart;
            if (mIsAddedToCart) {
                mCart.addToCart(mOutcome);
                FlurryAgent.logEvent("K_ADD");
                if (mDialogManager != null) {
                    mDialogManager.showAddToCart(mOutcome);
                }
            } else {
                mCart.removeFromCart(mOutcome);
                FlurryAgent.logEvent("K_REMOVE");
                if (mDialogManager != null) {
                    mDialogManager.hideAddToCart(mOutcome.getNid());
                }
            }
            setActivated(mIsAddedToCart);
            setSelected(mIsAddedToCart);

            ((Activity) getContext()).invalidateOptionsMenu();
            invalidate();
        } catch (NullPointerException ignored) {
        }
    }

    /**
     * Picks the cart for an event type; the added state is only read again on the next setOutcome.
     */
    public void setBasketType(LSEventType eventType) {
        mCart = LSCartManagerHelper.getCart(eventType);
    }

    public void setHasTitle(boolean hasTitle) {
        mHasTitle = hasTitle;
    }

    /**
     * Marks the view as an ad cell with no way back: title and value come from the ad fields, the
     * background is cleared and taps are disabled, while the added flag stays as it was.
     */
    public void setAdOutcome(Outcome outcome) {
        mIsAdOutcome = true;
        mOutcome = outcome;
        setBackgroundColor(0x00000000);
        setClickable(false);
        invalidate();
    }

    /**
     * Binds a regular outcome, reads whether the current cart already holds it, and leaves blink
     * mode so the state colouring applies again.
     */
    public void setOutcome(Outcome outcome) {
        mOutcome = outcome;
        mIsAddedToCart = mCart.isAddedToCart(mOutcome);
        mIsDrawRectOnly = false;
        invalidate();
        setSelected(mIsAddedToCart);
        setActivated(mIsAddedToCart);
    }

    /**
     * Overridable hooks: a subclass can change the size, colours, typeface and margins without
     * touching onDraw.
     */
    protected float getTextSize() {
        return sDefTextSize;
    }

    protected int getTextColor() {
        return DEFAULT_TEXT_COLOR;
    }

    protected int getInCartTextColor() {
        return IN_CART_TEXT_COLOR;
    }

    public Typeface getInCartTypeFace() {
        return Typeface.DEFAULT;
    }

    protected float getMargin() {
        return sMargin;
    }

    /**
     * A third of the margin, so a 12 px margin gives 4 px.
     */
    protected float getBottomMargin() {
        return getMargin() / 3;
    }

    /**
     * Switches onDraw to the animation paint and schedules the first blink step; the Handler is
     * created once, on the thread running onDraw.
     */
    private void completeAnimation() {
        mIsDrawRectOnly = true;
        mAnimationStep = 0;
        if (mHandler == null) {
            mHandler = new Handler();
        }
        mHandler.postDelayed(mRunnable, DELAY_MILLIS);
    }
}
