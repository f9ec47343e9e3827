package ru.talvinex.api.callback;

import java.util.Map;

public interface LSOrderCountRequestCallback extends LSErrorRequestCallback {

    /**
     * Receives the number of orders per day.
     */
    void onComplete(Map<String, Integer> aCounts);

}
