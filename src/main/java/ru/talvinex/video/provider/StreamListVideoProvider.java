package ru.talvinex.video.provider;

import android.text.TextUtils;

import com.android.volley.VolleyError;

import org.json.JSONObject;

import java.util.Iterator;

import ru.talvinex.LSApplication;
import ru.talvinex.api.Api;
import ru.talvinex.api.callback.BaseCallback;
import ru.talvinex.controller.configaration.GlobalConfiguration;
import ru.talvinex.video.LSVideoProvider;
import ru.talvinex.video.VideoVender;

/**
 * For vendors whose links the configured streaming service hands out itself: the stream list is
 * requested again (the same request as LSSRStatistics.requestVideoStreams, Bearer videoToken), and
 * the entry of this vendor with the given external id gives its current link, HLS first, then RTMP.
 * The listener gets null on a network error or when no such entry has a link.
 */
abstract class StreamListVideoProvider implements LSVideoProvider {

    private final VideoVender mVendor;

    StreamListVideoProvider(final VideoVender aVendor) {
        mVendor = aVendor;
    }

    @Override
    public void buildUrl(final String aExtId, final OnBuildUrlListener aCallback) {
        final GlobalConfiguration conf = LSApplication.getInstance().getConfiguration();

        Api.getInstance().requestJsonJWT(conf.getStreamingUrl(), null, conf.getVideoToken(), new BaseCallback() {
            @Override
            public void onError(VolleyError error) {
                if (aCallback != null) {
                    aCallback.onBuildUrl(null);
                }
            }

            @Override
            public void onComplete(JSONObject response) {
                if (aCallback != null) {
                    aCallback.onBuildUrl(findUrl(response, aExtId));
                }
            }
        });
    }

    /**
     * The response maps event ids to stream entries {hlsUrl, rtmpUrl, externalId, type}, where
     * type is the vendor id.
     */
    private String findUrl(final JSONObject aResponse, final String aExtId) {
        if (aResponse == null || TextUtils.isEmpty(aExtId)) {
            return null;
        }
        for (final Iterator<String> it = aResponse.keys(); it.hasNext(); ) {
            final JSONObject stream = aResponse.optJSONObject(it.next());
            if (stream == null
                    || !aExtId.equals(stream.optString("externalId"))
                    || !mVendor.getValue().equals(stream.optString("type"))) {
                continue;
            }
            // optString gives "" for a missing field and "null" for a JSON null.
            final String hlsUrl = getUrl(stream, "hlsUrl");
            return hlsUrl != null ? hlsUrl : getUrl(stream, "rtmpUrl");
        }
        return null;
    }

    private static String getUrl(final JSONObject aStream, final String aName) {
        return aStream.isNull(aName) || TextUtils.isEmpty(aStream.optString(aName)) ? null : aStream.optString(aName);
    }
}
