/*
 * Walks a cash withdrawal at a betting shop against the server. After login the test opens account
 * item 2 and picks cash, then picks the passport in the document dialog and feeds a location. It
 * chooses the city in the shop list and checks the in-city, map and nearest tabs. The nearest list
 * re-sorts when the location moves. Picking its top shop returns to the withdrawal, which is sent
 * for 100, and the server balance must drop by exactly that. The helpers find fragments by type in
 * the activity's fragment manager and count map markers as shown TextViews.
 */
package ru.talvinex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.talvinex.api.model.csc.CscCity;
import ru.talvinex.api.model.csc.CscItem;
import ru.talvinex.fragment.CSCAllFragment;
import ru.talvinex.fragment.CSCInCityFragment;
import ru.talvinex.fragment.CSCMapFragment;
import ru.talvinex.fragment.CSCNearestFragment;
import ru.talvinex.fragment.CSCTabsFragment;
import ru.talvinex.ui.MainActivity;
import ru.talvinex.ui.account.withdrawal.withdrawmoney.WithdrawalMoneyFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The cash withdrawal at a betting shop: the identity document the config asks for, the betting shops of
 * a city, the nearest ones by the device's location and the map; the picked shop fills the
 * withdrawal, which is paid out there.
 */
public class ShopsTest extends TalvinexTestBase {

    @After
    public void logout() {
        // Closes activities the test started and clears the shop it picked, both shared app state,
        // then logs out.
        DepositTest.closeStarted();
        LSAppHelper.setSelectedCsc(null);
        LSAppHelper.logout();
    }

    @Test
    public void cashAtTheNearestShopOfACityIsPaidOutThere() throws Exception {
        AccountTest.logIn();
        final MainActivity main = DepositTest.openAccountItem(this, 2);
        // The balance is read from the server before the withdrawal so the drop can be checked at
        // the end.
        final double before = BetTest.serverBalance();
        WithdrawalTest.pickPayment(main, "Cash at a betting shop");
        waitUntil("the withdrawal screen", () -> DepositTest.current(main) instanceof WithdrawalMoneyFragment);
        // Choosing cash opens the document dialog at once; it must be answered before the screen
        // can be used.
        pickDocument("Passport");

        // The device reports where it is: at the Taganka shop in Moscow
        final Location here = new Location("fused");
        here.setLatitude(55.7391);
        here.setLongitude(37.6534);
        main.onLocationChanged(here);

        // Tapping the shop field opens the city list, whose adapter fills asynchronously.
        main.findViewById(R.id.withdrawalMoneyCscView).performClick();
        idle();
        waitUntil("the cities", () -> DepositTest.current(main) instanceof CSCAllFragment
                && ((CSCAllFragment) DepositTest.current(main)).getListAdapter() != null);
        screenshot(main, "shops_cities");
        final ListView cities = ((CSCAllFragment) DepositTest.current(main)).getListView();
        // The city list mixes item types, so only CscCity rows named Moscow are tapped.
        for (int i = 0; i < cities.getAdapter().getCount(); i++) {
            final Object item = cities.getAdapter().getItem(i);
            if (item instanceof CscCity && "Moscow".equals(((CscCity) item).getName())) {
                cities.getAdapter().getView(i, null, cities).performClick();
            }
        }
        idle();
        waitUntil("the shops", () -> DepositTest.current(main) instanceof CSCTabsFragment
                && list(main, CSCInCityFragment.class) != null);
        // The city is expected to have three shops, which the map below must show as three
        // markers.
        assertEquals(3, list(main, CSCInCityFragment.class).getCount());
        screenshot(main, "shops_in_city");

        final ViewPager pager = main.findViewById(R.id.cscTabsPager);
        // Page 2 is the map; jumping without animation changes the page at once.
        pager.setCurrentItem(2, false);
        // Markers appear after the map page builds its view, so their count is polled.
        waitUntil("the shops on the map", () -> markers(main) == 3);
        screenshot(main, "shops_map");

        pager.setCurrentItem(1, false);
        idle();
        final ListAdapter nearest = list(main, CSCNearestFragment.class);
        // The nearest adapter is kept so the same instance can be checked again after the move.
        assertEquals("Betting shop Taganka", ((CscItem) nearest.getItem(0)).getName());
        screenshot(main, "shops_nearest");
        // The device moves to Tverskaya street: the list follows it
        here.setLatitude(55.7641);
        here.setLongitude(37.6059);
        // The new location re-sorts the same adapter in place, so the held reference sees the new
        // order.
        main.onLocationChanged(here);
        idle();
        assertEquals("Betting shop Tverskaya", ((CscItem) nearest.getItem(0)).getName());
        final ListView rows = page(main, CSCNearestFragment.class).getListView();
        // Taps the nearest shop, which fills the withdrawal and returns to it.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        idle();

        waitUntil("the withdrawal screen", () -> DepositTest.current(main) instanceof WithdrawalMoneyFragment);
        final String shop = ((TextView) main.findViewById(R.id.withdrawalMoneyCscView)).getText().toString();
        // The shop field shows the name, then a comma and more text.
        assertTrue(shop, shop.startsWith("Betting shop Tverskaya, "));
        ((TextView) main.findViewById(R.id.withdrawalMoneyAmountEdit)).setText("100");
        screenshot(main, "shops_withdrawal");
        main.findViewById(R.id.withdrawalMoneyBtn).performClick();
        final String message = DepositTest.answer();
        // (?s) lets .* cross line breaks, so a ten-digit run anywhere in the answer passes.
        assertTrue(message, message.matches("(?s).*\\d{10}.*"));
        // The server balance must fall by the 100 sent, within 0.001 for double rounding.
        assertEquals(before - 100, BetTest.serverBalance(), 0.001);
    }

    /** The document dialog the cash withdrawal opens: OK only after a document is picked. */
    static void pickDocument(String name) throws Exception {
        // Waits until the latest alert dialog is showing with a list, which the document dialog
        // has.
        waitUntil("the documents", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // OK starts disabled; picking a document is what enables it.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        final ListView list = dialog.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Clicks every row whose text starts with the name, so a prefix such as "Passport"
            // matches a longer label.
            if (list.getAdapter().getItem(i).toString().startsWith(name)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        assertTrue(name, dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static ListFragment page(MainActivity main, Class<? extends ListFragment> type) {
        // Looks only at the activity's own manager and returns the first fragment of the type that
        // has a view, or null.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && fragment.getView() != null) {
                return (ListFragment) fragment;
            }
        }
        return null;
    }

    private static ListAdapter list(MainActivity main, Class<? extends ListFragment> type) {
        final ListFragment page = page(main, type);
        // Null when the page is absent, so callers' waits can keep polling.
        return page == null ? null : page.getListAdapter();
    }

    private static int markers(MainActivity main) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof CSCMapFragment && fragment.getView() != null) {
                // Counts markers in the first map fragment that has a view; no such fragment gives
                // 0, keeping the wait going.
                return count((ViewGroup) fragment.getView());
            }
        }
        return 0;
    }

    private static int count(ViewGroup group) {
        int markers = 0;
        for (int i = 0; i < group.getChildCount(); i++) {
            // Counts each shown TextView, including a Button; a ViewGroup is searched recursively,
            // and a hidden TextView adds nothing.
            if (group.getChildAt(i) instanceof TextView && group.getChildAt(i).isShown()) {
                markers++;
            } else if (group.getChildAt(i) instanceof ViewGroup) {
                markers += count((ViewGroup) group.getChildAt(i));
            }
        }
        return markers;
    }
}
