/*
 * Receives the list of items when a request completes.
 */
package ru.talvinex.api.callback;

import java.util.List;

import ru.talvinex.api.model.csc.CscItem;

public interface LSCscItemsCallback extends LSErrorRequestCallback {

    void onComplete(List<CscItem> aItems);

}
