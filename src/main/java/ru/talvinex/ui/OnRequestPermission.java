/*
 * Declares a single callback that receives the Event for which calendar permission is being
 * requested.
 */
package ru.talvinex.ui;

import ru.talvinex.api.model.line.Event;

public interface OnRequestPermission {
    void onRequestCalendarPermission(Event event);
}
