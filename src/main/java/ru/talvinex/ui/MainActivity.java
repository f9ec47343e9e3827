/*
 * Runs the app's main screen, a navigation drawer whose selected item ids go through navigateItem,
 * which either swaps the fragment in the main container (a tablet or phone variant, chosen by a
 * flag fixed at construction) or opens a dialog or another activity. onResume and onPause are
 * paired: they register and unregister the broadcast receiver and the EventBus subscription, and
 * start and stop the live and line update services. onStart and onStop connect and disconnect the
 * Google API client, whose location fixes are stored through LSAppHelper. The launch intent
 * (barcode, custom event URI or browsable link) is routed by completeExternalEvent, both at
 * creation and on the first drawer-init broadcast. Runtime permission grants requested at creation
 * trigger the app version check and location reads, and LSUser's login state decides what the
 * drawer header and menu show.
 */
package ru.talvinex.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.tbruyelle.rxpermissions.Permission;
import com.tbruyelle.rxpermissions.RxPermissions;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import ru.talvinex.LSAppHelper;
import ru.talvinex.LSApplication;
import ru.talvinex.R;
import ru.talvinex.api.callback.LSSuccessRequestCallback;
import ru.talvinex.api.callback.LineCallback;
import ru.talvinex.api.model.banking.BankingInfo;
import ru.talvinex.api.model.line.Event;
import ru.talvinex.api.model.line.Line;
import ru.talvinex.api.model.user.LSAccount;
import ru.talvinex.api.model.user.LSRefreshInfo;
import ru.talvinex.api.model.user.LSUser;
import ru.talvinex.api.model.user.LSUserInfo;
import ru.talvinex.cart.LSCartManagerBase;
import ru.talvinex.controller.pushservice.LSRegistrationIntentService;
import ru.talvinex.controller.rucomurl.urlfactory.RuComAccountUrlsFactoryImpl;
import ru.talvinex.controller.rucomurl.urlfactory.RuComData;
import ru.talvinex.controller.updateapp.UpdateAppService;
import ru.talvinex.controller.updateapp.UpdateAppUtils;
import ru.talvinex.controller.updateservice.LSLineService;
import ru.talvinex.controller.updateservice.LSLiveService;
import ru.talvinex.event.UpdateAccountEvent;
import ru.talvinex.event.UpdateAppEvent;
import ru.talvinex.fragment.AccountAddMoneyFragment;
import ru.talvinex.fragment.AccountInformation;
import ru.talvinex.fragment.AccountMyBetsFilterFragment;
import ru.talvinex.fragment.AccountTabsFragment;
import ru.talvinex.fragment.CalendarFragment;
import ru.talvinex.fragment.FavoriteFragment;
import ru.talvinex.fragment.LineBaseFragment;
import ru.talvinex.fragment.LineCategoriesFragment;
import ru.talvinex.fragment.LiveTabsFragment;
import ru.talvinex.fragment.SelectBankingFragment;
import ru.talvinex.helper.LSBasketDialogManager;
import ru.talvinex.helper.LSCalendarHelper;
import ru.talvinex.helper.LSEventType;
import ru.talvinex.helper.LSFavoritesHelper;
import ru.talvinex.helper.LoginErrorHelper;
import ru.talvinex.tablet.TabletEventActivity;
import ru.talvinex.tablet.common.ExpandPaneListener;
import ru.talvinex.tablet.dialog.TabletBasketTabDialogFragment;
import ru.talvinex.tablet.dialog.TabletLoginDialog;
import ru.talvinex.tablet.fragment.TabletAccountTabFragment;
import ru.talvinex.tablet.fragment.TabletContainerAccountFragment;
import ru.talvinex.tablet.fragment.TabletContainerLineFragment;
import ru.talvinex.tablet.fragment.TabletContainerLiveFragment;
import ru.talvinex.tablet.fragment.TabletFavoriteTabFragment;
import ru.talvinex.ui.account.AccountFragment;
import ru.talvinex.ui.base.BaseSlidingActivity;
import ru.talvinex.ui.coupon.CouponTabsFragment;
import ru.talvinex.ui.event.EventFragment;
import ru.talvinex.ui.webview.WebViewActivity;
import ru.talvinex.utils.LSDialog;
import ru.talvinex.utils.MenuTintUtils;

import rx.functions.Action1;

/**
 * The activity is its own listener for banking selection, drawer item clicks, tablet pane
 * expansion, the expand button, Play services connection and location callbacks, and calendar
 * permission requests from fragments.
 */
