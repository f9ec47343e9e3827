package ru.talvinex.api;

import android.text.TextUtils;

/**
 * The service addresses of each build. The system property talvinex.server (loopback by default)
 * points the app at a server of that address, which serves the same paths; set it empty for the
 * fixed production addresses.
 */
public enum ApiUrls {
    ComProd(new ApiUrlImpl()),
    RuProd(new ApiUrlImpl());

    public static final String SERVER_PROPERTY = "talvinex.server";
    public static final String DEFAULT_SERVER = "http://127.0.0.1:8080";

    private final ApiUrl mFixedUrl;

    ApiUrls(ApiUrl fixedUrl) {
        mFixedUrl = fixedUrl;
    }

    public ApiUrl getUrl() {
        final String server = server();
        return server == null ? mFixedUrl : new ServerUrl(server);
    }

    /**
     * The server that the talvinex.server setting names, or null (an empty setting) for the fixed
     * production addresses.
     */
    public static String server() {
        final String server = System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER);
        return TextUtils.isEmpty(server) ? null : server;
    }

    /**
     * Every service of the given server: the config it serves points the app at the rest.
     */
    private static final class ServerUrl implements ApiUrl {
        private final String mServer;

        ServerUrl(String server) {
            mServer = server;
        }

        @Override
        public String getConfigUrl() {
            return mServer + "/config.json";
        }

        @Override
        public String getLiveUrl() {
            return mServer + "/live/JSON";
        }

        @Override
        public String getLineUrl() {
            return mServer + "/line/JSON";
        }

        @Override
        public String getFvlUrl() {
            return mServer + "/vfl/JSONF?";
        }

        @Override
        public String getApiUrl() {
            return mServer + "/api";
        }

        @Override
        public String getAuthUrl() {
            return mServer + "/auth";
        }

        @Override
        public String getPushUrl() {
            return mServer + "/push";
        }

        @Override
        public String getBannerUrl() {
            return mServer + "/banner.json";
        }

        @Override
        public String getVideoUrl() {
            return mServer + "/video/streams";
        }

        @Override
        public String getImgVideoTokenUrl() {
            return mServer + "/video/img/token";
        }
    }
}
