package ru.talvinex.api.callback;

public interface LSErrorRequestCallback {

    /**
     * Receives the error message when the request fails.
     */
    void onError(String aMsg);

}
