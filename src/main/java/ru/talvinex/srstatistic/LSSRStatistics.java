/*
 * Wraps the Sportradar SDK and the app's streaming endpoint for the rest of the app. The
 * constructor builds an SDK configuration from the device time zone and language, and init()
 * starts the SDK with this object as its start callback. Match, tournament and tennis ranking
 * lookups go to the SDK data manager and hand results straight to optional listeners. A match list
 * subscription fills mFullMatchList, which getMatch reads, and a JSON fetch fills mVideoStreams,
 * which the video getters and requestVideoStream read.
 */
package ru.talvinex.srstatistic;

import ag.sportradar.android.sdk.SRConfiguration;
import ag.sportradar.android.sdk.SRMatchList;
import ag.sportradar.android.sdk.SRSDK;
import ag.sportradar.android.sdk.enums.SRConstGender;
import ag.sportradar.android.sdk.enums.SRConstSports;
import ag.sportradar.android.sdk.enums.SRConstTennisTournamentType;
import ag.sportradar.android.sdk.interfaces.ISRDataCallback;
import ag.sportradar.android.sdk.interfaces.ISRDataManager;
import ag.sportradar.android.sdk.interfaces.ISRMatchListCallback;
import ag.sportradar.android.sdk.interfaces.ISRMatchListFilter;
import ag.sportradar.android.sdk.interfaces.ISRModelCallback;
import ag.sportradar.android.sdk.interfaces.ISRSDKCallback;
import ag.sportradar.android.sdk.interfaces.ISRTournamentModelCallback;
import ag.sportradar.android.sdk.models.SRException;
import ag.sportradar.android.sdk.models.SRMatch;
import ag.sportradar.android.sdk.models.SRTeamTennis;
import ag.sportradar.android.sdk.models.SRTournament;

import android.text.TextUtils;
import android.util.SparseArray;

import com.android.volley.VolleyError;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.json.JSONException;
import org.json.JSONObject;

import ru.talvinex.LSApplication;
import ru.talvinex.api.Api;
import ru.talvinex.api.callback.BaseCallback;
import ru.talvinex.api.callback.LSSrVideoRequestCallback;
import ru.talvinex.api.callback.LSSrVideoStreamsRequestCallback;
import ru.talvinex.api.model.user.LSUser;
import ru.talvinex.controller.configaration.GlobalConfiguration;
import ru.talvinex.utils.Pair;
import ru.talvinex.video.LSVideoProvider;
import ru.talvinex.video.VideoInfo;
import ru.talvinex.video.VideoProvideFactory;

public final class LSSRStatistics implements ISRSDKCallback {

    @Override
    public void initializationFinished(boolean success, SRException error) {
    }

    public interface LSSRMatchListener {
        void onSuccessMatch(SRMatch aMatch);
    }

    public interface LSSRTournamentListener {
        void onSuccess(SRTournament aTournament);
    }

    public interface LSSRTeamForMatchesListener {
        void onSuccessMatch(SparseArray<Pair<String, String>> aTeams);
    }

    public interface LSSRTennisRankingListener {
        void onSuccessRanking(List<SRTeamTennis> aRanking);
    }


    private static final String BET_RADAR_KEY = "YOUR_BETRADAR_APP_KEY";

    /**
     * Cache of every match delivered by a match list subscription, keyed by match id. Full and
     * partial updates add or replace entries and nothing here removes them, so cached matches stay
     * after the subscription that delivered them is destroyed.
     */
    private final SparseArray<SRMatch> mFullMatchList = new SparseArray<>();
    /**
     * Video info per event id from the latest streaming response, rebuilt on each
     * requestVideoStreams response and read by the getters and requestVideoStream.
     */
    private final ConcurrentMap<String, VideoInfo> mVideoStreams = new ConcurrentHashMap<>();

    private final LSSRContentType mSRContentType;
    private final SRConfiguration mSRConfiguration;
    /**
     * At most one subscription is held; each requestTeamForMatches call replaces it.
     */
    private SRMatchList mSRMatchList;


    public LSSRStatistics() {
        mSRContentType = new LSSRContentType();

        mSRConfiguration = new SRConfiguration()
                .setAppKey(BET_RADAR_KEY)
                .setTimezone(Calendar.getInstance().getTimeZone())
                .setLanguageCode(Locale.getDefault().getLanguage());
    }

    public void init() {
        SRSDK.start(LSApplication.getInstance(), mSRConfiguration, this);
    }


