package ru.talvinex.video;

/**
 * Turns the external id of a stream (VideoInfo.extId) into a playable URL for one video vendor;
 * VideoProvideFactory picks the provider by the stream's vendor. The listener gets null when no
 * URL could be built; the stream's own HLS URL is used then.
 */
public interface LSVideoProvider {

    void buildUrl(String aExtId, OnBuildUrlListener aCallback);

    interface OnBuildUrlListener {
        void onBuildUrl(String url);
    }
}
