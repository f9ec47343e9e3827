/*
 * Root line screen that lists the current line's sorted top-level categories under a banner
 * header. It assigns mReceiver during onViewCreated, before the base onResume registers it. On a
 * line update the receiver refreshes the cart and menu and then creates or refills the adapter. On
 * an update failure with no adapter, it sets a null adapter so the empty view shows. On phones, a
 * "customAppUri" extra on the activity intent opens that event's screen once. The line filter is
 * set after the base class resets it, and banner checking starts and stops with resume and pause.
 */
package ru.talvinex.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import ru.talvinex.LSAppHelper;
import ru.talvinex.LSApplication;
import ru.talvinex.R;
import ru.talvinex.adapter.LineCategoryAdapter;
import ru.talvinex.api.model.line.Event;
import ru.talvinex.controller.banner.BannerContentFactoryImpl;
import ru.talvinex.helper.LSCalendarHelper;
import ru.talvinex.helper.LSCartManagerHelper;
import ru.talvinex.helper.LSEventType;
import ru.talvinex.helper.LSFavoritesHelper;
import ru.talvinex.ui.MainActivity;
import ru.talvinex.ui.common.view.LSBannerView;
import ru.talvinex.ui.event.EventFragment;

/**
 * Фрагмент для отображения базовой линии
 */
public class LineCategoriesFragment extends LineBaseFragment {
    /**
     * Given by LineBaseFragment to the first back-stack entry added when the cart screen opens.
     */
    public static final String BACK_STACK_LINE = "ls_line_back_stack";

    /**
     * Баннер
     */
    private LSBannerView mBannerView;

    public static LineCategoriesFragment newInstance() {
        Bundle args = new Bundle();

        LineCategoriesFragment fragment = new LineCategoriesFragment();
        fragment.setArguments(args);
        // The options menu is enabled only on phones, matching the phone-only action bar setup in
        // onViewCreated.
        fragment.setHasOptionsMenu(!LSApplication.getInstance().isTablet());
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (!LSApplication.getInstance().isTablet()) {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayUseLogoEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(false);
                actionBar.setDisplayShowTitleEnabled(true);
                actionBar.setTitle(R.string.line_title);
            }

            ((MainActivity) getActivity()).setDrawerToggleEnabled(true);
        } else {
            ((MainActivity) getActivity()).setDrawerToggleEnabled(true);
        }

        ListView listView = getListView();
        // The header is added only when the list has none, so a recreated view does not stack a
        // second banner.
        if (listView.getHeaderViewsCount() == 0) {
            mBannerView = new LSBannerView(getActivity());

            // Before API 19, ListView rejects addHeaderView once an adapter is set, so an existing
            // adapter is detached and reattached around the call.
            if (mAdapter != null) {
                //Если адаптер уже создан - то сбросим его
                //Прежде чем будет добавлен header в список
                listView.setAdapter(null);

                listView.addHeaderView(mBannerView);
                listView.setAdapter(mAdapter);
            } else {
                //Если нет еще адаптера в списке - то присто добавим header в список
                //и потом, когда адаптер не создался - добавим адаптер
                //и снова header будет на первом экране
                getListView().addHeaderView(mBannerView);
            }

            mBannerView.initBanner(new BannerContentFactoryImpl());
        }

        // When no line is loaded yet, the adapter is created later by the line-updated broadcast.
        if (LSAppHelper.getCurrentLine() != null) {
            mAdapter = new LineCategoryAdapter(getActivity(), R.layout.item_line_category,
                    LSAppHelper.getCurrentLine().getSortedChildren());
            setListAdapter(mAdapter);
        }

        // Assigned here because onViewCreated runs before onResume, where LineBaseFragment
        // registers this receiver.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(@NonNull Context context, @NonNull Intent intent) {
                if ("ru.talvinex.lslineservice.line.updated".equals(intent.getAction())) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The runnable may run after the fragment is detached, and the
                                // steps below need an activity.
                                if (!isAdded()) {
                                    return;
                                }

                                // Refreshes the cart against the new line before the menu is
                                // rebuilt, so the badge count matches it.
                                LSCartManagerHelper.forceUpdate(getActivity());
                                if (!LSApplication.getInstance().isTablet()) {
                                    getActivity().invalidateOptionsMenu();
                                }

                                // The first update creates the adapter. Later updates replace its
                                // items and redraw the list in place.
                                if (mAdapter == null) {
                                    mAdapter = new LineCategoryAdapter(getActivity(), R.layout.item_line_category,
                                            LSAppHelper.getCurrentLine().getSortedChildren());
                                    setListAdapter(mAdapter);
                                } else {
                                    ((LineCategoryAdapter) mAdapter)
                                            .setItems(LSAppHelper.getCurrentLine().getSortedChildren());
                                    mAdapter.notifyDataSetChanged();
                                }
                            }
                        });
                    }
                } else if ("ru.talvinex.lslineservice.line.updated.failed".equals(intent.getAction())) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Failure handling applies only while the screen is resumed. An
                                // existing adapter keeps showing its earlier data.
                                if (!isResumed()) {
                                    return;
                                }
                                if (mAdapter == null) {
                                    //при неудачной загрузке - поставить EmptyView (если его нет)
                                    setListAdapter(null);
                                }
                            }
                        });
                    }
                }
            }
        };

        //для кастомной ссылки на событие, если version.code >= JELLY_BEAN
        Intent intent = getActivity().getIntent();
        if (!LSApplication.getInstance().isTablet() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && intent.hasExtra("customAppUri")) {
            String appUriScheme = intent.getStringExtra("customAppUri");

            String eventId = appUriScheme.substring(appUriScheme.lastIndexOf("/") + 1);
            getActivity().getSupportFragmentManager().beginTransaction()
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .replace(R.id.mainContainer, EventFragment.newInstance(Event.fakeEvent(eventId), LSEventType.Line, true),
                            EventFragment.FRAGMENT_TAG)
                    .addToBackStack(null)
                    .commitAllowingStateLoss();

            // The extra is removed, so a later onViewCreated on the same activity does not open
            // the event again.
            intent.removeExtra("customAppUri");
        }
    }

    @Override
    public void onResume() {
        // The base onResume has already reset the line filter and registered the receiver, so the
        // filter set below is not cleared.
        super.onResume();

        //добавим фильтр события у корзины
        String filter = LSCartManagerHelper.getCart(LSEventType.Line).getFilter()
                + LSFavoritesHelper.getFavoriteFilter()
                + LSCalendarHelper.getInstance().getCalendarFilter();

        // The parts start with ";", so for example ";12;34" is set as "12;34". The empty check
        // keeps substring(1) from throwing.
        if (!TextUtils.isEmpty(filter)) {
            LSAppHelper.setLineFilter(filter.substring(1));    //без ";" в начале
        }

        if (mBannerView != null) {
            // Banner checking runs only between onResume and onPause, and mBannerView is null if
            // no header was added by this instance.
            mBannerView.startChecking();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mBannerView != null) {
            // Stops the banner checking started in onResume.
            mBannerView.stopChecking();
        }
    }
}