    public SRConfiguration getConfiguration() {
        return mSRConfiguration;
    }

    public boolean isSupportedType(long aSportTypeId) {
        return mSRContentType.isSupportedType(aSportTypeId);
    }

    /**
     * True only for sport type id 34; unlike isSupportedType it does not consult LSSRContentType.
     */
    public boolean isTennisType(long aSportTypeId) {
        return aSportTypeId == 34L;
    }




    /**
     * Returns a copy of the key set, so the caller can iterate it while a later response clears
     * and refills the map.
     */
    public Set<String> getVideoStreamIds() {
        return new HashSet<String>(mVideoStreams.keySet());
    }

    public boolean hasVideoStream(String aEventId) {
        return mVideoStreams.containsKey(aEventId);
    }

    public int getVideoCount() {
        return mVideoStreams.size();
    }

    /**
     * The SDK result is passed on unchanged; with a null listener it is simply dropped.
     */
    public void requestMatch(int aExtId, final LSSRMatchListener aCallback) {
        SRSDK.getInstance().getDataManager().findMatchById(aExtId, new ISRModelCallback<SRMatch>() {
            @Override
            public void modelReceived(SRMatch srMatch) {
                if (aCallback != null) {
                    aCallback.onSuccessMatch(srMatch);
                }
            }

        });
    }

    public void requestTournament(int aTournamentId, final LSSRTournamentListener aListener) {
        ISRDataManager dataManager = SRSDK.getInstance().getDataManager();

        dataManager.findTournamentById(aTournamentId, new ISRTournamentModelCallback() {
            @Override
            public void tournamentReceived(SRTournament srTournament, SRTournament srTournament1) {
                if (aListener != null) {
                    aListener.onSuccess(srTournament);
                }
            }
        });
    }

    public void requestTeamForMatches(final int[] aMatchesIds, final LSSRTeamForMatchesListener aCallback) {

        // The previous subscription is destroyed and dropped before a new one is created, so at
        // most one SRMatchList is held at a time.
        if (mSRMatchList != null) {
            mSRMatchList.destroy();
            mSRMatchList = null;
        }

        ISRMatchListFilter filter = new ISRMatchListFilter() {
            @Override
            public boolean filterMatch(SRMatch match) {
                // Arrays.binarySearch needs a sorted array, so aMatchesIds must be in ascending
                // order; with {5, 12, 40} match 12 passes, but with {40, 5, 12} the search can
                // miss it.
                return Arrays.binarySearch(aMatchesIds, match.getMatchId()) >= 0;
            }
        };

        ISRMatchListCallback matchListCallback = new ISRMatchListCallback() {
            @Override
            public void fullUpdateReceived(List<SRMatch> list, SRException e) {

                // Maps match id to a pair of team keys; a match skipped below has no entry here.
                final SparseArray<Pair<String, String>> teams = new SparseArray<Pair<String, String>>();

                for (SRMatch match : list) {
                    mFullMatchList.put(match.getMatchId(), match);

                    // в теннисе для сравнения используем CountryCode
                    if (match.getSportId() == SRConstSports.SPORT_TENNIS) {

                        // A tennis match where either player has no country gets no entry in
                        // teams, though it is still cached above.
                        if (match.getTeam1().getCountry() != null && match.getTeam2().getCountry() != null) {

                            teams.append(match.getMatchId(),
                                    Pair.create(
                                            match.getTeam1().getCountry().getCountryCode(),
                                            match.getTeam2().getCountry().getCountryCode()));
                        }
                    } else {
                        // Other sports use the team uids, turned into strings so both branches
                        // produce the same pair type.
                        teams.append(match.getMatchId(),
                            Pair.create(
                                    String.valueOf(match.getTeam1().getTeamUid()),
                                    String.valueOf(match.getTeam2().getTeamUid())));
                    }
                }

                if (aCallback != null) {
                    aCallback.onSuccessMatch(teams);
                }
            }

            @Override
            public void partialUpdateReceived(List<SRMatch> list, SRException e) {
                // Partial updates only refresh the cache; the listener is called only from full
                // updates.
                for (SRMatch match : list) {
                    mFullMatchList.put(match.getMatchId(), match);
                }
            }
        };

        mSRMatchList = new SRMatchList(matchListCallback, filter, -1, 0);
    }

