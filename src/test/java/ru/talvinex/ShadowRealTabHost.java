package ru.talvinex;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost shadow adds each tab indicator to the TabHost itself (over the whole
 * content) instead of its TabWidget, and keeps the tabs to itself. This shadow implements nothing,
 * so the framework's TabHost (and, with Spec, its TabSpec) runs as on a device.
 */
@Implements(TabHost.class)
public class ShadowRealTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}
