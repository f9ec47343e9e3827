/*
 * Receives one line object when a request completes.
 */
package ru.talvinex.api.callback;

import ru.talvinex.api.model.line.Line;

public interface LineCallback extends LSErrorRequestCallback {

    void onComplete(Line aLine);

}
