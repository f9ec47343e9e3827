/*
 * Searches event titles of the current event type as the user types in the action-bar field, and
 * lists the matches. Each text change runs showSearchResult. That method calls
 * LSAppHelper.findTitles on a background AsyncTask and builds a SearchAdapter or SearchVflAdapter
 * from the result. Line searches served from the title cache are not shown at once. A light line
 * filter is sent first, the receiver then replaces it with a full market filter, and the list
 * appears only after the next line update. onResume registers the receiver with the manager that
 * fits the event type, and onPause unregisters it, cancels the running task and resets the line
 * filter.
 */
package ru.talvinex.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.talvinex.LSAppHelper;
import ru.talvinex.LSApplication;
import ru.talvinex.R;
import ru.talvinex.adapter.SearchAdapter;
import ru.talvinex.adapter.SearchBaseAdapter;
import ru.talvinex.adapter.SearchVflAdapter;
import ru.talvinex.api.model.Ttl;
import ru.talvinex.api.model.line.Block;
import ru.talvinex.api.model.line.Event;
import ru.talvinex.api.model.line.Group;
import ru.talvinex.helper.LSEventType;
import ru.talvinex.ui.MainActivity;
import ru.talvinex.ui.common.view.LSGroupListFragment;
import ru.talvinex.utils.MenuTintUtils;

