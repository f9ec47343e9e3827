/*
 * Base fragment for line screens. It registers mReceiver for line-updated, update-failed and
 * tablet content-update actions while resumed, and starts a background load of the search cache.
 * This class registers and unregisters mReceiver but never creates it, so subclasses must assign
 * it, and mAdapter, before onResume runs. The options menu shows the line cart count, enables
 * search once the search line is loaded, and opens the cart, search, about and day-filter screens.
 * The day-filter dialog saves the chosen position in preferences and asks the adapter to recompute
 * its filter range.
 */
package ru.talvinex.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import ru.talvinex.LSAppHelper;
import ru.talvinex.LSApplication;
import ru.talvinex.R;
import ru.talvinex.adapter.LineBaseAdapter;
import ru.talvinex.api.callback.LineCallback;
import ru.talvinex.api.model.Ttl;
import ru.talvinex.api.model.line.Line;
import ru.talvinex.helper.LSCartManagerHelper;
import ru.talvinex.helper.LSEventType;
import ru.talvinex.tablet.dialog.TabletBasketTabDialogFragment;
import ru.talvinex.ui.common.view.LSGroupListFragment;
import ru.talvinex.ui.coupon.CouponTabsFragment;
import ru.talvinex.utils.LSDialog;
import ru.talvinex.utils.MenuTintUtils;

/**
 * Базовый фрагмент для отображения линии
 */
public class LineBaseFragment extends LSGroupListFragment {
    /*
     * Настройка пользователя по фильтру линии
     */
    public static final String PREF_LINE_FILTER = "ls_pref_line_filter_position";

    /**
     * Set by subclasses, as LineCategoriesFragment does in onViewCreated. It is registered in
     * onResume and unregistered in onPause.
     */
    protected BroadcastReceiver mReceiver;

    /**
     * Признак загрузки набора событий для поиска
     */
    private static boolean mIsLineSearchLoaded = false;

