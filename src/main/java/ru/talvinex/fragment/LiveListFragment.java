/*
 * Shows the live betting line as a list of categories, the topics of one category, every event, or
 * only the events that have video streams, with the mode taken from the fragment arguments. On
 * view creation it reads those arguments and sets up the action bar differently for phone and
 * tablet. While resumed, a broadcast receiver listens for line-update success and failure, and
 * each resume rebuilds or refreshes the list through updateLiveList, which reads the current live
 * line from LSAppHelper. Item clicks open a Topics instance of this fragment for a category, or an
 * event screen for an event. Results from the tablet search helper temporarily replace the
 * adapter, and an empty search restores the live list.
 */
package ru.talvinex.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.devpocket.dpanda.handler.DPStaticHandler;
import com.devpocket.dpanda.handler.DPStaticHandlerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import ru.talvinex.LSAppHelper;
import ru.talvinex.LSApplication;
import ru.talvinex.R;
import ru.talvinex.adapter.LiveCategoryAdapter;
import ru.talvinex.adapter.LiveListAdapter;
import ru.talvinex.adapter.SearchAdapter;
import ru.talvinex.api.model.Ttl;
import ru.talvinex.api.model.line.Event;
import ru.talvinex.api.model.line.Topic;
import ru.talvinex.api.model.line.Type;
import ru.talvinex.helper.LSCartManagerHelper;
import ru.talvinex.helper.LSEventType;
import ru.talvinex.helper.LSFavoritesHelper;
import ru.talvinex.srstatistic.LSEmblemCache;
import ru.talvinex.tablet.TabletEventActivity;
import ru.talvinex.tablet.common.TabletSearchImpl;
import ru.talvinex.tablet.dialog.TabletBasketTabDialogFragment;
import ru.talvinex.ui.MainActivity;
import ru.talvinex.ui.common.view.LSGroupListFragment;
import ru.talvinex.ui.coupon.CouponTabsFragment;
import ru.talvinex.ui.event.EventFragment;
import ru.talvinex.utils.MenuTintUtils;
import ru.talvinex.utils.Pair;

/**
 * Also acts as its own list click listener and as the tablet search listener, so search results
 * and list navigation all pass through this one instance.
 */
