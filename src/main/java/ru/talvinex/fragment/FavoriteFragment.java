/*
 * Shows the favorite events as a grouped list under a topic header. While the fragment is resumed,
 * it narrows the shared line filter to events from the line cart, favorites and calendar.
 * onViewCreated sets up the drawer, title and adapter. onResume registers the receiver and sets
 * the filter, and onPause unregisters it and resets the filter, so the two methods must stay
 * paired. The receiver refreshes the adapter when either line broadcast arrives, and the options
 * menu shows the live cart count and opens the coupon tabs screen.
 */
package ru.talvinex.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import ru.talvinex.LSAppHelper;
import ru.talvinex.R;
import ru.talvinex.adapter.FavoriteAdapter;
import ru.talvinex.helper.LSCalendarHelper;
import ru.talvinex.helper.LSCartManagerHelper;
import ru.talvinex.helper.LSEventType;
import ru.talvinex.helper.LSFavoritesHelper;
import ru.talvinex.ui.MainActivity;
import ru.talvinex.ui.common.view.LSGroupListFragment;
import ru.talvinex.ui.coupon.CouponTabsFragment;
import ru.talvinex.utils.MenuTintUtils;

/**
 * Фрагмент для отображения событий из списка "Избранное"
 */
public class FavoriteFragment extends LSGroupListFragment {
    public static final String TAG = "tag_favoritesfragment";
    /**
     * Back-stack name given to the adapter and to the entry added when the cart screen is opened
     * from this fragment.
     */
    public static final String BACK_STACK_FAVORITES = "ls_favorites_back_stack";

    /**
     * Created in onViewCreated and null before it, which is why the receiver checks it before
     * refreshing.
     */
    private FavoriteAdapter mAdapter;

    public static FavoriteFragment newInstance() {
        FavoriteFragment fragment = new FavoriteFragment();
        // Without this flag the fragment manager does not call onCreateOptionsMenu and
        // onOptionsItemSelected for this fragment.
        fragment.setHasOptionsMenu(true);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setHeaderView(R.layout.item_topic_header, R.id.headerTitle, R.id.headerImage);

        ((MainActivity) getActivity()).getSlidingMenu().setMenu(R.layout.layout_filter_type_sport);
        ((MainActivity) getActivity()).setDrawerToggleEnabled(true);

        // The support action bar is null when the activity theme has none, so the title is set
        // only when it exists.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(R.string.favorite_title);
        }

        // A new adapter is built each time the view is created, replacing any adapter from a
        // previous view.
        mAdapter = new FavoriteAdapter(getActivity(), BACK_STACK_FAVORITES);
        setListAdapter(mAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();

        // getActivity() is used below, so the work runs only while the fragment is attached.
        if (isAdded()) {
            getActivity().registerReceiver(mReceiver, new IntentFilter("ru.talvinex.lsliveservice.line.updated"));
            getActivity().registerReceiver(mReceiver, new IntentFilter("ru.talvinex.lslineservice.line.need.update"));

            String filter = LSCartManagerHelper.getCart(LSEventType.Line).getFilter()
                    + LSFavoritesHelper.getFavoriteFilter()
                    + LSCalendarHelper.getInstance().getCalendarFilter();
            // Each part is expected to start with ";", so substring(1) drops the leading
            // separator, for example ";12;34;56" becomes "12;34;56". The empty check stops
            // substring(1) from throwing on an empty string.
            if (!TextUtils.isEmpty(filter)) {
                LSAppHelper.setLineFilter(filter.substring(1));    //без ";" в начале
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (isAdded()) {
            // Mirrors the registration in onResume, which also happens only while the fragment is
            // attached.
            getActivity().unregisterReceiver(mReceiver);
        }
        // Resets even when the fragment is detached, so the narrowed filter does not outlive this
        // screen.
        LSAppHelper.resetLineFilter();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_favorite, menu);

        MenuItem searchItem = menu.findItem(R.id.menu_live_favorites);
        if (searchItem != null) {
            searchItem.setVisible(false);
        }

        // The basket action view is cast to a TextView that shows the live cart count. It is
        // enabled only when the live cart has items.
        final MenuItem itemBasket = menu.findItem(R.id.menu_live_basket);
        if (itemBasket != null) {
            itemBasket.setEnabled(!LSCartManagerHelper.getCart(LSEventType.Live).isCartEmpty());
            TextView view = (TextView) itemBasket.getActionView();
            view.setEnabled(!LSCartManagerHelper.getCart(LSEventType.Live).isCartEmpty());
            view.setText("" + LSCartManagerHelper.getCart(LSEventType.Live).getCartCount());
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Routes a tap on the custom action view through the menu, so it reaches
                    // onOptionsItemSelected like a normal item tap.
                    menu.performIdentifierAction(itemBasket.getItemId(), 0);
                }
            });
        }

        MenuTintUtils.tintAllIcons(menu, ContextCompat.getColor(getContext(), R.color.color_primaryText));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_live_basket:
                //просмотр корзины
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.mainContainer, CouponTabsFragment.newInstance(LSEventType.Live, true),
                                "tag_baskettabsfragment")
                        .addToBackStack(FavoriteFragment.BACK_STACK_FAVORITES).commit();
                break;

        }
        // The basket case still falls through to the superclass, and its result is returned.
        return super.onOptionsItemSelected(item);
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("ru.talvinex.lsliveservice.line.updated".equals(intent.getAction())
                    || "ru.talvinex.lslineservice.line.need.update".equals(intent.getAction())) {
                // Broadcasts may arrive while the fragment is paused or detached. Refreshing only
                // while resumed keeps getActivity() non-null here.
                if (isResumed()) {
                    // The refresh is posted to the UI thread, since the adapter backs a visible
                    // list.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mAdapter != null) {
                                mAdapter.refreshList();
                            }
                        }
                    });
                }
            }
        }
    };
}
