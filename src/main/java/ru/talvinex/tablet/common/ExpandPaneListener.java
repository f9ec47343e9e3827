package ru.talvinex.tablet.common;

import android.support.annotation.Nullable;
import android.view.View;

/**
 * Links the tablet pane containers with MainActivity's expand button. A container calls the
 * activity when its pane is hidden, so the activity can show the button; the activity calls the
 * container with a null view when that button is pressed, so the pane opens again.
 */
public interface ExpandPaneListener {

    void onPaneClick(@Nullable View aView);
}
