/*
 * Shows one cart tab as a list of cart outcomes with a footer chosen by the ARG_NAME argument, and
 * lets the user edit, delete or clear them and log in before opening ARG_VAL_ODINAR. The cart for
 * mEventType comes from LSCartManagerHelper and feeds BasketAdapter. Broadcasts, and on the Vfl
 * tab a 5-second poll, send MSG_UPDATE_OUTCOME to mHandler, which reloads the items while keeping
 * the scroll position and then refreshes the footer. Edit mode runs from beginEdit through
 * deleteItems to applyChanges, driven by menu items or tablet broadcast commands, and each change
 * is reported to the optional mParentHandler. Receivers and filters are set in onResume and undone
 * in onPause.
 */
package ru.talvinex.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ListView;

import com.devpocket.dpanda.handler.DPStaticHandler;
import com.devpocket.dpanda.handler.DPStaticHandlerFactory;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import ru.talvinex.LSAppHelper;
import ru.talvinex.LSApplication;
import ru.talvinex.R;
import ru.talvinex.adapter.BasketAdapter;
import ru.talvinex.api.model.user.LSRefreshInfo;
import ru.talvinex.api.model.user.LSUser;
import ru.talvinex.api.model.user.LSUserAccount;
import ru.talvinex.api.model.user.LSUserInfo;
import ru.talvinex.helper.LSCartManagerHelper;
import ru.talvinex.helper.LSEventType;
import ru.talvinex.helper.LoginErrorHelper;
import ru.talvinex.network.account.AccountService;
import ru.talvinex.tablet.dialog.TabletBasketDialogFragment;
import ru.talvinex.tablet.dialog.TabletBasketTabDialogFragment;
import ru.talvinex.tablet.dialog.TabletLoginDialog;
import ru.talvinex.ui.LoginActivity;
import ru.talvinex.ui.common.view.LSExpressFooterView;
import ru.talvinex.ui.common.view.LSFooterView;
import ru.talvinex.ui.common.view.LSOdinarFooterView;
import ru.talvinex.ui.common.view.LSSystemFooterView;
import ru.talvinex.utils.MenuTintUtils;

import rx.functions.Action1;

public class BasketFragment extends ListFragment {

    /**
     * Argument keys: ARG_NAME holds one of the three ARG_VAL_ODINAR, ARG_VAL_EXPRESS or
     * ARG_VAL_SYSTEM values, and ARG_VAL_BASKET_TYPE holds an LSEventType ordinal.
     */
    public static final String ARG_NAME = "arg_basket_name";
    public static final String ARG_VAL_ODINAR = "arg_basket_odinar";
    public static final String ARG_VAL_EXPRESS = "arg_basket_express";
    public static final String ARG_VAL_SYSTEM = "arg_basket_system";
    public static final String ARG_VAL_BASKET_TYPE = "arg_basket_type";
    /**
     * Message codes handled by mStaticHandler; onActivityResult also sends MSG_LOGIN to the parent
     * handler.
     */
    public static final int MSG_LOGIN_AND_OPEN_ODINAR = 256;
    private static final int MSG_UPDATE_FOOTER = 152;
    public static final int MSG_UPDATE_PROFILE = 151;
    public static final int MSG_UPDATE_OUTCOME = 153;
    /**
     * Bundle key for the string that is passed on to OdinarFragment or TabletBasketDialogFragment
     * when the odinar screen opens.
     */
    public static final String PARAM_LOGIN_AND_OPEN_ODINAR = "MSG_LOGIN_AND_OPEN_ODINAR_NID";
    /**
     * LoginActivity request codes; onActivityResult uses them to choose between opening the odinar
     * screen and refreshing the footer.
     */
    public static final int REQ_CODE_LOGIN_AND_OPEN_ODINAR  = 1;
    public static final int REQ_CODE_LOGIN_AND_POST_ODINAR  = 2;
    public static final int MSG_LOGIN = 257;

    private BasketAdapter mAdapter;
    private LSFooterView mFooterView;
    /**
     * Set by the global layout listener as a soft-keyboard estimate, and saved into the footer
     * before each reload.
     */
    private boolean mIsShown;
    /**
     * Chosen in onViewCreated; picks the cart used by every other method.
     */
    private LSEventType mEventType;
    /**
     * Created in onViewCreated around mStaticHandler; it carries this fragment's messages and the
     * Vfl poll runnable.
     */
    private Handler mHandler;
    /**
     * Handler of the containing screen; while it is null, edit-mode and login notifications are
     * skipped.
     */
    private Handler mParentHandler;
    /**
     * Bundle from the last MSG_LOGIN_AND_OPEN_ODINAR, read later by the login callback or by
     * onResume.
     */
    private Bundle mData;
    private ProgressDialog mProgress;
    /**
     * Set after a successful login result for REQ_CODE_LOGIN_AND_OPEN_ODINAR, then consumed once
     * in onResume.
     */
    private boolean mIsOpenOdinar = false;