public class LiveListFragment extends LSGroupListFragment
        implements AdapterView.OnItemClickListener, TabletSearchImpl.OnLSTabletSearchHelperListener {

    public static final String KEY_CATEGORY = "key_category";
    /**
     * Read in onViewCreated as the row to scroll to after the adapter is first set; when the key
     * is absent it falls back to 0, the top row.
     */
    public static final String KEY_POSITION = "key_position";
    public static final String KEY_TITLE = "key_title";
    public static final String KEY_NID = "key_nid";
    /**
     * Message code understood by mStaticHandler; mHandler, which wraps that handler, is also
     * passed to each LiveListAdapter built here.
     */
    public static final int MSG_UPDATE_FAVORITE_MENU = 16;

    /**
     * Decoded from the KEY_CATEGORY argument, and selects the adapter type, the header, the menu
     * and the refresh path.
     */
    private ListType mListType;
    /**
     * Null means the list has not been built yet, so updateLiveList creates an adapter; otherwise
     * it updates the existing one in place. onEmptySearch resets it to null to force a fresh build
     * after search results were shown.
     */
    private BaseAdapter mAdapter;
    private int mLastPosition = 0;
    /**
     * Created in onViewCreated, so any code that posts to it, updateLiveList included, must run
     * after the view exists; onResume satisfies this.
     */
    private Handler mHandler;
    /**
     * Set only for the List type, and later used to decide whether footer dividers need adjusting.
     */
    private View mFooterView;
    /**
     * Node id of the category whose topics a Topics list shows, looked up again on every refresh.
     */
    private String mNid;

    /**
     * Each mode has a fixed int so it can be stored in a Bundle and decoded later by formInt.
     */
    public enum ListType {
        Undef(-1),
        Categories(0),
        List(1),
        Topics(2),
        Videos(3);

        private final int value;

        ListType(int aValue) {
            value = aValue;
        }

        public int getValue() {
            return value;
        }
        /**
         * Linear search over the constants; any value without a match becomes Undef, for example 2
         * gives Topics and 7 gives Undef.
         */
        public static ListType formInt(final int aValue) {
            for (ListType type : values()) {
                if (type.getValue() == aValue) return type;
            }
            return Undef;
        }
    }

    /**
     * Builds a list with no title or node id, which suits the modes that read the whole live line
     * rather than one category.
     */
    public static LiveListFragment newInstance(final ListType aType) {
        LiveListFragment fragment = new LiveListFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_CATEGORY, aType.getValue());
        fragment.setArguments(args);
        fragment.setHasOptionsMenu(true);
        return fragment;
    }

    /**
     * Stores the item's title for the action bar and its node id, which a Topics list needs to
     * find its category in the line.
     */
    public static LiveListFragment newInstance(final ListType aType, @NonNull final Ttl aItem) {
        LiveListFragment fragment = new LiveListFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_CATEGORY, aType.getValue());
        args.putString(KEY_TITLE, aItem.getTitle());
        args.putString(KEY_NID, aItem.getNid());
        fragment.setArguments(args);
        fragment.setHasOptionsMenu(true);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The factory wraps mStaticHandler; this must happen before updateLiveList can post to
        // mHandler.
        mHandler = DPStaticHandlerFactory.create(mStaticHandler);

        final Bundle bundle = getArguments();
        // With no stored value the default 0 decodes to Categories.
        mListType = ListType.formInt(bundle.getInt(KEY_CATEGORY, 0));
        mLastPosition = bundle.getInt(KEY_POSITION, 0);
        mNid = bundle.getString(KEY_NID);

        // On phones, a Topics list gets an up button and the category title, every other mode gets
        // the live title, and the drawer toggle is disabled only for Topics so that the up button
        // can be used instead.
        if (!LSApplication.getInstance().isTablet()) {
            final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                if (mListType == ListType.Topics) {
                    actionBar.setDisplayUseLogoEnabled(true);
                    actionBar.setDisplayHomeAsUpEnabled(true);
                    actionBar.setDisplayShowTitleEnabled(true);
                    actionBar.setTitle(getArguments().getString(KEY_TITLE));
                } else {
                    actionBar.setDisplayShowTitleEnabled(true);
                    actionBar.setTitle(R.string.live_title);
                }
            }

            ((MainActivity) getActivity()).setDrawerToggleEnabled((mListType == ListType.Topics) ? false : true);
        } else if ((mListType == ListType.Topics || mListType == ListType.List) && LSApplication.getInstance().isTablet()) {
            // On tablets, Topics and List screens hide the logo and up button.
            final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayUseLogoEnabled(false);
                actionBar.setDisplayHomeAsUpEnabled(false);
            }
        }

        // Routes row taps to onItemClick, which chooses the action from the adapter type.
        getListView().setOnItemClickListener(this);
        // Every mode except Categories gets the topic header row.
        if (view instanceof ViewGroup && mListType != ListType.Categories) {
            setHeaderView(R.layout.item_topic_header, R.id.headerTitle, R.id.headerImage);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both actions go to one receiver, so success and failure are handled in the same place.
        final IntentFilter intentFilter = new IntentFilter("ru.talvinex.lsliveservice.line.updated");
        intentFilter.addAction("ru.talvinex.lsliveservice.line.updated.failed");
        getActivity().registerReceiver(mReceiver, intentFilter);
        // Refreshes on every resume so that line changes made while paused are shown.
        updateLiveList();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Matches the registration in onResume, so the receiver is active only between resume and
        // pause.
        getActivity().unregisterReceiver(mReceiver);
    }

    /**
     * Ignores any other message code, and acts only while the fragment is visible; invalidating
     * the menu makes onPrepareOptionsMenu run again and re-read the counts.
     */
    private final DPStaticHandler mStaticHandler = new DPStaticHandler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_UPDATE_FAVORITE_MENU && LiveListFragment.this.isVisible())
                LiveListFragment.this.getActivity().invalidateOptionsMenu();
        }

    };

    /**
     * Runs each time the menu is shown or invalidated, so the basket badge follows the live cart
     * without rebuilding the menu.
     */
    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);

        final MenuItem itemBasket = menu.findItem(R.id.menu_live_basket);
        if (itemBasket != null) {
            // An empty cart disables both the item and its badge view.
            itemBasket.setEnabled(!LSCartManagerHelper.getCart(LSEventType.Live).isCartEmpty());

            TextView view = (TextView) itemBasket.getActionView();
            view.setEnabled(!LSCartManagerHelper.getCart(LSEventType.Live).isCartEmpty());
            // The badge text is the cart count printed as an integer, for example 3 becomes "3".
            view.setText(String.format("%d", LSCartManagerHelper.getCart(LSEventType.Live).getCartCount()));
            // The badge is a custom action view, so taps on it are forwarded to the menu item to
            // reach onOptionsItemSelected like a normal item tap.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(@NonNull final View view) {
                    menu.performIdentifierAction(itemBasket.getItemId(), 0);
                }
            });
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Drops items left by the activity or earlier fragments before this fragment inflates its
        // own menu.
        menu.clear();
        // On phones only a Topics list inflates a menu, and the other modes end up with an empty
        // one.
        if (!LSApplication.getInstance().isTablet()) {
            if (mListType == ListType.Topics) {
                inflater.inflate(R.menu.menu_favorite, menu);
                final MenuItem item = menu.findItem(R.id.menu_live_favorites);
                if (item != null) {
                    final TextView view = (TextView) item.getActionView();
                    if (view != null) {
                        // The favorites count arrives as a string, and the badge is disabled when
                        // it equals "0".
                        view.setEnabled(!"0".equals(LSFavoritesHelper.getFavoritesCount()));
                        view.setText(LSFavoritesHelper.getFavoritesCount());
                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(@NonNull final View view) {
                                menu.performIdentifierAction(item.getItemId(), 0);
                            }
                        });
                    }
                }

                final MenuItem itemBasket = menu.findItem(R.id.menu_live_basket);
                if (itemBasket != null) {
                    itemBasket.setEnabled(!LSCartManagerHelper.getCart(LSEventType.Live).isCartEmpty());

                    TextView view = (TextView) itemBasket.getActionView();
                    view.setEnabled(!LSCartManagerHelper.getCart(LSEventType.Live).isCartEmpty());
                    view.setText(String.format("%d", LSCartManagerHelper.getCart(LSEventType.Live).getCartCount()));
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(@NonNull final View view) {
                            menu.performIdentifierAction(itemBasket.getItemId(), 0);
                        }
                    });
                }
            }
        } else {
            // Tablets get their own menu containing the basket and search items.
            inflater.inflate(R.menu.menu_tablet_live_list, menu);

            final MenuItem itemBasket = menu.findItem(R.id.menu_live_basket);
            if (itemBasket != null) {
                itemBasket.setEnabled(!LSCartManagerHelper.getCart(LSEventType.Live).isCartEmpty());

                TextView view = (TextView) itemBasket.getActionView();
                view.setEnabled(!LSCartManagerHelper.getCart(LSEventType.Live).isCartEmpty());
                view.setText(String.format("%d", LSCartManagerHelper.getCart(LSEventType.Live).getCartCount()));
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(@NonNull final View view) {
                        menu.performIdentifierAction(itemBasket.getItemId(), 0);
                    }
                });
            }

            final MenuItem item = menu.findItem(R.id.menu_tablet_live_list_search);
            if (item != null) {
                // Search is only possible once a live line has loaded.
                item.setEnabled(LSAppHelper.getCurrentLive() != null);
            }
        }
        // Tints every icon with the primary text color after whichever menu branch ran.
        MenuTintUtils.tintAllIcons(menu, ContextCompat.getColor(getContext(), R.color.color_primaryText));
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
        // Tablets show the basket as a dialog, while phones replace the main container with coupon
        // tabs and push that on the back stack.
        case R.id.menu_live_basket:
            if (LSApplication.getInstance().isTablet()) {
                TabletBasketTabDialogFragment.showInstance(getActivity(), getFragmentManager());
            } else {
                // commitAllowingStateLoss lets the transaction go through even after the activity
                // state was saved, at the cost of it being lost if that state is restored.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.mainContainer,
                                CouponTabsFragment.newInstance(LSEventType.Live, true),
                                "tag_baskettabsfragment")
                        .addToBackStack(null)
                        .commitAllowingStateLoss();
            }
            break;
        case R.id.menu_live_favorites:
            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.mainContainer,
                            FavoriteFragment.newInstance(),
                            "tag_favoritesfragment")
                    .addToBackStack(null)
                    .commitAllowingStateLoss();
            break;
        // This replacement uses getFragmentManager, unlike the other items, which go through the
        // activity's support fragment manager.
        case R.id.menu_tablet_live_list_search:
            getFragmentManager().beginTransaction()
                    .replace(R.id.mainContainer, SearchFragment.newInstance(LSEventType.Live),
                            "tag_searchfragment")
                    .addToBackStack(null)
                    .commitAllowingStateLoss();
            break;
        default:
            return super.onOptionsItemSelected(item);
        }
        // Returning true marks the handled item as consumed; unmatched ids were passed to super
        // above.
        return true;
    }

    @Override
    public void onItemClick(@NonNull AdapterView<?> parent, @NonNull final View view,
            final int position, final long id) {
        // Tablet and phone layouts place content in different containers.
        int containerId;
        if (LSApplication.getInstance().isTablet()) {
            containerId = R.id.main_content_container;
        } else {
            containerId = R.id.mainContainer;
        }

        // A category tap opens this fragment in Topics mode for that category; only phones add it
        // to the back stack, so on a tablet back does not return to the category list.
        if (parent.getAdapter() instanceof LiveCategoryAdapter) {
            final Ttl item = (Ttl) parent.getAdapter().getItem(position);

            if (!LSApplication.getInstance().isTablet()) {
                getActivity()
                        .getSupportFragmentManager()
                        .beginTransaction()
                        .replace(containerId, newInstance(ListType.Topics, item))
                        .addToBackStack("ls_live_back_stack")
                        .commitAllowingStateLoss();
            } else {
                getActivity()
                        .getSupportFragmentManager()
                        .beginTransaction()
                        .replace(containerId, newInstance(ListType.Topics, item))
                        .commitAllowingStateLoss();
            }
        } else if (parent.getAdapter() instanceof LiveListAdapter ||
                (parent.getAdapter() instanceof HeaderViewListAdapter &&
                ((HeaderViewListAdapter) ((ListView) parent).getAdapter()).getWrappedAdapter() instanceof LiveListAdapter)) {
            // getItem is taken from the adapter the ListView holds, so the header offset is
            // already applied to position.
            final Object data = parent.getAdapter().getItem(position);
            // Rows whose item is not a Pair are ignored; for the others the first element is cast
            // to Event below.
            if (!(data instanceof Pair)) return;
            final Ttl item = (Ttl) ((Pair) data).getFirst();

            if (!LSApplication.getInstance().isTablet()) {
                getActivity()
                        .getSupportFragmentManager()
                        .beginTransaction()
                        .replace(containerId, EventFragment.newInstance((Event) item, LSEventType.Live, false),
                                EventFragment.FRAGMENT_TAG)
                        .addToBackStack("ls_live_back_stack")
                        .commitAllowingStateLoss();
            } else {
                // Tablets open a separate event activity instead of replacing a fragment.
                TabletEventActivity.startEventActivity(getActivity(), (Event) item, LSEventType.Live);
            }
        }
    }

    @Override
    public void onEmptySearch() {
        // Without this reset, updateLiveList would take the update path and treat the search
        // adapter as the live adapter.
        mAdapter = null;

        updateLiveList();
    }

    @Override
    public boolean onAfterSearch(@NonNull final List<Ttl> items, final boolean aCacheUsed) {

        // Returns false when detached and true whenever results were applied.
        if (!isAdded()) return false;

        if (!items.isEmpty()) {
            mAdapter = new SearchAdapter(getActivity(), LSEventType.Live);
            ((SearchAdapter) mAdapter).setItems(items);
            setListAdapter(mAdapter);
        } else {
            // No matches clears the list and hides the header.
            setListAdapter(null);
            hideHeader();
        }

        return true;
    }

    private void updateLiveList() {
        // Does nothing until a live line exists or while detached.
        if (LSAppHelper.getCurrentLive() == null || !isAdded()) return;

        if (mListType != ListType.Categories) {
            // Requests missing emblems for every mode except Categories; when the cache reports
            // that a refresh is needed, the callback posts updateLiveList to mHandler instead of
            // calling it directly.
            LSEmblemCache.getInstance().requestAbsenceEmblems(
                    LSAppHelper.getCurrentLive().getSortedChildren(),
                    LSApplication.getInstance().getAppComponent().getStatistics(),
                    false,
                    new LSEmblemCache.LSAbsenceEmblemsListener() {
                        @Override
                        public void onEmblemRequested(final boolean aNeedUpdate) {
                            if (aNeedUpdate) {
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateLiveList();
                                    }
                                });
                            }
                        }
                    }
            );
        }

        // First-build path: each mode creates its adapter, and then it is attached and scrolled to
        // mLastPosition.
        if (mAdapter == null) {
            switch (mListType) {
                case Categories:
                    mAdapter = new LiveCategoryAdapter(getActivity(), LSAppHelper.getCurrentLive().getSortedChildren());
                    break;
                case List:
                    // The ListView keeps its footers across adapter changes, so the footer is
                    // added only once.
                    if (getListView().getFooterViewsCount() == 0) {
                        final LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        mFooterView = inflater.inflate(R.layout.item_live_footer, null);
                        getListView().addFooterView(mFooterView);
                    }
                    mAdapter = new LiveListAdapter(getActivity(), LSAppHelper.getCurrentLive().getSortedChildren(), true, mHandler);
                    break;
                case Topics:
                    // If the category is not in the current line, mAdapter stays null and a null
                    // adapter is set.
                    Ttl item = LSAppHelper.getCurrentLive().getItemByNid(mNid);
                    if (item != null) {
                        mAdapter = new LiveListAdapter(getActivity(), item.getSortedChildren(), true, mHandler);
                    }
                    break;
                case Videos:
                    Set<String> videoIds = LSApplication.getInstance().getAppComponent().getStatistics()
                            .getVideoStreamIds();

                    // Both a missing or empty id set and ids with no matching events show the
                    // no-video text.
                    if (videoIds != null && !videoIds.isEmpty()) {
                        List<Ttl> items = getVideoEvents(videoIds);
                        if (items != null && !items.isEmpty()) {
                            mAdapter = new LiveListAdapter(getActivity(), items, false, mHandler);
                            setEmptyText(null);
                        } else {
                            setEmptyText(getString(R.string.sr_no_video));
                        }
                    } else {
                        setEmptyText(getString(R.string.sr_no_video));
                    }
                    break;
                default:
                    break;
            }
            // May set a null adapter, for example in Undef mode or when no videos were found.
            setListAdapter(mAdapter);
            getListView().setSelection(mLastPosition);
        } else {
            // Update path: existing adapters receive new items from the current line instead of
            // being replaced.
            switch (mListType) {
                case Categories:
                    ((LiveCategoryAdapter) mAdapter).updateItems(LSAppHelper.getCurrentLive().getSortedChildren());
                    break;
                case List:
                    ((LiveListAdapter) mAdapter).updateItems(LSAppHelper.getCurrentLive().getSortedChildren(), true);
                    break;
                case Topics:
                    Ttl item = LSAppHelper.getCurrentLive().getItemByNid(mNid);
                    if (item != null) {
                        ((LiveListAdapter) mAdapter).updateItems(item.getSortedChildren(), true);
                    } else {
                        // The category has vanished from the line, so its topic screen is removed
                        // from the back stack.
                        getActivity().getSupportFragmentManager().popBackStack();
                    }
                    break;
                case Videos:
                    Set<String> videoIds = LSApplication.getInstance().getAppComponent().getStatistics()
                            .getVideoStreamIds();

                    if (videoIds != null && !videoIds.isEmpty()) {
                        List<Ttl> items = getVideoEvents(videoIds);
                        if (items != null && !items.isEmpty()) {
                            if (mAdapter == null) {
                                setEmptyText(null);
                                mAdapter = new LiveListAdapter(getActivity(), items, true, mHandler);
                                setListAdapter(mAdapter);
                            } else {
                                ((LiveListAdapter) mAdapter).updateItems(items, false);
                            }
                        } else {
                            // Dropping the adapter here means the next refresh goes back through
                            // the first-build path.
                            mAdapter = null;
                            setListAdapter(null);
                            setEmptyText(getString(R.string.sr_no_video));
                        }
                    } else {
                        mAdapter = null;
                        setListAdapter(null);
                        setEmptyText(getString(R.string.sr_no_video));
                    }
                    break;
                default:
                    break;
            }
        }

        // Posted so that it runs after the list has laid out; footer dividers are on only when the
        // first visible row is not row 0.
        if (mFooterView != null && mAdapter != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The fragment may detach or lose its view before the posted runnable runs.
                    if (isAdded() && getView() != null)
                        getListView().setFooterDividersEnabled(getListView().getFirstVisiblePosition() != 0);
                }
            });
        }
    }

    /**
     * Walks type, then topic, then event, and collects each event whose id is in aVideoIds,
     * placing its parent topic once before that topic's first match. For ids {"5","9"} with both
     * events in topic A, the result is [A, event 5, event 9]. Matched ids are removed from
     * aVideoIds itself, so the caller's set shrinks, and the walk stops as soon as the set is
     * empty.
     */
    private List<Ttl> getVideoEvents(final Set<String> aVideoIds) {
        List<Ttl> items = new ArrayList<>();
        for (Type type : LSAppHelper.getCurrentLive().getSortedChildren()) {
            for (Topic topic : type.getSortedChildren()) {
                for (Event event : topic.getSortedChildren()) {
                    // The numeric id is turned into a string to compare with the string ids in the
                    // set.
                    final String id = "" + event.getId();
                    if (aVideoIds.contains(id)) {
                        if (!items.contains(event.getParent()))
                            items.add(event.getParent());
                        items.add(event);
                        aVideoIds.remove(id);
                    }
                    if (aVideoIds.isEmpty()) return items;
                }
            }
        }
        return items;
    }

    /**
     * Broadcasts may arrive off the UI thread, so work is moved onto it, and isAdded is checked
     * again inside the runnable because the fragment can detach in between.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(@NonNull final Context context, @NonNull final Intent intent) {

            // On a successful update this refreshes the menu and the list, then reloads both the
            // Live and Vfl carts so that removed entries are reported.
            if ("ru.talvinex.lsliveservice.line.updated".equals(intent.getAction())) {
                if (isAdded()) {
                    final Activity activity = getActivity();

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isAdded()) {
                                activity.invalidateOptionsMenu();
                                updateLiveList();

                                LSCartManagerHelper.getCart(LSEventType.Live)
                                        .loadCartAndNotifyAboutRemovals(activity);
                                LSCartManagerHelper.getCart(LSEventType.Vfl)
                                        .loadCartAndNotifyAboutRemovals(activity);
                            }
                        }
                    });
                }
            } else if ("ru.talvinex.lsliveservice.line.updated.failed".equals(intent.getAction())) {
                // On a failed update with no adapter the list is cleared; otherwise the list is
                // refreshed from the current line.
                if (isAdded()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isAdded()) {
                                if (mAdapter == null)
                                    setListAdapter(null);
                                else
                                    updateLiveList();
                            }
                        }
                    });
                }
            }
        }
    };
}