public class MainActivity extends BaseSlidingActivity implements
        SelectBankingFragment.OnSelectBankingListener, NavigationView.OnNavigationItemSelectedListener, ExpandPaneListener, View.OnClickListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, OnRequestPermission {

    /**
     * Broadcast actions that mReceiver handles while the activity is resumed; other components
     * send them to ask for a re-login, a menu refresh, an account refresh or a first drawer init,
     * or to report expired authorisation.
     */
    public static final String NEED_RELOGIN_ACTION = "ru.talvinex.mainactivity.login.failed";
    public static final String NEED_UPDATE_MENU_ACTION = "ru.talvinex.mainactivity.menu.update";
    /**
     * Boolean extra read from NEED_UPDATE_MENU_ACTION broadcasts; true makes the receiver start
     * the line service if this activity has not started it yet.
     */
    public static final String HAS_LINE_OUTCOMES = "has_line_outcomes";
    /**
     * Holds the same key string as HAS_LINE_OUTCOMES, so an extra written under either constant is
     * read back by the same getBooleanExtra lookup.
     */
    public static final String HAS_VFL_OUTCOMES = "has_line_outcomes";
    public static final String AUTH_EXPIRED_ACTION = "ru.talvinex.mainactivity.auth.expired";
    public static final String NEED_UPDATE_ACCOUNT_ACTION = "ru.talvinex.mainactivity.account.update";
    public static final String NEED_UPDATE_DRAWER = "ru.talvinex.mainactivity.drawer.update";

    /**
     * The request code for the login screen; onActivityResult reacts to this code only, and only
     * for RESULT_OK. REQ_CODE_PUSH is passed to the Play services availability check.
     */
    private static final int REQ_CODE_LOGIN = 0x1001;
    private static final int REQ_CODE_PUSH = 0x1002;

    /**
     * Read once in the constructor from the application singleton; it selects tablet or phone
     * toolbars and fragments in onCreate and navigateItem, while onBackPressed and some callbacks
     * query LSApplication directly instead.
     */
    private final boolean mIsTablet;

    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;
    private NavigationView mNavigationView;
    private View mExpandView;

    private View mHeaderNavigationView;
    /**
     * Runs the deferred navigation from onNavigationItemSelected, 100 ms after the drawer has been
     * asked to close, so the close is started before the content fragment is replaced.
     */
    private final Handler mDrawerActionHandler = new Handler();
    /**
     * Set in onConnected; the permission callback in requestPermissionsIfNeed reads it to decide
     * whether the client can be asked for a location right away.
     */
    private boolean mIsConnected;
    /**
     * Makes the NEED_UPDATE_DRAWER broadcast run the silent login and the launch-intent routing at
     * most once per activity instance.
     */
    private boolean mIsDrawerInit = false;

    /**
     * Back-stack name of the section last opened by navigateItem; the toolbar navigation click
     * checks for "ls_line_back_stack" to turn the drawer indicator back on when popping the last
     * entry.
     */
    private String mBackStackName;
    /**
     * Set once this activity has started LSLineService; after that, onResume restarts the service
     * and onPause broadcasts its finish action. Nothing in this class sets it back to false.
     */
    private boolean mIsLineServiceStarted;
    private boolean mIsVlfServiceStarted;
    /**
     * Holds the result of the last UpdateAppUtils.checkVersion call; once true, further
     * UpdateAppEvent deliveries skip the check.
     */
    private boolean mIsVersionChecked;

    /**
     * The panel toolbar and the tab layout are assigned only in the tablet branch of onCreate, so
     * they and their getters stay null on phones.
     */
    private Toolbar mPanelToolbar;
    private Toolbar mContentToolbar;
    private TabLayout mTabLayout;

    /**
     * Non-null only between showProgressDialog and hideProgressDialog, which are used while the
     * line is loaded for a custom event URI.
     */
    @Nullable
    private ProgressDialog mProgressDialog;

    /**
     * Built in onCreate, connected in onStart and disconnected in onStop; location reads through
     * it are made only after onConnected.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * Balanced-power location requests, aiming at one fix every 60000 ms but accepting fixes as
     * often as every 1000 ms.
     */
    private LocationRequest mLocationRequest;

    // Starts downloading the update; a major update closes the app
    private final Function2<String, Boolean, Unit> updater = new Function2<String, Boolean, Unit>() {
        @Override
        public Unit invoke(String s, Boolean aBoolean) {
            // The Boolean goes both into the service intent and into the choice to finish;
            // returning null satisfies Kotlin's Unit-returning function type when implemented from
            // Java.
            startService(UpdateAppService.buildIntent(MainActivity.this, s, aBoolean));
            if (aBoolean) {
                finish();
            }
            return null;
        }
    };

    /**
     * A fragment in the main container that implements this is notified first on Back; the
     * activity then still runs its own drawer and back-stack handling.
     */
    public interface OnBackPressListener {
        void onBackPressed(Context activity);
    }

    /**
     * The tablet flag needs the application singleton, which therefore has to exist before the
     * activity is constructed.
     */
    public MainActivity() {
        mIsTablet = LSApplication.getInstance().isTablet();
    }

    /**
     * Registered in onResume and unregistered in onPause, so these actions are handled only while
     * the activity is in the foreground.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(@NonNull Context context, @NonNull Intent intent) {
            // The filter built in onResume admits only the actions handled below, so each
            // delivered intent matches one of these cases.
            switch (intent.getAction()) {
                case NEED_RELOGIN_ACTION:
                    // With stored credentials and no active session, a silent login is tried;
                    // otherwise, or after a failed login handled by the error helper, the login
                    // screen is opened for a result.
                    if (!LSUser.getInstance().isLogged() && LSAppHelper.canLogin()) {
                        LSApplication.getInstance()
                                .getAccountComponent()
                                .getAccountService()
                                .login(LSAppHelper.getLogin(), LSAppHelper.getPassword())
                                .subscribe(new Action1<Pair<LSUserInfo, LSRefreshInfo>>() {
                                    @Override
                                    public void call(Pair<LSUserInfo, LSRefreshInfo> pair) {
                                        // After the session is stored, the lottery data, the
                                        // push-token registration and the account data are
                                        // refreshed, each without a completion callback.
                                        LSAppHelper.onSuccessLogin(pair.getFirst(), pair.getSecond());
                                        LSAppHelper.requestLottery(null);
                                        LSAppHelper.updatePushToken(MainActivity.this, true, null);
                                        LSAppHelper.requestAccount(null);
                                    }
                                }, new Action1<Throwable>() {
                                    @Override
                                    public void call(Throwable throwable) {
                                        // The error helper receives a fallback that opens the
                                        // login screen for REQ_CODE_LOGIN, so a successful manual
                                        // login later posts UpdateAccountEvent.
                                        LoginErrorHelper.handleError(throwable, MainActivity.this, new Function0<Unit>() {
                                            @Override
                                            public Unit invoke() {
                                                startActivityForResult(new Intent(MainActivity.this, LoginActivity.class), REQ_CODE_LOGIN);
                                                return null;
                                            }
                                        });
                                    }
                                });
                    } else {
                        // Reached when the user is already logged in or cannot be logged in
                        // silently.
                        startActivityForResult(new Intent(MainActivity.this, LoginActivity.class), REQ_CODE_LOGIN);
                    }
                    break;
                // A push message broadcast shows its message in a dialog; its OK button asks the
                // bets list to refresh unless the push title equals the localized add-money
                // string.
                case "ru.talvinex.android.GCMIntentService.Filter":
                    final String title = intent.getStringExtra("ru.talvinex.android.GCMIntentService.TITLE");
                    new LSDialog.Builder(MainActivity.this)
                            .message(intent.getStringExtra("ru.talvinex.android.GCMIntentService.Message"))
                            .positiveHandler(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(@NonNull DialogInterface dialog, int which) {
                                    // A null title does not equal the string, so in that case the
                                    // refresh broadcast is sent.
                                    if (!getString(R.string.add_money).equals(title)) {
                                        sendBroadcast(new Intent("ru.talvinex.fragment.AccountMyBetsFragment.Update"));
                                    }
                                }
                            })
                            .show();
                    break;
                // The options menu is rebuilt, then the line service is started if the sender
                // reports line outcomes and it has not been started yet.
                case NEED_UPDATE_MENU_ACTION:
                    invalidateOptionsMenu();
                    boolean hasLineOutcomes = intent.getBooleanExtra(HAS_LINE_OUTCOMES, false);
                    if (hasLineOutcomes && !mIsLineServiceStarted) {
                        startService(new Intent(MainActivity.this, LSLineService.class));
                        mIsLineServiceStarted = true;
                    }
                    break;
                // On expired authorisation the live section is shown again and the user gets a
                // long toast.
                case AUTH_EXPIRED_ACTION:
                    navigateItem(R.id.drawer_menu_live);
                    Toast.makeText(MainActivity.this, R.string.account_auth_expired, Toast.LENGTH_LONG).show();
                    break;
                case NEED_UPDATE_ACCOUNT_ACTION:
                    updateAccountInformation();
                    break;
                case NEED_UPDATE_DRAWER:
                    // Only the first such broadcast logs in silently and re-runs the launch-intent
                    // routing.
                    if (!mIsDrawerInit) {
                        mIsDrawerInit = true;
                        initDrawerUserData();
                        // The launch intent is routed again here, so extras it still carries (the
                        // barcode, or a custom URI on phones) trigger their navigation a second
                        // time.
                        completeExternalEvent();
                    }
                    break;
            }
        }
    };

    /**
     * Setup order matters: the layout and sliding menu come before any findViewById, the toolbars
     * come before the drawer toggle that attaches to them, and the default live section is opened
     * before completeExternalEvent so the launch intent can replace it.
     */
    @SuppressLint("DefaultLocale")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FlurryAgent.logEvent("START");
        setContentView(R.layout.layout_main);
        attachSlidingMenu();

        // The basket dialog manager is anchored to the bottom container; onPause hides all of its
        // dialogs.
        setBasketDialogManager(new LSBasketDialogManager(this, findViewById(R.id.bottomContainer)));

        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        // Push registration runs only outside the RuCom build, when Play services are available
        // and no push token is stored yet; the availability check may show a resolution dialog
        // using REQ_CODE_PUSH.
        if (!LSApplication.getInstance().isRuComApp()) {
            if (LSApplication.checkPlayServices(this, REQ_CODE_PUSH) && TextUtils.isEmpty(LSAppHelper.getPushToken())) {
                startService(new Intent(this, LSRegistrationIntentService.class));
            }
        }

        mLocationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
                .setInterval(60000)
                .setFastestInterval(1000);

        mNavigationView = (NavigationView) findViewById(R.id.navigationView);
        // The header is inflated once; initDrawerUserData and updateDrawerUserData look up its
        // email, account-number and balance views.
        mHeaderNavigationView = mNavigationView.inflateHeaderView(R.layout.view_drawer_header);
        mNavigationView.setNavigationItemSelectedListener(this);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        // On tablets the drawer button sits on the panel toolbar and the content toolbar, holding
        // the section tabs, becomes the action bar; the expand button stays hidden until
        // onPaneClick.
        if (mIsTablet) {
            mPanelToolbar = (Toolbar) findViewById(R.id.mainToolbarPanel);
            mExpandView = mPanelToolbar.findViewById(R.id.mainToolbarExpandBtn);
            mExpandView.setOnClickListener(this);

            mContentToolbar = (Toolbar) findViewById(R.id.mainToolbarContent);
            mTabLayout = (TabLayout) mContentToolbar.findViewById(R.id.mainTabs);
            setSupportActionBar(mContentToolbar);
        } else {
            // On phones one toolbar serves both roles, with home-as-up shown so the toggle icon
            // appears on it.
            mContentToolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(mContentToolbar);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The toggle binds the drawer to the panel toolbar on tablets and the content toolbar on
        // phones.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, (mIsTablet ? mPanelToolbar : mContentToolbar), R.string.open, R.string.close) {
            @SuppressLint("DefaultLocale")
            @Override
            public void onDrawerStateChanged(int newState) {
                super.onDrawerStateChanged(newState);
                updateDrawerUserData();

                MenuItem menuItemBasket = mNavigationView.getMenu().findItem(R.id.drawer_menu_basket);
                LSCartManagerBase manager = getCartManager();
                // The basket item and its counter are disabled when the cart is empty; the count
                // is formatted with %d, so a cart of 3 shows "3".
                if (menuItemBasket != null && manager != null) {
                    menuItemBasket.setEnabled(!manager.isCartEmpty());
                    TextView countView = (TextView) menuItemBasket.getActionView().findViewById(R.id.countView);
                    countView.setText(String.format("%d", manager.getCartCount()));
                    countView.setEnabled(!manager.isCartEmpty());
                }

                MenuItem menuItemFavorite = mNavigationView.getMenu().findItem(R.id.drawer_menu_favorites);
                if (menuItemFavorite != null) {
                    menuItemFavorite.setEnabled(!LSFavoritesHelper.isEmpty());
                    TextView countView = (TextView) menuItemFavorite.getActionView().findViewById(R.id.countView);
                    countView.setText(LSFavoritesHelper.getFavoritesCount());
                    countView.setEnabled(!LSFavoritesHelper.isEmpty());
                }

                // Registration and login items are visible only when logged out, and logout only
                // when logged in.
                boolean isLogged = LSUser.getInstance().isLogged();

                MenuItem menuItemReg = mNavigationView.getMenu().findItem(R.id.drawer_menu_reg);
                if (menuItemReg != null) {
                    menuItemReg.setVisible(!isLogged);
                }

                MenuItem menuItemLogin = mNavigationView.getMenu().findItem(R.id.drawer_menu_login);
                if (menuItemLogin != null) {
                    menuItemLogin.setVisible(!isLogged);
                }

                MenuItem menuItemLogout = mNavigationView.getMenu().findItem(R.id.drawer_menu_logout);
                if (menuItemLogout != null) {
                    menuItemLogout.setVisible(isLogged);
                }

                MenuItem menuItemCall = mNavigationView.getMenu().findItem(R.id.drawer_menu_call);
                if (menuItemCall != null) {
                    // The call item is offered only on devices reporting telephony support.
                    menuItemCall.setVisible(LSApplication.getInstance().hasTelephony());
                }
            }
        };

        // When the drawer indicator is disabled, the toolbar's navigation icon acts as Back and
        // pops one back-stack entry per click.
        mDrawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int stackCount = getSupportFragmentManager().getBackStackEntryCount();
                // With exactly one entry left in the line section, the drawer indicator is turned
                // back on before that last entry is popped; with more entries the top one is
                // popped.
                if (stackCount == 1) {
                    if ("ls_line_back_stack".equals(mBackStackName)) {
                        setDrawerToggleEnabled(true);
                    }
                    getSupportFragmentManager().popBackStack();
                } else {
                    String currentFragmentTag = getSupportFragmentManager().getBackStackEntryAt(stackCount - 1).getName();
                    if ("tag_searchfragment".equals(currentFragmentTag) || CalendarFragment.TAG.equals(currentFragmentTag)
                            || AccountMyBetsFilterFragment.TAG.equals(currentFragmentTag)) {
                        getSupportFragmentManager().popBackStack();
                    } else {
                        getSupportFragmentManager().popBackStack();
                    }
                }
            }
        });

        // syncState sets the toggle icon to the drawer's current open or closed state.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        mDrawerToggle.syncState();

        // The live section is the default content; completeExternalEvent may navigate elsewhere
        // right after.
        navigateItem(R.id.drawer_menu_live);

        completeExternalEvent();

        // Whenever the back stack empties, the drawer indicator and swipe are restored, whichever
        // path popped the entries.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                int stackCount = getSupportFragmentManager().getBackStackEntryCount();
                if (stackCount == 0) {
                    setDrawerToggleEnabled(true);
                }
            }
        });

        // The permission prompt comes last; grants arrive asynchronously in
        // requestPermissionsIfNeed's subscriber.
        requestPermissionsIfNeed();
    }

    @Override
    protected void onStart() {
        // connect is asynchronous, and onConnected later does the location setup.
        super.onStart();
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }
    }

    @Override
    protected void onStop() {
        // Location updates are removed before disconnecting, and only while connected, because the
        // removal needs a connected client.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            mGoogleApiClient.disconnect();
        }
        super.onStop();
    }

    @Override
    protected void onResume() {
        // EventBus registration delivers any sticky UpdateAppEvent posted earlier straight to
        // onEvent.
        super.onResume();
        EventBus.getDefault().register(this);
        LSAppHelper.setActivate(true);

        // The live service is started on every resume, the line service only if this activity
        // started it before; onPause broadcasts their finish actions.
        startService(new Intent(this, LSLiveService.class));
        if (mIsLineServiceStarted) {
            startService(new Intent(this, LSLineService.class));
        }

        // These are exactly the actions handled by mReceiver.
        IntentFilter filter = new IntentFilter(NEED_RELOGIN_ACTION);
        filter.addAction(NEED_UPDATE_MENU_ACTION);
        filter.addAction(AUTH_EXPIRED_ACTION);
        filter.addAction("ru.talvinex.android.GCMIntentService.Filter");
        filter.addAction(NEED_UPDATE_ACCOUNT_ACTION);
        filter.addAction(NEED_UPDATE_DRAWER);
        registerReceiver(mReceiver, filter);

        SharedPreferences preferences = LSApplication.getInstance().getPreferences();
        // A pending open_fill_up_money flag is removed and openFillUpMoney runs, which writes the
        // key again through LSAppHelper's preferences before opening the cabinet.
        if (preferences.getBoolean("open_fill_up_money", false)) {
            preferences.edit().remove("open_fill_up_money").apply();
            openFillUpMoney();
        }
    }

    @Override
    protected void onPause() {
        // onPause undoes onResume: dialogs are closed, the receiver and EventBus are unregistered,
        // the services are told to finish, and the re-login timer is cancelled.
        super.onPause();
        hideProgressDialog();

        LSBasketDialogManager manager = getBasketDialogManager();
        if (manager != null) {
            manager.hideAll();
        }

        LSAppHelper.setActivate(false);
        unregisterReceiver(mReceiver);

        if (mIsLineServiceStarted) {
            sendBroadcast(new Intent("ru.talvinex.lslineservice.service.finish"));
        }
        sendBroadcast(new Intent("ru.talvinex.lsliveservice.service.finish"));
        LSAppHelper.cancelReLoginTimer();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onBackPressed() {
        // The fragment hook runs even when the drawer is open and Back then only closes the
        // drawer.
        Fragment fragmentCurrent = getSupportFragmentManager().findFragmentById(R.id.mainContainer);
        if (fragmentCurrent instanceof OnBackPressListener) {
            ((OnBackPressListener) fragmentCurrent).onBackPressed(this);
        }

        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        } else {
            // On tablets the content toolbar's up arrow is removed before the default Back runs.
            if (LSApplication.getInstance().isTablet()) {
                setContentHomeAsUpEnabled(false);
            }
            int count = getSupportFragmentManager().getBackStackEntryCount();
            // With an empty back stack the hamburger is restored before super.onBackPressed, which
            // then finishes the activity.
            if (count == 0) {
                mDrawerToggle.setDrawerIndicatorEnabled(true);
            }
            mDrawerToggle.syncState();
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful login started with REQ_CODE_LOGIN posts UpdateAccountEvent so
        // subscribers reload account data.
        if (requestCode == REQ_CODE_LOGIN && resultCode == Activity.RESULT_OK) {
            EventBus.getDefault().post(new UpdateAccountEvent());
        }
    }

    /**
     * true shows the hamburger and unlocks the drawer; false hides the indicator and locks the
     * drawer closed so it cannot be swiped open while a sub-screen is shown. Tablets also get a
     * tinted menu or back icon.
     */
    public void setDrawerToggleEnabled(boolean aEnabled) {
        mDrawerToggle.setDrawerIndicatorEnabled(aEnabled);
        mDrawerToggle.syncState();
        if (mIsTablet) {
            int color = ContextCompat.getColor(this, R.color.color_primaryText);
            Drawable drawable = ContextCompat.getDrawable(this, aEnabled ? R.drawable.icon_menu_light : R.drawable.icon_back_light);
            mDrawerToggle.setHomeAsUpIndicator(MenuTintUtils.tintDrawable(drawable, color));
        }
        if (!aEnabled) {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    /**
     * Shows a back arrow on the tablet content toolbar; one click pops one back-stack entry and
     * removes both the arrow and its listener.
     */
    public void setContentHomeAsUpEnabled(boolean asUpEnabled) {
        if (asUpEnabled) {
            mContentToolbar.setNavigationIcon(R.drawable.icon_back_light);
            mContentToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getSupportFragmentManager().popBackStack();
                    mContentToolbar.setNavigationIcon(null);
                    mContentToolbar.setNavigationOnClickListener(null);
                }
            });
        } else {
            mContentToolbar.setNavigationIcon(null);
            mContentToolbar.setNavigationOnClickListener(null);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The toggle has to hear about configuration changes to keep its icon sized and positioned
        // correctly.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Called after state restoration so the icon matches a drawer that was restored open.
        mDrawerToggle.syncState();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle gets the home click first, opening or closing the drawer; other items fall
        // through to the superclass.
        return mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(final MenuItem menuItem) {
        // The drawer starts closing at once and navigation is posted 100 ms later; returning true
        // marks the item as selected.
        mDrawerLayout.closeDrawer(GravityCompat.START);
        mDrawerActionHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                navigateItem(menuItem.getItemId());
            }
        }, 100);
        return true;
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Records the connection, then, if either location permission is already granted, seeds
        // LSAppHelper with the last known fix (when there is one) and subscribes to updates;
        // grants that arrive later are handled in requestPermissionsIfNeed.
        mIsConnected = true;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            Location location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            if (location != null) {
                LSAppHelper.setLocation(location.getLatitude(), location.getLongitude());
            }
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * The expand button exists only on tablets; a pane click from a fragment makes it visible
     * again.
     */
    @Override
    public void onPaneClick(View aView) {
        mExpandView.setVisibility(View.VISIBLE);
    }

    /**
     * The expand button is the only view given this listener; it hides itself and tells the
     * current main fragment, which receives a null view.
     */
    @Override
    public void onClick(View v) {
        mExpandView.setVisibility(View.GONE);
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.mainContainer);
        if (fragment instanceof ExpandPaneListener) {
            ((ExpandPaneListener) fragment).onPaneClick(null);
        }
    }

    @Override
    public void onRequestCalendarPermission(@NonNull final Event event) {
        // The event is added to the calendar only if WRITE_CALENDAR is granted; a denial does
        // nothing.
        new RxPermissions(this)
                .request(Manifest.permission.WRITE_CALENDAR)
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean aBoolean) {
                        if (aBoolean) {
                            LSCalendarHelper.getInstance().addToCalendar(event, MainActivity.this);
                        }
                    }
                });
    }

    public void openBetHistory() {
        Intent intent = getIntent();
        // Adds an empty barcode extra to the launch intent when it has none; completeExternalEvent
        // treats this extra as a request to open the cabinet whenever it runs again.
        if (intent != null && !intent.hasExtra("ls_param_barcode")) {
            intent.putExtra("ls_param_barcode", "");
        }
        navigateItem(R.id.drawer_menu_list_bet);
    }

    public void openFillUpMoney() {
        // The flag is written before navigating so the cabinet screen can find it when it starts.
        LSAppHelper.getPreference().edit().putBoolean("open_fill_up_money", true).apply();
        navigateItem(R.id.drawer_menu_cabinet);
    }

    public void openCart() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Pops synchronously one entry at a time until the stack is empty, so the basket opens on
        // a clean stack; an empty stack skips the loop.
        while (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStackImmediate();
        }
        navigateItem(R.id.drawer_menu_basket);
    }

    public void openCartInEvent() {
        // Does nothing unless an EventFragment is attached under its tag.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(EventFragment.FRAGMENT_TAG);
        if (fragment instanceof EventFragment) {
            EventFragment eventFragment = (EventFragment) fragment;
            eventFragment.openCart();
        }
    }

    public void hideKeyboard() {
        // Uses the decor view's window token, so the keyboard is hidden whichever view has focus.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    public void updateAccountInformation() {
        // Forwards only if the current main fragment implements AccountInformation; this is also
        // the target of NEED_UPDATE_ACCOUNT_ACTION.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.mainContainer);
        if (fragment instanceof AccountInformation) {
            ((AccountInformation) fragment).updateAccountInformation();
        }
    }

    public void refreshLinePanel() {
        // Reloads the tablet panel's line list when the panel fragment is a LineBaseFragment.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_panel_container);
        if (fragment instanceof LineBaseFragment) {
            ((LineBaseFragment) fragment).refreshContent();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Each non-null fix is stored, and a broadcast tells listening screens that the location
        // changed.
        if (location != null) {
            LSAppHelper.setLocation(location.getLatitude(), location.getLongitude());
            sendBroadcast(new Intent("ru.talvinex.fragment.cscfragment.location.changed"));
        }
    }

    @Override
    public void onSelectBankingClick(BankingInfo aInfo) {
        // The chosen bank is passed to the add-money fragment found by its tag; without that
        // fragment the choice is dropped.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(AccountAddMoneyFragment.TAG);
        if (fragment != null && fragment instanceof AccountAddMoneyFragment) {
            AccountAddMoneyFragment addMoneyFragment = (AccountAddMoneyFragment) fragment;
            addMoneyFragment.setSelectedBankingInfo(aInfo);
        }
    }

    public Toolbar getPanelToolbar() {
        return mPanelToolbar;
    }

    public Toolbar getContentToolbar() {
        return mContentToolbar;
    }

    public TabLayout getTabLayout() {
        return mTabLayout;
    }

    @Subscribe(sticky = true)
    public void onEvent(@NonNull UpdateAppEvent event) {
        // The sticky event is removed first so it is not delivered again on the next register in
        // onResume.
        EventBus.getDefault().removeStickyEvent(event);
        // The check needs the storage permission; after one check returns true, later events are
        // ignored.
        if (!mIsVersionChecked) {
            new RxPermissions(this)
                    .request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .subscribe(new Action1<Boolean>() {
                        @Override
                        public void call(Boolean aBoolean) {
                            if (aBoolean) {
                                mIsVersionChecked = UpdateAppUtils.checkVersion(MainActivity.this, updater);
                            }
                        }
                    });
        }
    }

    private void initDrawerUserData() {
        // Runs the silent login from NEED_UPDATE_DRAWER; unlike the re-login path, a failure is
        // reported without any fallback action.
        if (LSAppHelper.canLogin() && !LSUser.getInstance().isLogged()) {
            LSApplication.getInstance()
                    .getAccountComponent()
                    .getAccountService()
                    .login(LSAppHelper.getLogin(), LSAppHelper.getPassword())
                    .subscribe(new Action1<Pair<LSUserInfo, LSRefreshInfo>>() {
                                   @Override
                                   public void call(final Pair<LSUserInfo, LSRefreshInfo> pair) {
                                       LSAppHelper.onSuccessLogin(pair.getFirst(), pair.getSecond());
                                       // onSuccessLogin is checked again through LSUser before the
                                       // account data is requested and the header filled in once
                                       // it arrives.
                                       if (LSUser.getInstance().isLogged()) {
                                           if (LSApplication.getInstance().isTablet()) {
                                               MenuItem menuItemBet = mNavigationView.getMenu().findItem(R.id.drawer_menu_list_bet);
                                               menuItemBet.setVisible(true);
                                           }
                                           LSAppHelper.requestAccount(new LSSuccessRequestCallback() {
                                               @Override
                                               public void onComplete() {
                                                   LSAccount account = LSUser.getInstance().isLogged() ? LSUser.getInstance().getBookmakerAccount() : null;
                                                   if (account != null) {
                                                       TextView textView = (TextView) mHeaderNavigationView.findViewById(R.id.header_account_email);
                                                       textView.setText(LSAppHelper.getLogin());
                                                       textView = (TextView) mHeaderNavigationView.findViewById(R.id.header_account_id);
                                                       textView.setText(getString(R.string.user_number, account.getAccountNumber()));
                                                       textView = (TextView) mHeaderNavigationView.findViewById(R.id.header_account_balance);
                                                       textView.setText(getString(R.string.user_balance, account.getLocalizedBalance()));
                                                   }
                                               }
                                           });
                                           LSAppHelper.requestLottery(null);
                                           LSAppHelper.updatePushToken(MainActivity.this, true, null);
                                       }
                                   }
                               }, new Action1<Throwable>() {
                                   @Override
                                   public void call(Throwable throwable) {
                                       LoginErrorHelper.handleError(throwable, MainActivity.this, null);
                                   }
                               }
                    );
        }
    }

    /**
     * Syncs the header and the bets menu item with the login state: logged in shows the login
     * name, account number and localized balance, logged out clears the texts and hides the item.
     */
    private void updateDrawerUserData() {
        TextView textView = (TextView) mHeaderNavigationView.findViewById(R.id.header_account_email);
        TextView textViewId = (TextView) mHeaderNavigationView.findViewById(R.id.header_account_id);
        TextView textViewBalance = (TextView) mHeaderNavigationView.findViewById(R.id.header_account_balance);
        if (LSUser.getInstance().isLogged()) {
            MenuItem menuItemBet = mNavigationView.getMenu().findItem(R.id.drawer_menu_list_bet);
            menuItemBet.setVisible(true);
            LSAccount account = LSUser.getInstance().isLogged() ? LSUser.getInstance().getBookmakerAccount() : null;
            if (account != null) {
                textView.setText(LSAppHelper.getLogin());
                textViewId.setText(getString(R.string.user_number, account.getAccountNumber()));
                textViewBalance.setText(getString(R.string.user_balance, account.getLocalizedBalance()));
            }
        } else {
            textView.setText("");
            textViewId.setText("");
            textViewBalance.setText("");
            MenuItem menuItemBet = mNavigationView.getMenu().findItem(R.id.drawer_menu_list_bet);
            menuItemBet.setVisible(false);
        }
    }

    private void navigateItem(int aId) {
        FragmentManager mFragmentManager = getSupportFragmentManager();
        if (mIsTablet) {
            // Tablet tabs are cleared first and the expand button is hidden, since the section
            // about to open sets them up again.
            mTabLayout.removeAllTabs();
        }
        if (mExpandView != null) {
            mExpandView.setVisibility(View.GONE);
        }
        Fragment fragment = null;
        // Items that leave fragment null (tablet basket, login, logout, call, registration) open a
        // dialog or an activity and keep the current content.
        switch (aId) {
            case R.id.drawer_menu_line:
                mBackStackName = "ls_line_back_stack";
                // Opening the line section starts the line service once per activity instance.
                if (!mIsLineServiceStarted) {
                    startService(new Intent(this, LSLineService.class));
                    mIsLineServiceStarted = true;
                }
                fragment = mIsTablet ? TabletContainerLineFragment.newInstance() : LineCategoriesFragment.newInstance();
                break;
            case R.id.drawer_menu_live:
                mBackStackName = "ls_live_back_stack";
                fragment = mIsTablet ? TabletContainerLiveFragment.newInstance() : LiveTabsFragment.newInstance();
                break;
            case R.id.drawer_menu_favorites:
                mBackStackName = "ls_favorites_back_stack";
                fragment = mIsTablet ? TabletFavoriteTabFragment.newInstance() : FavoriteFragment.newInstance();
                break;
            case R.id.drawer_menu_basket:
                if (mIsTablet) {
                    TabletBasketTabDialogFragment.showInstance(this, getSupportFragmentManager());
                } else {
                    fragment = CouponTabsFragment.newInstance(LSEventType.Live, false);
                }
                break;
            case R.id.drawer_menu_cabinet:
                mBackStackName = "ls_back_stack_account";
                fragment = mIsTablet ? TabletContainerAccountFragment.newInstance() : AccountFragment.newInstance();
                break;
            case R.id.drawer_menu_list_bet:
                // The bets list reuses the line back-stack name, so popping its last entry through
                // the toolbar also restores the drawer indicator.
                mBackStackName = "ls_line_back_stack";
                if (mIsTablet) {
                    fragment = TabletAccountTabFragment.newInstance();
                } else {
                    fragment = new AccountTabsFragment();
                    fragment.setHasOptionsMenu(true);
                }
                break;
            case R.id.drawer_menu_login:
                if (mIsTablet) {
                    TabletLoginDialog.showInstance(getSupportFragmentManager());
                } else {
                    Intent intent = new Intent(this, LoginActivity.class);
                    intent.putExtra("arg_auto_login", true);
                    startActivityForResult(intent, REQ_CODE_LOGIN);
                }
                break;
            case R.id.drawer_menu_logout:
                // Logging out asks for confirmation first; on yes, the push token is unregistered
                // before the session is cleared, then the drawer, the options menu and EventBus
                // subscribers are refreshed.
                new LSDialog.Builder(this)
                        .title(R.string.account_logout_title)
                        .message(R.string.account_logout_text)
                        .buttons(new int[]{R.string.yes, R.string.no})
                        .positiveHandler(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(@NonNull DialogInterface dialog, int which) {
                                FlurryAgent.logEvent("LOGOUT");
                                LSAppHelper.updatePushToken(MainActivity.this, false, null);
                                LSAppHelper.logout();
                                updateDrawerUserData();
                                invalidateOptionsMenu();
                                EventBus.getDefault().post(new UpdateAccountEvent());
                            }
                        }).show();

                break;
            case R.id.drawer_menu_call:
                // ACTION_DIAL only prefills the dialer, so no permission is needed; nothing
                // happens when no support phone is configured.
                String phone = LSApplication.getInstance().getConfiguration().getSupportPhone();
                if (!TextUtils.isEmpty(phone)) {
                    Intent intentCall = new Intent(Intent.ACTION_DIAL);
                    intentCall.setData(Uri.parse("tel:" + phone));
                    startActivity(intentCall);
                }
                break;
            case R.id.drawer_menu_reg:
                startActivity(new Intent(this, RegistrationActivity.class));
                break;
        }
        // The tag "mainFragment" is reused for every section; commitAllowingStateLoss lets the
        // swap run from the delayed drawer handler or async callbacks even after state has been
        // saved.
        if (fragment != null) {
            mFragmentManager
                    .beginTransaction()
                    .replace(R.id.mainContainer, fragment, "mainFragment")
                    .commitAllowingStateLoss();
        }
    }

    private void showProgressDialog() {
        // Always creates a new dialog; hideProgressDialog is the counterpart that dismisses it.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.show();
    }

    private void hideProgressDialog() {
        // Safe to call with no dialog; the field is cleared either way.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        mProgressDialog = null;
    }

    // Opens the screen requested by the launching intent (barcode, event link or browsable link)
    private void completeExternalEvent() {
        // Any dialog from an earlier run is closed first, since this runs from onCreate and again
        // from the drawer-init broadcast.
        hideProgressDialog();
        final Intent intent = getIntent();
        if (intent != null) {
            // A barcode extra takes priority over a custom URI or a browsable link.
            if (intent.hasExtra("ls_param_barcode")) {
                navigateItem(R.id.drawer_menu_cabinet);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && intent.hasExtra("customAppUri")) {
                // If the calendar helper is not initialized, the line is loaded first behind a
                // progress dialog; its callbacks post their UI work with runOnUiThread.
                if (!LSCalendarHelper.getInstance().isInitialized()) {
                    if (!mIsLineServiceStarted) {
                        startService(new Intent(this, LSLineService.class));
                        mIsLineServiceStarted = true;
                    }
                    showProgressDialog();
                    LSAppHelper.requestLine(new LineCallback() {
                        @Override
                        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                        public void onComplete(final Line aLine) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    hideProgressDialog();
                                    navigateItem(R.id.drawer_menu_line);
                                    String customUri = intent.getStringExtra("customAppUri");
                                    if (LSApplication.getInstance().isTablet()) {
                                        TabletEventActivity.startEventActivity(MainActivity.this,
                                                Event.fakeEvent(customUri.substring(customUri.lastIndexOf("/") + 1)), LSEventType.Line);
                                        // The extra is removed only on tablets, once the event
                                        // screen has been started.
                                        intent.removeExtra("customAppUri");
                                    }
                                }
                            });
                        }

                        @Override
                        public void onError(String aMsg) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    hideProgressDialog();
                                }
                            });
                        }
                    });
                } else {
                    navigateItem(R.id.drawer_menu_line);
                    String customUri = intent.getStringExtra("customAppUri");
                    if (LSApplication.getInstance().isTablet()) {
                        TabletEventActivity.startEventActivity(MainActivity.this,
                                Event.fakeEvent(customUri.substring(customUri.lastIndexOf("/") + 1)), LSEventType.Line);
                        intent.removeExtra("customAppUri");
                    }
                }
            } else if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.hasCategory(Intent.CATEGORY_BROWSABLE)) {
                handleBrowsableAction(intent);
            }
        }
    }

    /**
     * The URI host picks the destination; a null host returns early, and hosts not listed below
     * are ignored.
     */
    private void handleBrowsableAction(@NonNull Intent intent) {
        final Uri data = intent.getData();
        if (data.getHost() == null) {
            return;
        }
        switch (data.getHost()) {
            case "authorization":
                navigateItem(R.id.drawer_menu_reg);
                break;
            case "ordering":
                // This flag is left for the cabinet screen before it is opened.
                LSAppHelper.getPreference().edit().putBoolean("open_fill_extract_bets", true).apply();
                navigateItem(R.id.drawer_menu_cabinet);
                break;
            case "live":
                navigateItem(R.id.drawer_menu_live);
                break;
            case "cart":
                navigateItem(R.id.drawer_menu_basket);
                break;
            case "talvinex.ru":
                // An email-confirmation link: the token is the path with "/android_confirm/"
                // removed, so "/android_confirm/abc" gives "abc", and the confirmation URL and
                // headers built from it open in the in-app web view.
                if (data.toString().contains("android_confirm")) {
                    String title = getString(R.string.ru_com_reg_email);
                    String token = data.getPath().replace("/android_confirm/", "");
                    RuComAccountUrlsFactoryImpl urlsFactory = new RuComAccountUrlsFactoryImpl(LSApplication.getInstance().getConfiguration(),
                            LSUser.getInstance());
                    RuComData ruComData = urlsFactory.createEmailConfirm(token);
                    startActivity(WebViewActivity.getIntent(this, ruComData.getUrl(), null, title, true,
                            ruComData.getHeaders()));
                }
                break;
        }
    }

    /**
     * requestEach emits one Permission per name; a storage grant runs the version check, a
     * location grant reads the location only when the client is already connected (otherwise
     * onConnected does it), and a GET_ACCOUNTS grant or any denial does nothing here.
     */
    private void requestPermissionsIfNeed() {
        new RxPermissions(this)
                .requestEach(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.GET_ACCOUNTS,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION)
                .subscribe(new Action1<Permission>() {
                    @Override
                    public void call(Permission permission) {
                        if (permission.granted) {
                            switch (permission.name) {
                                case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                                    mIsVersionChecked = UpdateAppUtils.checkVersion(MainActivity.this, updater);
                                    break;
                                case Manifest.permission.ACCESS_FINE_LOCATION:
                                case Manifest.permission.ACCESS_COARSE_LOCATION:
                                    if (mIsConnected) {
                                        Location mLastLocation =
                                                LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                                        if (mLastLocation != null) {
                                            LSAppHelper.setLocation(mLastLocation.getLatitude(), mLastLocation.getLongitude());
                                        }
                                        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, MainActivity.this);
                                    }
                                    break;
                            }
                        }
                    }
                });
    }
}
