package ru.talvinex;

import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.widget.ListView;
import android.widget.TabHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import ru.talvinex.api.model.user.LSUser;
import ru.talvinex.fragment.AccountMyBetsFragment;
import ru.talvinex.fragment.AccountTabsFragment;
import ru.talvinex.ui.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * J18: my bets from the drawer: the tabs and the server's history of the logged-in client.
 */
public class MyBetsTest extends TalvinexTestBase {

    @After
    public void logout() {
        LSAppHelper.logout();
    }

    @Test
    public void myBetsListsTheServersHistoryInItsTabs() throws Exception {
        AccountTest.logIn();
        final MainActivity main = startMain();
        LoginTest.open((DrawerLayout) main.findViewById(R.id.drawerLayout));
        LoginTest.pick((NavigationView) main.findViewById(R.id.navigationView), R.id.drawer_menu_list_bet);
        final Fragment tabs = main.getSupportFragmentManager().findFragmentById(R.id.mainContainer);
        assertTrue(tabs instanceof AccountTabsFragment);
        final TabHost host = main.findViewById(android.R.id.tabhost);
        waitUntil("the tabs", () -> host.getCurrentTabTag() != null);

        final int total = history("Undefined").getInt("TotalRows");
        waitUntil("the history", () -> {
            final AccountMyBetsFragment list = findList(tabs);
            return list != null && list.getListView() != null
                    && (list.getListAdapter() != null || findText(list.getView(), main.getString(R.string.account_no_bet)) != null);
        });
        final ListView rows = findList(tabs).getListView();
        // The footer row of the paging is not an order.
        assertEquals(Math.min(total, 20), rows.getAdapter() == null ? 0 : rows.getAdapter().getCount() - rows.getFooterViewsCount());
        screenshot(main, "my_bets");
    }

    private static AccountMyBetsFragment findList(Fragment tabs) {
        final java.util.List<Fragment> all = new java.util.ArrayList<>(tabs.getChildFragmentManager().getFragments());
        all.addAll(tabs.getFragmentManager().getFragments());
        for (Fragment child : all) {
            if (child instanceof AccountMyBetsFragment && child.isVisible()) {
                return (AccountMyBetsFragment) child;
            }
        }
        return null;
    }

    private static JSONObject history(String state) throws Exception {
        final HttpURLConnection connection = (HttpURLConnection) new URL(SERVER + "/api/PersonalFolder/Orders.json/GetHistory").openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.getOutputStream().write(new JSONObject().put("token", LSUser.getInstance().getAccessToken())
                .put("filter", new JSONObject().put("CalculationState", state)).put("maximumRow", "20").toString().getBytes("UTF-8"));
        try (Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8")) {
            return new JSONObject(scanner.useDelimiter("\\A").next());
        }
    }
}