public class SearchFragment extends LSGroupListFragment implements TextView.OnEditorActionListener,
        TextWatcher, MainActivity.OnBackPressListener {

    public static final String TAG = "tag_searchfragment";

    /**
     * Created in onCreateOptionsMenu, so it is null until the menu is built; hideKeyboard checks
     * for that.
     */
    private AutoCompleteTextView mSearchView;
    private LSEventType mEventType;
    private AsyncTask<Void, Void, List<Ttl>> mTask;
    private SearchBaseAdapter mAdapter;
    /**
     * Last text searched; onCreateOptionsMenu writes it back into a new search field so the query
     * survives the menu being rebuilt.
     */
    private String mSearchString;
    /**
     * Holds the light filter sent after a cached Line search, and later the full filter that
     * replaces it; the receiver reads it to tell which round of the two-step update it is in.
     */
    private String mLineFilter;
    /**
     * Receives line updates for the searched event type and either re-runs the search without the
     * cache or moves the two-step Line filter forward.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Updates that arrive while the fragment is hidden are dropped; the next text change
            // searches again anyway.
            if (!isVisible()) {
                return;
            }
            if ("ru.talvinex.lsliveservice.line.updated".equals(intent.getAction())
                    || "ru.talvinex.lsvflservice.line.updated".equals(intent.getAction())) {
                // No adapter means no search has returned results yet, so there is nothing to
                // refresh.
                if (mAdapter != null) {
                    showSearchResult(mSearchView.getText().toString(), false);
                }
            } else if ("ru.talvinex.lslineservice.line.updated".equals(intent.getAction())) {
                // A light filter ("_2" suffix) was requested; now request the full markets of found events
                if (!TextUtils.isEmpty(mLineFilter) && mLineFilter.contains("_2")) {
                    List<Event> events = new ArrayList<>();
                    // The found items are swapped for the current line's copies by nid, so the
                    // full filter is built from the markets the light update just loaded.
                    for (Ttl searchTtl : mAdapter.getItems()) {
                        if (searchTtl instanceof Event) {
                            Ttl ttlLine = LSAppHelper.getCurrentLine().getItemByNid(searchTtl.getNid());
                            if (ttlLine != null && ttlLine instanceof Event) {
                                events.add((Event) ttlLine);
                            }
                        }
                    }
                    // Once this full filter is stored, the next line.updated normally takes the
                    // else branch and shows the results, unless the filter itself contains "_2".
                    mLineFilter = getFullFilter(events);
                    LSAppHelper.setLineFilter(mLineFilter);
                    getActivity().sendBroadcast(new Intent("ru.talvinex.lslineservice.line.need.update"));
                } else {
                    showSearchResult(mSearchView.getText().toString(), false);
                }
            } else if ("ru.talvinex.lslineservice.line.updated.failed".equals(intent.getAction())) {
                // On a failed update the results kept from the last search are shown as they are,
                // so the list does not stay hidden.
                setListAdapter(mAdapter);
                setListShown(true);
            }
        }
    };
    /**
     * Read once in the constructor; it decides whether the panel toolbar is hidden on entry and
     * shown again on leaving.
     */
    private final boolean mIsTablet;

    public static SearchFragment newInstance(LSEventType aEventType) {
        SearchFragment f = new SearchFragment();

        Bundle args = new Bundle();
        // The type is stored as its ordinal and turned back by LSEventType.fromOrdinal in
        // onViewCreated.
        args.putInt("event_type", aEventType.ordinal());
        f.setArguments(args);
        // Without this, onCreateOptionsMenu would not be called and the search field would never
        // be created.
        f.setHasOptionsMenu(true);
        return f;
    }

    public SearchFragment() {
        mIsTablet = LSApplication.getInstance().isTablet();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayUseLogoEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }
        ((MainActivity) getActivity()).setDrawerToggleEnabled(false);
        if (mIsTablet) {
            ((MainActivity) getActivity()).getPanelToolbar().setVisibility(View.GONE);
        }

        setListShown(true);

        if (getArguments() != null) {
            mEventType = LSEventType.fromOrdinal(getArguments().getInt("event_type"));
        }
        // VFL results get no topic header.
        if(mEventType != LSEventType.Vfl) {
            setHeaderView(R.layout.item_topic_header, R.id.headerTitle, R.id.headerImage);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Live and Line updates come as global broadcasts, and VFL updates through
        // LocalBroadcastManager. onPause must unregister with the same manager.
        if (mEventType == LSEventType.Live) {
            getActivity().registerReceiver(mReceiver, new IntentFilter("ru.talvinex.lsliveservice.line.updated"));
        } else if (mEventType == LSEventType.Line) {
            IntentFilter filter = new IntentFilter("ru.talvinex.lslineservice.line.updated");
            filter.addAction("ru.talvinex.lslineservice.line.updated.failed");
            getActivity().registerReceiver(mReceiver, filter);
        } else if (mEventType == LSEventType.Vfl) {
            IntentFilter filter = new IntentFilter("ru.talvinex.lsvflservice.line.updated");
            filter.addAction("ru.talvinex.lsvflservice.line.updated.failed");
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver, filter);
        }
        // Rebuilds the menu, and with it the search field, which restores mSearchString.
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) {
            // Cancelled without interrupting, and onPostExecute skips cancelled tasks, so a
            // finished search is not applied to a paused fragment.
            mTask.cancel(false);
            mTask = null;
        }
        if (mEventType != LSEventType.Vfl) {
            getActivity().unregisterReceiver(mReceiver);
        } else {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
        }
        hideKeyboard();
        // Clears the filter this screen set, so the line service no longer loads the markets of
        // the searched events.
        LSAppHelper.resetLineFilter();
    }

    @Override
    public void onCreateOptionsMenu(Menu aMenu, MenuInflater aInflater) {
        // Removes items the activity or other fragments added, so only the search menu is shown.
        aMenu.clear();
        aInflater.inflate(R.menu.menu_search, aMenu);

        mSearchView = (AutoCompleteTextView) aMenu.findItem(R.id.search_menu_search).getActionView()
                                                           .findViewById(R.id.searchEditText);
        mSearchView.setOnEditorActionListener(this);
        mSearchView.addTextChangedListener(this);
        mSearchView.requestFocus();
        if (!TextUtils.isEmpty(mSearchString)) {
            // setText fires onTextChanged, so restoring the text also starts a new search.
            mSearchView.setText(mSearchString);
            mSearchView.setSelection(mSearchString.length());
        }
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        }

        MenuTintUtils.tintAllIcons(aMenu,
                ContextCompat.getColor(getContext(), R.color.color_primaryText));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                getFragmentManager().popBackStack();
                // Turns the drawer toggle and tablet toolbar back on, since popping the back stack
                // alone does not.
                onBackPressed(getActivity());

                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && mSearchView != null) {
            imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean result = false;
        // Only the search key is handled; results already update on each keystroke, so this just
        // hides the keyboard.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            hideKeyboard();
            result = true;
        }
        return result;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Typing allows the title cache; the receiver's refreshes pass false instead.
        showSearchResult(mSearchView.getText().toString(), true);
    }

    @Override
    public void afterTextChanged(Editable s) { }

    @Override
    public void onBackPressed(Context aCtx) {
        // Restoration needs MainActivity; any other context is left unchanged.
        if (aCtx instanceof MainActivity) {
            MainActivity activity = (MainActivity) aCtx;
            activity.setDrawerToggleEnabled(true);
            if (mIsTablet) {
                activity.getPanelToolbar().setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Starts a new search for aSearchString and cancels any that is still running. Line searches
     * need at least 3 characters and the other types need 1. For example, typing "ab" in Line
     * clears the list, while "abc" searches. The cache is asked for only at exactly 3 characters
     * in Line mode, and only if LSAppHelper.useTitleCache agrees.
     */
    private void showSearchResult(final String aSearchString, boolean aUseCache) {
        mSearchString = aSearchString;
        if (!TextUtils.isEmpty(aSearchString)
                && (mEventType != LSEventType.Line || aSearchString.length() >= 3)) {
            final boolean useCache = (mEventType == LSEventType.Line && aSearchString.length() == 3)
                                     && LSAppHelper.useTitleCache(aSearchString, aUseCache);
            if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) {
                // The old task is interrupted so its results cannot overwrite those of the newer
                // query.
                mTask.cancel(true);
                mTask = null;
            }
            mTask = new AsyncTask<Void, Void, List<Ttl>>() {
                private int position;
                private int top;
                private boolean isSelectPos;

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    if (isVisible()) {
                        // Saves the scroll position while the list is shown, so it can be restored
                        // after the adapter is replaced.
                        position = getListView().getFirstVisiblePosition();
                        isSelectPos = position != 0;
                        View v = getListView().getChildAt(0);
                        top = (v == null) ? 0 : v.getTop();
                    }
                    // Line results are rebuilt from fresh market data, so the list is hidden while
                    // loading; other types keep showing the old adapter until the new one is
                    // ready.
                    if (mAdapter == null || (mEventType == LSEventType.Line && isVisible())) {
                        setListAdapter(null);
                        setListShown(false);
                    }
                }

                @Override
                protected List<Ttl> doInBackground(Void... aVoid) {
                    return LSAppHelper.findTitles(aSearchString, mEventType, useCache);
                }

                @Override
                protected void onPostExecute(List<Ttl> aResult) {
                    super.onPostExecute(aResult);
                    // Results for a cancelled query, or for a fragment no longer attached, are
                    // dropped.
                    if (isCancelled() || !isAdded()) {
                        return;
                    }
                    if (!aResult.isEmpty()) {
                        mAdapter = (mEventType != LSEventType.Vfl)
                                ? new SearchAdapter(getActivity(), mEventType)
                                : new SearchVflAdapter(getActivity());
                        mAdapter.setItems(aResult);

                        // A cached Line result is not shown here: the light filter is sent, and
                        // the receiver shows the list after the line service has loaded the
                        // markets.
                        if (mEventType == LSEventType.Line && useCache) {
                            mLineFilter = getLightFilter(mAdapter.getItems());
                            LSAppHelper.setLineFilter(mLineFilter);
                            getActivity().sendBroadcast(new Intent("ru.talvinex.lslineservice.line.need.update"));
                        } else {
                            setListAdapter(mAdapter);
                            setListShown(true);
                        }

                        if (isSelectPos) {
                            getListView().setSelectionFromTop(position, top);
                        }
                    } else {
                        setListAdapter(null);
                        setListShown(true);
                        // With no matches the topic header is hidden as well as the list content.
                        hideHeader();
                    }
                }
            };
            mTask.execute();
        } else {
            setListAdapter(null);
        }
    }

    /**
     * Builds one "filter=<nid>_2" entry per Event, joined by "&". Items that are not Events are
     * skipped. For example, events with nids 5 and 9 give "filter=5_2&filter=9_2". The list must
     * not be empty: it is called only after a non-empty result.
     */
    private String getLightFilter(List<? extends Ttl> aTitles) {
        Ttl lastTitle = aTitles.get(aTitles.size() - 1);
        StringBuilder sb = new StringBuilder();

        for (Ttl title : aTitles) {
            if (title instanceof Event) {
                sb.append("filter=").append(title.getNid()).append("_2");
                // Each entry except the last title's gets "&". If the last title is not an Event,
                // the trailing "&" is cut off below.
                if (lastTitle != title) {
                    sb.append("&");
                }
            }
        }
        if (sb.length() > 0 && sb.charAt(sb.length() - 1) == '&') {
            sb.setLength(sb.length() - 1);
        }
        return sb.toString();
    }

    /**
     * Builds the full market filter for the given events as "&filter=<nid>" entries. Each entry
     * starts with "&", so a non-empty result begins with "&". Each block before the first
     * full-time block adds either its special group's nid or the event's nid. The first full-time
     * block adds its group filters and ends that event's scan.
     */
    private String getFullFilter(List<Event> aEvents) {
        StringBuilder sb = new StringBuilder();

        for (Event event : aEvents) {
            if (!event.getBlocks().isEmpty()) {
                for (Block block : event.getBlocks()) {
                    if (block.isFullTime()) {
                        if (block.hasChildren()) {
                            boolean isForaAdded = false, isTotalAdded = false, isDblAdded = false;
                            for (Group group : block.getSortedChildren()) {
                                // Every win group is added, but only the first total, handicap and
                                // double group is added, in sorted order; a group can match
                                // several kinds and be added more than once.
                                if (group.isWin()) {
                                    sb.append("&filter=").append(group.getNid());
                                }
                                if (group.isTotal() && !isTotalAdded) {
                                    isTotalAdded = true;
                                    sb.append("&filter=").append(group.getNid());
                                }
                                if (group.isFora() && !isForaAdded) {
                                    isForaAdded = true;
                                    sb.append("&filter=").append(group.getNid());
                                }
                                if (group.isDouble() && !isDblAdded) {
                                    isDblAdded = true;
                                    sb.append("&filter=").append(group.getNid());
                                }
                            }
                        }
                        // Blocks after the first full-time block are not looked at.
                        break;
                    } else if (block.isSpecialCase()) {
                        sb.append("&filter=").append(block.getSpecialGroup().getNid());
                    } else {
                        sb.append("&filter=").append(event.getNid());
                    }
                }
            }
        }
        return sb.toString();
    }
}
