package ru.talvinex.api.callback;

/**
 * A request callback for callers that only react to success: errors are ignored.
 */
public abstract class LSSuccessRequestCallback implements LSRequestCallback {

    @Override
    public void onError(String aMsg) {
    }

}
