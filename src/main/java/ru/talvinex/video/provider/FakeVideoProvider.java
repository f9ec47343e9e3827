package ru.talvinex.video.provider;

import ru.talvinex.video.LSVideoProvider;

/**
 * Provider for every vendor without its own (VideoProvideFactory's default): those streams come
 * with a playable HLS URL in the stream list, so no URL is built and the listener gets null at
 * once. The stream's HLS URL is then played as it is.
 */
public class FakeVideoProvider implements LSVideoProvider {

    @Override
    public void buildUrl(String aExtId, OnBuildUrlListener aCallback) {
        if (aCallback != null) {
            aCallback.onBuildUrl(null);
        }
    }
}