    /**
     * Адаптер списка
     */
    protected LineBaseAdapter<? extends Ttl> mAdapter;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Paints the list background with the common screen color after the superclass has built
        // the view.
        view.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.all_bkg));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Clears any narrowing left by another screen. A subclass that wants its own filter must
        // set it after calling super.onResume().
        LSAppHelper.resetLineFilter();
        // One receiver handles all three actions, so mReceiver must tell them apart by intent
        // action.
        IntentFilter filter = new IntentFilter("ru.talvinex.lslineservice.line.updated");
        filter.addAction("ru.talvinex.lslineservice.line.updated.failed");
        filter.addAction("ru.talvinex.tablet.dialog.TabletBaseDialogFragment.UPDATE_CONTENT");
        getActivity().registerReceiver(mReceiver, filter);

        // The flag is static, so it is shared by every instance for the process lifetime. It is
        // set before the request starts so that a second resume does not start another load, and
        // nothing here sets it back to false. After the first load, a reload happens only when
        // needLoadSearchCache() returns true.
        if (!mIsLineSearchLoaded || LSAppHelper.needLoadSearchCache()) {
            mIsLineSearchLoaded = true;
            // Runs the search request on a separate thread instead of the main thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    //кэш поиска
                    LSAppHelper.requestSearchLine(new LineCallback() {

                        @Override
                        public void onComplete(Line line) {
                            // The callback can arrive after the fragment is detached.
                            // getActivity() is checked here and again inside the posted runnable,
                            // since it can become null between the two.
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (getActivity() != null && !LSApplication.getInstance().isTablet()) {
                                            // Invalidating the menu calls onPrepareOptionsMenu
                                            // again, which enables the search item now that
                                            // getSearchLine() returns a value.
                                            getActivity().invalidateOptionsMenu();
                                        }
                                    }
                                });
                            }
                        }

                        // Errors are ignored and the flag stays true, so nothing retries until
                        // needLoadSearchCache() asks for it.
                        @Override
                        public void onError(String error) {
                        }
                    });
                }
            }).start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears the filter before the next screen resumes, and unregisters the receiver
        // registered in onResume.
        LSAppHelper.resetLineFilter();
        getActivity().unregisterReceiver(mReceiver);
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // On phones, search stays disabled until the search cache from onResume has loaded.
        if (!LSApplication.getInstance().isTablet()) {
            MenuItem searchItem = menu.findItem(R.id.menu_line_search);
            if (searchItem != null) {
                searchItem.setEnabled(LSAppHelper.getSearchLine() != null);
            }
        }

        // Refreshes the cart badge each time the menu is prepared, so the count follows the cart
        // after invalidateOptionsMenu. The action view is assumed to be a TextView.
        final MenuItem itemBasket = menu.findItem(R.id.menu_line_basket);
        if (itemBasket != null) {
            itemBasket.setEnabled(!LSCartManagerHelper.getCart(LSEventType.Line).isCartEmpty());
            TextView view = (TextView) itemBasket.getActionView();
            view.setEnabled(!LSCartManagerHelper.getCart(LSEventType.Line).isCartEmpty());
            view.setText("" + LSCartManagerHelper.getCart(LSEventType.Line).getCartCount());
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sends a tap on the badge view through the menu, so it is handled by
                    // onOptionsItemSelected.
                    menu.performIdentifierAction(itemBasket.getItemId(), 0);
                }
            });
        }
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Applies the same search and basket setup as onPrepareOptionsMenu to the freshly inflated
        // menu, then tints the icons.
        inflater.inflate(R.menu.menu_line, menu);

        if (!LSApplication.getInstance().isTablet()) {
            MenuItem searchItem = menu.findItem(R.id.menu_line_search);
            if (searchItem != null) {
                searchItem.setEnabled(LSAppHelper.getSearchLine() != null);
            }
        }

        final MenuItem itemBasket = menu.findItem(R.id.menu_line_basket);
        if (itemBasket != null) {
            itemBasket.setEnabled(!LSCartManagerHelper.getCart(LSEventType.Line).isCartEmpty());
            TextView view = (TextView) itemBasket.getActionView();
            view.setEnabled(!LSCartManagerHelper.getCart(LSEventType.Line).isCartEmpty());
            view.setText("" + LSCartManagerHelper.getCart(LSEventType.Line).getCartCount());
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    menu.performIdentifierAction(itemBasket.getItemId(), 0);
                }
            });
        }
        MenuTintUtils.tintAllIcons(menu, ContextCompat.getColor(getContext(), R.color.color_primaryText));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_line_basket:
                //просмотр корзины
                if (LSApplication.getInstance().isTablet()) {
                    TabletBasketTabDialogFragment.showInstance(getActivity(), getFragmentManager());
                } else {
                    // Only the first back-stack entry gets the line back-stack name. For example,
                    // with 0 entries the name is BACK_STACK_LINE, and with 1 or more it is null.
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .replace(R.id.mainContainer, CouponTabsFragment.newInstance(LSEventType.Line, true),
                                    "tag_baskettabsfragment")
                            .addToBackStack(getActivity().getSupportFragmentManager().getBackStackEntryCount() == 0
                                    ? LineCategoriesFragment.BACK_STACK_LINE
                                    : null)
                            .commitAllowingStateLoss();
                }
                // Returning true marks the item as handled, so the superclass is not called.
                return true;
            case R.id.menu_line_search:
                //поиск по линии
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.mainContainer,
                                SearchFragment.newInstance(LSEventType.Line),
                                "tag_searchfragment")
                        .addToBackStack(null)
                        .commitAllowingStateLoss();
                return true;
            case R.id.menu_line_about:
                //описание приложения
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.mainContainer, AboutFragment.newInstance(),
                                "tag_aboutfragment")
                        .addToBackStack(null)
                        .commitAllowingStateLoss();
                return true;
            case R.id.menu_line_filter:
                String[] list = getResources().getStringArray(R.array.filter_days);

                // Falls back to position 4 of filter_days when no choice has been saved yet.
                int position = LSAppHelper.getPreference().getInt(PREF_LINE_FILTER, 4);

                //диалог фильтрации по дням события
                new LSDialog.Builder(getActivity())
                        .choice(list, position, null)
                        .buttons(new int[]{R.string.complete})
                        .positiveHandler(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Reads the selection from the dialog's list view, since the
                                // choice listener passed to the builder is null.
                                int pos = ((AlertDialog) dialogInterface).getListView().getCheckedItemPosition();

                                //сохраним настройку пользователя
                                LSAppHelper.getPreference()
                                        .edit()
                                        .putInt(PREF_LINE_FILTER, pos)
                                        .commit();

                                // The range must be recomputed before notifying, or the list would
                                // redraw with the old day range.
                                if (mAdapter != null) {
                                    mAdapter.updateFilterRange();
                                    mAdapter.notifyDataSetChanged();
                                }
                            }
                        })
                        .show();
                return true;
            default:
                // Items not handled here go to the superclass.
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Обновление набора данных адаптера списка событий
     */
    public void refreshContent() {
        // Re-applies the saved day filter and redraws the list, using the same steps as the filter
        // dialog.
        if (mAdapter != null) {
            mAdapter.updateFilterRange();
            mAdapter.notifyDataSetChanged();
        }
    }
}
