package ru.talvinex.utils;

import android.support.annotation.StringRes;

/**
 * One entry of the event market filter: a bet type or a match part that can be shown or hidden.
 */
public class Filter {
    private final String mId;
    @StringRes
    private final int mResourceId;
    private final boolean mHasInfo;
    private boolean mIsSelected = true;

    public Filter(String id, @StringRes int resourceId, boolean hasInfo) {
        mId = id;
        mResourceId = resourceId;
        mHasInfo = hasInfo;
    }

    public String getId() {
        return mId;
    }

    @StringRes
    public int getResourceId() {
        return mResourceId;
    }

    /**
     * Whether the server has a help text for this bet type.
     */
    public boolean hasInfo() {
        return mHasInfo;
    }

    public boolean isSelected() {
        return mIsSelected;
    }

    public void setIsSelected(boolean isSelected) {
        mIsSelected = isSelected;
    }
}
