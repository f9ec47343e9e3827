package ru.talvinex.video.provider;

import ru.talvinex.video.VideoVender;

/**
 * Betradar streams: the link the streaming service currently gives for the event.
 */
public class BetradarVideoProvider extends StreamListVideoProvider {

    public BetradarVideoProvider() {
        super(VideoVender.Betradar);
    }
}
