package ru.talvinex.video.provider;

import ru.talvinex.video.VideoVender;

/**
 * Sportsman streams: the link the streaming service currently gives for the event.
 */
public class SportsmanVideoProvider extends StreamListVideoProvider {

    public SportsmanVideoProvider() {
        super(VideoVender.Sportsman);
    }
}
