/*
 * Extension toggling any View between VISIBLE and GONE, never INVISIBLE.
 */
@file:JvmName("EventFragmentKt")

package ru.talvinex.ui.event

import android.view.View

fun <T : View> T.setVisible(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.GONE
}