    /**
     * Only ARG_NAME is set here, so ARG_VAL_BASKET_TYPE is absent and getInt falls back to 0,
     * which fromOrdinal then maps.
     */
    public static BasketFragment newInstance(String name) {
        final Bundle args = new Bundle();
        args.putString(ARG_NAME, name);

        final BasketFragment fragment = new BasketFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // mHandler is created here, so onResume, the receiver and the footer depend on the view
        // having been created first.
        mHandler = DPStaticHandlerFactory.create(mStaticHandler);
        setListShown(true);
        getListView().setDivider(null);
        setEmptyText(getString(R.string.basket_empty));

        // With no arguments the type is Live; with arguments but no type key, ordinal 0 is used.
        mEventType = (getArguments() != null) ? LSEventType.fromOrdinal(getArguments().getInt(
                ARG_VAL_BASKET_TYPE, 0)) : LSEventType.Live;

        // The footer and adapter exist only if the cart had content when the view was built; with
        // an empty cart both stay null, and the later null checks on them gate most actions.
        if (!LSCartManagerHelper.getCart(mEventType).isCartEmpty()) {
            if (getArguments() != null) {
                if (ARG_VAL_ODINAR.equals(getArguments().getString(ARG_NAME))) {
                    mFooterView = new LSOdinarFooterView(getActivity(), mEventType);
                } else if (ARG_VAL_EXPRESS.equals(getArguments().getString(ARG_NAME))) {
                    mFooterView = new LSExpressFooterView(getActivity(), mEventType);
                } else if (ARG_VAL_SYSTEM.equals(getArguments().getString(ARG_NAME))) {
                    mFooterView = new LSSystemFooterView(getActivity(), mEventType);
                }

                // Before API 19, ListView requires addFooterView to be called before setAdapter,
                // which is why the footer is attached first.
                mFooterView.setFragmentHandler(mHandler);
                getListView().addFooterView(mFooterView);

                // The flag given to the adapter is true only for the ARG_VAL_ODINAR tab.
                mAdapter = new BasketAdapter(getActivity(), getFragmentManager(),
                        ARG_VAL_ODINAR.equals(getArguments().getString(ARG_NAME)),
                        LSCartManagerHelper.getCart(mEventType).getCartContent(), mHandler, mEventType);
                setListAdapter(mAdapter);
            }
        } else {
            mAdapter = null;
            setListAdapter(null);
        }

        final View activityRootView = getView();

        if (activityRootView != null) {

            activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // A large height difference means the soft keyboard is shown
                    int heightDiff = activityRootView.getRootView()
                            .getHeight() - activityRootView.getHeight();
                    // Example: a root height of 1920 and a view height of 1200 give a difference
                    // of 720, so mIsShown becomes true; a difference of exactly 100 gives false.
                    mIsShown = heightDiff > 100;
                }
            });

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cart filter is pushed to LSAppHelper only while this tab is resumed; onPause resets
        // it.
        final String filter = LSCartManagerHelper.getCart(mEventType).getFilter();

        if (!TextUtils.isEmpty(filter)) {
            LSAppHelper.setLineFilter(filter);
        }

        // Platform broadcasts from the line services, plus the tablet dialog's UPDATE_CONTENT;
        // each one received triggers MSG_UPDATE_OUTCOME.
        IntentFilter iLSLiveUpdater = new IntentFilter("ru.talvinex.lsliveservice.line.updated");
        iLSLiveUpdater.addAction("ru.talvinex.lsliveservice.line.updated.failed");
        iLSLiveUpdater.addAction("ru.talvinex.lslineservice.line.updated");
        iLSLiveUpdater.addAction("ru.talvinex.lslineservice.line.updated.failed");
        iLSLiveUpdater.addAction("ru.talvinex.tablet.dialog.TabletBaseDialogFragment.UPDATE_CONTENT");
        getActivity().registerReceiver(mReceiver, iLSLiveUpdater);

        final String vflFilter = LSCartManagerHelper.getCart(LSEventType.Vfl).getFilter();

        if (!TextUtils.isEmpty(vflFilter)) {
            // The first character of the Vfl filter is dropped: a filter of length n is passed on
            // as its last n-1 characters. The emptiness check keeps substring(1) from throwing,
            // and a one-character filter passes on an empty string.
            LSAppHelper.setVflLineFilter(vflFilter.substring(1));
        }

        IntentFilter iLSVflLiveUpdater = new IntentFilter("ru.talvinex.lsvflservice.line.updated");
        iLSVflLiveUpdater.addAction("ru.talvinex.lsvflservice.line.updated.failed");
        // Vfl updates arrive through LocalBroadcastManager, so the same receiver is registered
        // twice, once per mechanism; onPause undoes both.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver, iLSVflLiveUpdater);

        if (mEventType == LSEventType.Vfl) {
            // The Vfl tab also polls: mUpdateNotifier first runs after 5000 ms and then
            // reschedules itself.
            mHandler.postDelayed(mUpdateNotifier, 5000);
        }

        if (mIsOpenOdinar && mData != null) {
            // The flag is cleared before the odinar screen opens, so a later resume does not open
            // it again.
            mIsOpenOdinar = false;

            if (LSApplication.getInstance().isTablet()) {
                TabletBasketDialogFragment.showInstance(getChildFragmentManager(), ARG_VAL_ODINAR, mEventType,
                    mData.getString(PARAM_LOGIN_AND_OPEN_ODINAR));
            } else {
                // On phones the transaction is posted to the decor view so it runs after the
                // current pass, and commitAllowingStateLoss does not throw if the activity state
                // has already been saved.
                getActivity().getWindow().getDecorView().post(new Runnable() {
                    @Override
                    public void run() {
                        getActivity().getSupportFragmentManager()
                                .beginTransaction()
                                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                                .replace(R.id.mainContainer, OdinarFragment.newFragment(mData.getString(PARAM_LOGIN_AND_OPEN_ODINAR), mEventType))
                                .addToBackStack(null)
                                .commitAllowingStateLoss();
                    }
                });
            }
        }

        if (LSApplication.getInstance().isRuComApp()) {
            final LSUserAccount userInfo = LSUser.getInstance().getUserAccount();

            // On the RuCom app the footer controls are enabled only for a filled account; a null
            // account or footer leaves them as they were.
            if (userInfo != null && mFooterView != null) {
                mFooterView.setControlEnabled(userInfo.isFilled());
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mFooterView != null) {
            mFooterView.onPause();
        }

        // onPause follows onResume, so the filters and both receiver registrations made there are
        // undone here, and the Vfl poll is stopped.
        LSAppHelper.resetLineFilter();
        LSAppHelper.resetVflLineFilter();
        getActivity().unregisterReceiver(mReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);

        if (mEventType == LSEventType.Vfl) {
            mHandler.removeCallbacks(mUpdateNotifier);
        }

        // Leaving the tab ends edit mode and commits the cart, and the progress dialog is
        // cancelled so it does not outlive the screen.
        applyChanges();
        hideProgress();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK is acted on; the parent receives MSG_LOGIN and 259 before the request
        // code picks the follow-up.
        if (resultCode == Activity.RESULT_OK) {
            if (mParentHandler != null) {
                mParentHandler.sendEmptyMessage(MSG_LOGIN);
                mParentHandler.sendEmptyMessage(259);
            }

            if (requestCode == REQ_CODE_LOGIN_AND_OPEN_ODINAR) {
                // On the RuCom app the flag stays false, so no odinar screen opens after login.
                mIsOpenOdinar = !LSApplication.getInstance().isRuComApp();
            } else if (requestCode == REQ_CODE_LOGIN_AND_POST_ODINAR) {
                // MSG_UPDATE_FOOTER does nothing in the switch itself but reaches the footer
                // refresh at the end of handleMessage.
                mHandler.sendEmptyMessage(MSG_UPDATE_FOOTER);
            }
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Items are toggled only when the cart has content and an adapter exists: edit is shown
        // outside edit mode, and delete and clear are shown inside it. A null edit item means the
        // basket menu is not inflated.
        if (!LSCartManagerHelper.getCart(mEventType).isCartEmpty() && mAdapter != null) {
            final MenuItem itemEdit = menu.findItem(R.id.menu_basket_edit);

            if (itemEdit != null) {
                menu.findItem(R.id.menu_basket_edit).setVisible(!mAdapter.isEditMode());
                menu.findItem(R.id.menu_basket_delete).setVisible(mAdapter.isEditMode());
                menu.findItem(R.id.menu_basket_clear).setVisible(mAdapter.isEditMode());
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {

            case R.id.menu_basket_edit:
                beginEdit();
                break;

            case R.id.menu_basket_delete:

                deleteItems();
                break;

            case R.id.menu_basket_clear:
                // Clearing empties the cart, reloads the adapter, and then applyChanges leaves
                // edit mode.
                LSCartManagerHelper.getCart(mEventType).removeAll();
                mAdapter.setItems(LSCartManagerHelper.getCart(mEventType).getCartContent());
                applyChanges();
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Tells the parent first, switches the adapter, replaces the action bar title with a tinted OK
     * icon whose click calls applyChanges, and invalidates the menu so onPrepareOptionsMenu swaps
     * the items; the footer is told last.
     */
    private void beginEdit() {
        if (mAdapter != null) {
            sendEditModeMessage(true);
            mAdapter.setEditMode(true);
            mAdapter.notifyDataSetChanged();
            final ActionBar actionBar = ((AppCompatActivity) getActivity()).
                    getSupportActionBar();

            if (actionBar != null) {
                final int color = ContextCompat.getColor(getContext(), R.color.color_primaryText);
                final Drawable drawable = MenuTintUtils.tintDrawable(getContext().getResources().
                        getDrawable(R.drawable.ab_icon_ok), color);
                actionBar.setDisplayShowCustomEnabled(true);
                final ImageView imageView = new ImageView(getActivity());
                imageView.setImageDrawable(drawable);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mAdapter != null) {
                            applyChanges();
                        }
                    }
                });

                actionBar.setCustomView(imageView);
                actionBar.setDisplayShowTitleEnabled(false);
            }

            getActivity().invalidateOptionsMenu();
            mFooterView.setEditMode(mAdapter.isEditMode());
        }
    }

    /**
     * Removes the outcomes marked in the adapter from the cart and clears the marks so they are
     * not removed twice; edit mode ends on its own once the list becomes empty.
     */
    private void deleteItems() {
        if (mAdapter != null) {
            LSCartManagerHelper.getCart(mEventType).removeFromCart(
                    mAdapter.getRemovingOutcome());
            mAdapter.clearRemovingOutcome();
            mAdapter.setItems(LSCartManagerHelper.getCart(mEventType).
                    getCartContent());

            if (mAdapter.isEmpty()) {
                applyChanges();
            }
        }
    }

    /**
     * Does nothing unless the adapter is in edit mode, so onPause, the clear action and the OK
     * icon can all call it. It reverses beginEdit, forces a cart update, refreshes the footer and
     * sends edit=false to the parent last.
     */
    public void applyChanges() {
        if (mAdapter != null && mAdapter.isEditMode()) {
            mAdapter.setEditMode(false);
            mAdapter.notifyDataSetChanged();
            final ActionBar actionBar = ((AppCompatActivity) getActivity()).
                    getSupportActionBar();

            if (actionBar != null) {
                actionBar.setDisplayShowCustomEnabled(false);
                actionBar.setDisplayShowTitleEnabled(true);
            }

            getActivity().invalidateOptionsMenu();
            LSCartManagerHelper.getCart(mEventType).forceUpdate(getActivity(), true);
            mFooterView.setEditMode(mAdapter.isEditMode());
            mFooterView.notifyUpdateFooter();
            sendEditModeMessage(false);
        }
    }

    public void setParentHandler(final Handler handler) {
        mParentHandler = handler;
    }

    /**
     * Cancels only a dialog that is showing; onPause and every login callback call it.
     */
    private void hideProgress() {
        if (mProgress != null && mProgress.isShowing()) {
            mProgress.cancel();
        }
    }

    /**
     * Cases that break fall through to the footer refresh at the bottom, while the login cases and
     * unknown codes return without it.
     */
    private final DPStaticHandler mStaticHandler = new DPStaticHandler() {
        @Override
        public void handleMessage(final Message msg) {

            switch (msg.what) {

                // Only refreshes the footer below
                case MSG_UPDATE_FOOTER:
                    break;

                case MSG_UPDATE_OUTCOME:
                    // Broadcasts and the poll can arrive after the fragment is detached, so the
                    // reload needs isAdded.
                    if (isAdded()) {
                        LSCartManagerHelper.forceUpdate(getActivity());

                        if (mAdapter != null) {
                            // Keyboard state is saved before the item swap and restored after it.
                            mFooterView.saveKeyboardState(mIsShown);
                            // Keep the scroll position while the items are replaced
                            final ListView listView = getListView();
                            // Example: with item 7 first visible and its top at -35, after the
                            // reload item 7 is placed again 35 px above the list top; an empty
                            // list gives a top of 0.
                            final int index = listView.getFirstVisiblePosition();
                            final View v = listView.getChildAt(0);
                            final int top = (v != null) ? v.getTop() : 0;
                            mAdapter.setItems(LSCartManagerHelper.getCart(mEventType).getCartContent());
                            mAdapter.notifyDataSetChanged();
                            listView.setSelectionFromTop(index, top);
                            mFooterView.restoreKeyboardState();
                        }
                    }

                    break;

                // Stores the bundle. If not logged in but stored credentials allow login, it logs
                // in silently and then opens the odinar screen. Otherwise it shows the login UI;
                // on phones the result comes back to onActivityResult with
                // REQ_CODE_LOGIN_AND_OPEN_ODINAR.
                case MSG_LOGIN_AND_OPEN_ODINAR: {
                    mData = msg.getData();

                    if (!LSUser.getInstance().isLogged() && LSAppHelper.canLogin()) {
                        mProgress = new ProgressDialog(getActivity());
                        mProgress.setMessage(getString(R.string.account_auth));
                        mProgress.setIndeterminate(true);
                        mProgress.setCanceledOnTouchOutside(false);
                        mProgress.setCancelable(true);
                        mProgress.show();
                        final AccountService service = LSApplication.getInstance().
                                getAccountComponent().getAccountService();
                        service.login(LSAppHelper.getLogin(), LSAppHelper.getPassword()).
                                subscribe(new Action1<Pair<LSUserInfo, LSRefreshInfo>>() {
                                    @Override
                                    public void call(final Pair<LSUserInfo, LSRefreshInfo> userInfoLSRefreshInfoPair) {
                                        LSAppHelper.onSuccessLogin(userInfoLSRefreshInfoPair.getFirst(),
                                                userInfoLSRefreshInfoPair.getSecond());
                                        hideProgress();

                                        // The callback may run after the fragment is detached,
                                        // hence isAdded; on the RuCom app nothing is opened.
                                        if (!LSApplication.getInstance().isRuComApp() && isAdded()) {
                                            if (LSApplication.getInstance().isTablet()) {
                                                TabletBasketDialogFragment.showInstance(getChildFragmentManager(), ARG_VAL_ODINAR, mEventType,
                                                        mData.getString(PARAM_LOGIN_AND_OPEN_ODINAR));
                                            } else {
                                                getActivity().getWindow().getDecorView().post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // Checked again because the posted runnable runs
                                                        // later, when the fragment may be gone.
                                                        if (!isAdded()) {
                                                            return;
                                                        }

                                                        getActivity().getSupportFragmentManager()
                                                                .beginTransaction()
                                                                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                                                                .replace(R.id.mainContainer, OdinarFragment.newFragment(mData.getString(PARAM_LOGIN_AND_OPEN_ODINAR), mEventType))
                                                                .addToBackStack(null)
                                                                .commitAllowingStateLoss();
                                                    }
                                                });
                                            }
                                        }
                                    }
                                }, new Action1<Throwable>() {
                                    @Override
                                    public void call(final Throwable throwable) {
                                        // The dialog is hidden before the isAdded check, so it is
                                        // not left open after a detach.
                                        hideProgress();
                                        if (!isAdded()) {
                                            return;
                                        }
                                        LoginErrorHelper.handleError(throwable, getActivity(), null);
                                    }
                                });
                    } else {
                        if (LSApplication.getInstance().isTablet()) {
                            TabletLoginDialog.showInstance(getChildFragmentManager());
                        } else {
                            startActivityForResult(new Intent(getActivity(), LoginActivity.class), REQ_CODE_LOGIN_AND_OPEN_ODINAR);
                        }
                    }

                    return;
                }

                case MSG_LOGIN:
                    // Same silent login as above. On success it refreshes lottery, push token and
                    // account data and sends 259 to the parent; on failure the error helper gets a
                    // callback that opens LoginActivity with REQ_CODE_LOGIN_AND_POST_ODINAR.
                    if (!LSUser.getInstance().isLogged() && LSAppHelper.canLogin()) {
                        mProgress = new ProgressDialog(getActivity());
                        mProgress.setMessage(getString(R.string.account_auth));
                        mProgress.setIndeterminate(true);
                        mProgress.setCanceledOnTouchOutside(false);
                        mProgress.setCancelable(true);
                        mProgress.show();
                        final AccountService service = LSApplication.getInstance().
                                getAccountComponent().getAccountService();
                        service.login(LSAppHelper.getLogin(), LSAppHelper.getPassword()).
                                subscribe(new Action1<Pair<LSUserInfo, LSRefreshInfo>>() {
                                    @Override
                                    public void call(final Pair<LSUserInfo, LSRefreshInfo> userInfoLSRefreshInfoPair) {
                                        LSAppHelper.onSuccessLogin(userInfoLSRefreshInfoPair.getFirst(),
                                                userInfoLSRefreshInfoPair.getSecond());
                                        LSAppHelper.requestLottery(null);
                                        LSAppHelper.updatePushToken(getActivity(), true, null);
                                        LSAppHelper.requestAccount(null);

                                        if (mParentHandler != null) {
                                            mParentHandler.sendEmptyMessage(259);
                                        }

                                        hideProgress();
                                    }
                                }, new Action1<Throwable>() {
                                    @Override
                                    public void call(final Throwable throwable) {
                                        hideProgress();
                                        if (!isAdded()) {
                                            return;
                                        }
                                        LoginErrorHelper.handleError(throwable, getActivity(), new Function0<Unit>() {
                                            @Override
                                            public Unit invoke() {
                                                startActivityForResult(new Intent(getActivity(),
                                                        LoginActivity.class), REQ_CODE_LOGIN_AND_POST_ODINAR);
                                                return null;
                                            }
                                        });
                                    }
                                });
                    } else {
                        if (LSApplication.getInstance().isTablet()) {
                            TabletLoginDialog.showInstance(getChildFragmentManager());
                        } else {
                            startActivityForResult(new Intent(getActivity(), LoginActivity.class), REQ_CODE_LOGIN_AND_POST_ODINAR);
                        }
                    }

                    return;

                default:
                    return;
            }

            if (mFooterView != null) {
                mFooterView.notifyUpdateFooter();
            }
        }
    };

    /**
     * Sends BasketTabsFragment.MSG_EDIT_MODE with the boolean under ARG_EDIT_MODE; nothing is sent
     * without a parent handler.
     */
    private void sendEditModeMessage(final boolean isEdit) {
        if (mParentHandler != null) {
            final Message msg = mParentHandler.obtainMessage(BasketTabsFragment.MSG_EDIT_MODE);
            final Bundle data = new Bundle();
            data.putBoolean(BasketTabsFragment.ARG_EDIT_MODE, isEdit);
            msg.setData(data);
            mParentHandler.sendMessage(msg);
        }
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(@NonNull Context context, @NonNull Intent intent) {
            // Every broadcast, tablet commands included, first queues a reload of the items.
            mHandler.sendEmptyMessage(MSG_UPDATE_OUTCOME);

            if ("ru.talvinex.tablet.dialog.TabletBaseDialogFragment.UPDATE_CONTENT".equals(intent.getAction())) {
                // The EDIT_MODE extra is mapped to an EditCommand; an absent or unknown value is
                // ignored.
                final TabletBasketTabDialogFragment.EditCommand command = parseEditCommand(
                        intent.getStringExtra("ru.talvinex.tablet.dialog.TabletBaseDialogFragment.EDIT_MODE"));

                if (command != null) {

                    switch (command) {

                        case StartEdit:
                            beginEdit();
                            break;

                        case CompleteEdit:
                            applyChanges();
                            break;

                        case Delete:
                            deleteItems();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    };

    /**
     * Returns null for null input or for a string that matches no constant, since valueOf throws
     * IllegalArgumentException; names are case-sensitive, so "startedit" gives null.
     */
    private static TabletBasketTabDialogFragment.EditCommand parseEditCommand(final String value) {
        if (value == null) {
            return null;
        }

        try {
            return TabletBasketTabDialogFragment.EditCommand.valueOf(value);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Reschedules itself only while the fragment is visible, so the chain stops once it is hidden;
     * onResume starts it again.
     */
    private final Runnable mUpdateNotifier = new Runnable() {
        @Override
        public void run() {
            if (isVisible()) {
                mHandler.sendEmptyMessage(MSG_UPDATE_OUTCOME);
                mHandler.postDelayed(mUpdateNotifier, 5000);
            }
        }
    };
}
