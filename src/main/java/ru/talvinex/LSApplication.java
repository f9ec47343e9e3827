/*
 * Process-wide holder of app state, reached through the static instance that onCreate sets.
 * Start-up loads the default preferences and the cached remote configuration, builds the
 * dependency graph, starts statistics and the emblem cache, and then requests a fresh
 * configuration. A successful request replaces the cached configuration and posts a sticky
 * UpdateAppEvent. The account graph is built from the app graph the first time it is asked for and
 * is reused after that. SessionSettings keep tablet pane state in memory only.
 */
package ru.talvinex;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.greenrobot.eventbus.EventBus;

import ru.talvinex.api.ApiUrls;
import ru.talvinex.controller.configaration.GlobalConfiguration;
import ru.talvinex.controller.configaration.GlobalConfigurationUtil;
import ru.talvinex.di.AppComponent;
import ru.talvinex.di.AppModule;
import ru.talvinex.di.DaggerAppComponent;
import ru.talvinex.di.account.AccountComponent;
import ru.talvinex.di.account.AccountModule;
import ru.talvinex.event.UpdateAppEvent;
import ru.talvinex.srstatistic.LSEmblemCache;

public class LSApplication extends Application {

    /**
     * Set in onCreate; getInstance returns null until the Application has been created.
     */
    private static LSApplication sInstance;

    private SharedPreferences mPreferences;
    private GlobalConfiguration mConfiguration;
    private AppComponent mAppComponent;
    private AccountComponent mAccountComponent;
    private final SessionSettings mSessionSettings = new SessionSettings();

    public static LSApplication getInstance() {
        return sInstance;
    }

    public static String getApplicationVersion() {
        return BuildConfig.VERSION_NAME;
    }

    public static String getDeviceName() {
        // Manufacturer and model joined by one space: MANUFACTURER "maker" and MODEL "m1" give
        // "maker m1".
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /**
     * Whether Google Play services can be used; if the user can fix it, a dialog tells how.
     */
    public static boolean checkPlayServices(Activity activity, int requestCode) {
        final GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        final int result = availability.isGooglePlayServicesAvailable(activity);
        // Any code other than SUCCESS returns false, even when the dialog is shown. The dialog
        // appears only for errors the user can resolve, and its outcome comes back to the activity
        // under requestCode.
        if (result != ConnectionResult.SUCCESS) {
            if (availability.isUserResolvableError(result)) {
                availability.getErrorDialog(activity, result, requestCode).show();
            }
            return false;
        }
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so code run during the steps below can already reach getInstance.
        sInstance = this;
        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The cached remote config first; the fresh one replaces it when it arrives.
        mConfiguration = GlobalConfigurationUtil.readConfig();
        mAppComponent = DaggerAppComponent.builder().appModule(new AppModule(this)).build();
        // Statistics are taken from mAppComponent, so the graph must be built on the line above
        // first.
        mAppComponent.getStatistics().init();
        LSEmblemCache.getInstance().init();
        GlobalConfigurationUtil.requestConfig(new GlobalConfigurationUtil.GlobalConfRequestListener() {
            @Override
            public void onSuccess(GlobalConfiguration conf) {
                // Only a successful reply replaces the configuration; otherwise the cached one
                // read above stays in use.
                mConfiguration = conf;
                // The version is checked again against the fresh config.
                EventBus.getDefault().postSticky(new UpdateAppEvent());
            }
        });
    }

    public AppComponent getAppComponent() {
        return mAppComponent;
    }

    /**
     * One account component for the whole run, so the account screens share its WithdrawalData.
     */
    public AccountComponent getAccountComponent() {
        // Built once from mAppComponent; later calls return the same instance, so bindings scoped
        // to it are shared.
        if (mAccountComponent == null) {
            mAccountComponent = mAppComponent.plus(new AccountModule());
        }
        return mAccountComponent;
    }

    public GlobalConfiguration getConfiguration() {
        return mConfiguration;
    }

    public SharedPreferences getPreferences() {
        return mPreferences;
    }

    public boolean isTablet() {
        return getResources().getBoolean(R.bool.is_tablet);
    }

    /**
     * The RuCom build has its own web cabinet and no push.
     */
    public boolean isRuComApp() {
        // Compares the build's URLS constant with the RuProd enum value; enum constants are single
        // instances, so == is an identity check.
        return BuildConfig.URLS == ApiUrls.RuProd;
    }

    public boolean hasTelephony() {
        // AboutFragment uses this to decide whether tapping the support phone opens the dialer.
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    public SessionSettings getSessionSettings() {
        return mSessionSettings;
    }

    /**
     * What the tablet screens remember while the app runs.
     */
    public static class SessionSettings {
        /**
         * Both panes start open on each process start; the values are held only in memory.
         */
        private boolean mIsLinePaneOpened = true;
        private boolean mIsLivePaneOpened = true;

        public boolean isLinePaneOpened() {
            return mIsLinePaneOpened;
        }

        public void setIsLinePaneOpened(boolean isOpened) {
            mIsLinePaneOpened = isOpened;
        }

        public boolean isLivePaneOpened() {
            return mIsLivePaneOpened;
        }
    }
}
