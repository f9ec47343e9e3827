/*
 * Draws a thin divider between consecutive rows of a RecyclerView in a colour taken from
 * resources. getItemOffsets reserves mHeight pixels below each row that has a following row, and
 * onDraw paints a filled rectangle into exactly that gap. Both methods must therefore use the same
 * rule for which positions get a line.
 */
package ru.talvinex.ui.event.srevent;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import ru.talvinex.R;

/**
 * Draws a 1 dp line under every item of a vertical RecyclerView except the last one.
 */
public class SRDividerItemDecoration extends RecyclerView.ItemDecoration {

    private final Paint mPaint = new Paint();
    private final int mHeight;

    public SRDividerItemDecoration(Context aContext) {
        mPaint.setColor(ContextCompat.getColor(aContext, R.color.sr_divider_item_color));
        mPaint.setStyle(Paint.Style.FILL);
        // 1 dp, at least one pixel.
        mHeight = Math.max(1, Math.round(aContext.getResources().getDisplayMetrics().density));
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        // Views whose adapter position is unknown, such as one being removed, get NO_POSITION and
        // no space.
        final int position = parent.getChildAdapterPosition(view);
        // Room for the line below every item but the last.
        if (position != RecyclerView.NO_POSITION && position < state.getItemCount() - 1) {
            outRect.set(0, 0, 0, mHeight);
        } else {
            outRect.set(0, 0, 0, 0);
        }
    }

    @Override
    public void onDraw(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        final int left = parent.getPaddingLeft();
        // The line spans the list between its horizontal paddings.
        final int right = parent.getWidth() - parent.getPaddingRight();
        // With 5 items lastPosition is 4, so children at positions 0 to 3 get a line; an empty
        // adapter gives -1 and no line is drawn.
        final int lastPosition = state.getItemCount() - 1;

        for (int i = 0; i < parent.getChildCount(); i++) {
            final View child = parent.getChildAt(i);
            final int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION || position >= lastPosition) {
                continue;
            }
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Adding translationY keeps the line under a row while it is animated, and the bottom
            // margin places it below the row's own margin.
            final int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
            canvas.drawRect(left, top, right, top + mHeight, mPaint);
        }
    }
}
