package ru.talvinex.api.callback;

import ru.talvinex.video.VideoInfo;

public interface LSSrVideoRequestCallback extends LSErrorRequestCallback {

    /**
     * Receives the video stream of the event.
     */
    void onComplete(VideoInfo aVideoInfo);

}
