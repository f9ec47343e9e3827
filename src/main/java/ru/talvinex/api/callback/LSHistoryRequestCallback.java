/*
 * Receives one bet history object when a request completes.
 */
package ru.talvinex.api.callback;

import ru.talvinex.api.model.history.BetHistory;

public interface LSHistoryRequestCallback extends LSErrorRequestCallback {

    void onComplete(BetHistory aHistory);

}