    public void requestTennisRanking(SRConstGender aGender,
                                     SRConstTennisTournamentType aTournamentType,
                                     final LSSRTennisRankingListener aListener) {
        ISRDataManager dataManager = SRSDK.getInstance().getDataManager();

        ISRDataCallback<SRTeamTennis> callback = new ISRDataCallback<SRTeamTennis>() {
            @Override
            public void dataReceived(List<SRTeamTennis> list, long l, SRException e) {

                if (aListener != null) {
                    aListener.onSuccessRanking(list);
                }
            }
        };

        dataManager.listTennisRanking(aGender, aTournamentType, 100, callback);
    }






    /**
     * Returns null for any id that no subscription has delivered yet.
     */
    public SRMatch getMatch(int aExtId) {
        return mFullMatchList.get(aExtId);
    }

    public void requestVideoStreams(final LSSrVideoStreamsRequestCallback aCallBack) {
        final GlobalConfiguration conf = LSApplication.getInstance().getConfiguration();

        // Fetches the streaming JSON using the configured video token; on failure only the
        // listener is told and mVideoStreams keeps its previous contents.
        Api.getInstance().requestJsonJWT(conf.getStreamingUrl(), null, conf.getVideoToken(), new BaseCallback() {
            @Override
            public void onError(VolleyError error) {
                if (aCallBack != null) {
                    aCallBack.onError(error.getLocalizedMessage());
                }
            }

            @Override
            public void onComplete(JSONObject response) {

                // The previous streams are copied before clearing, so an event that appears again
                // can keep its existing VideoInfo object, including any ext URL already set by
                // requestVideoStream.
                Map<String, VideoInfo> oldVideos = new HashMap<String, VideoInfo>(mVideoStreams);
                mVideoStreams.clear();

                final boolean isTablet = LSApplication.getInstance().isTablet();
                final ObjectMapper mMapper = new ObjectMapper();

                // Each top-level key is an event id whose value is one object mapped to VideoInfo.
                for (final Iterator<String> it = response.keys(); it.hasNext(); ) {

                    final String key = it.next();

                    if (TextUtils.isEmpty(key)) {
                        continue;
                    }

                    // A key whose value is not an object or cannot be mapped is skipped silently,
                    // and the rest of the response is still processed.
                    try {
                        final String json = response.getJSONObject(key).toString();

                        try {
                            final VideoInfo videoInfo = mMapper.readValue(json, VideoInfo.class);
                            // An entry is kept only if its vendor is allowed for this device class
                            // and it has a video; any other entry drops out of the map even if it
                            // was there before.
                            if (conf.isAllowedVideo(videoInfo.getVendorType().getId(), isTablet)) {
                                if (videoInfo.hasVideo()) {
                                    if (oldVideos.containsKey(key)) {
                                        // для тех которые были оставляем уже полученный Url
                                        mVideoStreams.put(key, oldVideos.get(key));
                                    } else {
                                        mVideoStreams.put(key, videoInfo);
                                    }
                                }
                            }

                        } catch (IOException e) {
                        }

                    } catch (JSONException | NumberFormatException e) {
                    }
                }

                // Runs after the whole response is processed, including when every entry was
                // dropped.
                if (aCallBack != null) {
                    aCallBack.onComplete();
                }
            }
        });
    }

    /**
     * Returns the cached VideoInfo, first resolving its ext URL through the vendor's provider when
     * the user is logged in and no ext URL is set yet.
     */
    public void requestVideoStream(String aId, final LSSrVideoRequestCallback aCallBack) {
        final VideoInfo info = mVideoStreams.get(aId);

        // An unknown id gives the callback null; guests and entries that already have an ext URL
        // get the cached object at once.
        if (info != null && !info.hasExtUrl() && LSUser.getInstance().isLogged()) {
            // получаем ExtUrl
            LSVideoProvider provider = VideoProvideFactory.createVideoProvider(info.getVendorType());

            provider.buildUrl(info.getExtId(), new LSVideoProvider.OnBuildUrlListener() {
                @Override
                public void onBuildUrl(String url) {
                    // An empty URL leaves info unchanged but the callback still runs; a URL set
                    // here is stored on the cached object, so later calls for this id skip the
                    // provider.
                    if (!TextUtils.isEmpty(url)) {
                        info.setExtUrl(url);
                    }

                    if (aCallBack != null) {
                        aCallBack.onComplete(info);
                    }
                }
            });

        } else {
            if (aCallBack != null) {
                aCallBack.onComplete(info);
            }
        }
    }
}
