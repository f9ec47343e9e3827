package ru.talvinex;

import android.widget.Filter;

import org.robolectric.annotation.Implements;

/**
 * Robolectric's own Filter shadow runs each pass at once on the calling thread and publishes its
 * results before filter() returns; the line adapters start a pass in their base constructor, so the
 * results were published before the subclass's own fields were set, and then lost. This shadow
 * implements nothing, so the framework's Filter runs its passes on its worker thread and publishes
 * them through the main looper, as on a device.
 */
@Implements(Filter.class)
public class ShadowRealFilter {
}
