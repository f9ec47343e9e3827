package ru.talvinex.api.callback;

public interface LSSrVideoStreamsRequestCallback extends LSErrorRequestCallback {

    /**
     * Called once the list of video streams is loaded.
     */
    void onComplete();

}
