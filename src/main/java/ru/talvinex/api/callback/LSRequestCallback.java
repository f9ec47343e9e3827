package ru.talvinex.api.callback;

public interface LSRequestCallback extends LSErrorRequestCallback {

    /**
     * Called once the request succeeds.
     */
    void onComplete();

}
