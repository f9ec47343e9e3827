/*
 * Maps a VideoVender value to a new LSVideoProvider, creating a fresh object on every call. Four
 * vendors get their own provider class, and any other value falls back to FakeVideoProvider.
 */
package ru.talvinex.video;

import ru.talvinex.video.provider.BetradarVideoProvider;
import ru.talvinex.video.provider.FakeVideoProvider;
import ru.talvinex.video.provider.IMGVideoProvider;
import ru.talvinex.video.provider.PerformVideoProvider;
import ru.talvinex.video.provider.SportsmanVideoProvider;

public class VideoProvideFactory {

    public static LSVideoProvider createVideoProvider(VideoVender aType) {
        LSVideoProvider provider;

        // Switching on a null aType throws NullPointerException before any branch runs.
        switch (aType) {
            case Betradar:
                provider = new BetradarVideoProvider();
                break;
            case Sportsman:
                provider = new SportsmanVideoProvider();
                break;
            case Perform:
                provider = new PerformVideoProvider();
                break;
            case IMG:
                provider = new IMGVideoProvider();
                break;
            default:
                provider = new FakeVideoProvider();
        }

        return provider;
    }
}
