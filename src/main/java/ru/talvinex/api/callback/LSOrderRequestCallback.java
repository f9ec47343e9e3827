/*
 * Receives one bet order when a request completes.
 */
package ru.talvinex.api.callback;

import ru.talvinex.api.model.history.BetOrder;

public interface LSOrderRequestCallback extends LSErrorRequestCallback {

    void onComplete(BetOrder aOrder);

}
