package ru.talvinex.api.callback;

import java.util.List;

import ru.talvinex.utils.Pair;

public interface LSOrderBatchCallback extends LSErrorRequestCallback {

    /**
     * Receives, for each booked bet, its outcome id and the order barcode.
     */
    void onComplete(List<Pair<Long, String>> aResult);

}
