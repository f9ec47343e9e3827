/*
 * Checks that the cabinet's statement, deposit and withdrawal items post to the cabinet address. A
 * WebView shadow records the posted URL and body instead of loading anything. The test logs in and
 * feeds the activity a location, then opens the cabinet from the drawer. It runs each item through
 * open(), which taps it, checks the posted address, the user agent and the AppDevice header,
 * returns the posted form and pops back to the account list. Last, the withdrawal form is posted
 * to the server with HttpURLConnection, and the page must name the account.
 */
package ru.talvinex;

import android.location.Location;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import ru.talvinex.api.model.user.LSUser;
import ru.talvinex.ui.MainActivity;
import ru.talvinex.ui.account.AccountFragment;
import ru.talvinex.ui.webview.WebViewFragment;
import ru.talvinex.utils.Triplet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The web cabinet of the RuCom build: statement, deposit and withdrawal open the config's
 * WebViewAuthorization address in the WebView, posting the token and the page to go to. Runs in
 * the RuCom build alone ({@code mvn -B test -Prucom}).
 */
@Config(shadows = RuComCabinetTest.ShadowPostingWebView.class)
public class RuComCabinetTest extends TalvinexTestBase {

    /** The host's WebView: keeps what the app posts to it. */
    @Implements(WebView.class)
    public static class ShadowPostingWebView extends ShadowWebView {
        /**
         * Package-visible so open() can read them through Shadow.extract; each post overwrites the
         * last one.
         */
        String postedUrl;
        byte[] postedData;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            postedUrl = url;
            postedData = postData;
        }
    }

    @After
    public void logout() {
        // Logs out after the test, so the login does not carry over to other tests.
        LSAppHelper.logout();
    }

    @Test
    public void statementDepositAndWithdrawalPostTheTokenAndTheirPage() throws Exception {
        AccountTest.logIn();
        final MainActivity main = startMain();
        final Location here = new Location("fused");
        here.setLatitude(55.7391);
        here.setLongitude(37.6534);
        // The location is handed to the activity directly; its longitude and latitude come back as
        // the "|Long=…|Lat=…" suffix checked in open().
        main.onLocationChanged(here);
        LoginTest.open((DrawerLayout) main.findViewById(R.id.drawerLayout));
        LoginTest.pick((NavigationView) main.findViewById(R.id.navigationView), R.id.drawer_menu_cabinet);
        waitUntil("the balance", () -> main.findViewById(R.id.accountBalanceView).isShown());
        screenshot(main, "rucom_account");

        // The token is URL-encoded as it appears in the form, while the account number goes in
        // raw.
        final String token = URLEncoder.encode(LSUser.getInstance().getAccessToken(), "UTF-8");
        final String account = LSUser.getInstance().getBookmakerAccount().getAccountNumber();
        final String cabinet = SERVER + "/content/cabinet.html";
        // The redirect path is encoded, with slashes as %2F, e.g.
        // /PersonalFolder/Accounts/Statement/<account>; deposit and withdrawal add a trailing /1.
        assertEquals("token=" + token + "&redirectUrl=%2FPersonalFolder%2FAccounts%2FStatement%2F" + account,
                open(main, R.string.ru_com_extract_bets, cabinet));
        assertEquals("token=" + token + "&redirectUrl=%2FPersonalFolder%2FAccounts%2FDeposit%2F" + account + "%2F1",
                open(main, R.string.account_deposit_title, cabinet));
        final String withdrawal = open(main, R.string.account_withdrawal_title, cabinet);
        assertEquals("token=" + token + "&redirectUrl=%2FPersonalFolder%2FAccounts%2FWithdrawal%2F" + account + "%2F1", withdrawal);

        // The cabinet knows the client by the posted token
        final String page = post(cabinet, withdrawal);
        assertTrue(page, page.contains(account));
    }

    /** Taps the item and returns the form the WebView posted to the address. */
    private static String open(MainActivity main, int title, String address) throws Exception {
        final ListView list = main.findViewById(R.id.accountItemsList);
        // Taps every row whose Triplet's first value equals the title text, without stopping at
        // the first match.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (main.getString(title).equals(((Triplet<?, ?, ?>) list.getAdapter().getItem(i)).getFirst())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        idle();
        final WebViewFragment screen = (WebViewFragment) DepositTest.current(main);
        final WebView web = screen.getView().findViewById(R.id.webView);
        final ShadowPostingWebView shadow = Shadow.extract(web);
        assertEquals(address, shadow.postedUrl);
        // The WebView's user agent must end with the location suffix, longitude before latitude.
        assertTrue(web.getSettings().getUserAgentString(), web.getSettings().getUserAgentString().endsWith("|Long=37.6534|Lat=55.7391"));
        // The pages the cabinet goes on to are loaded with the AppDevice header
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, address);
        assertTrue(shadowOf(web).getLastAdditionalHttpHeaders().toString(),
                shadowOf(web).getLastAdditionalHttpHeaders().get("AppDevice").endsWith("|Long=37.6534|Lat=55.7391"));
        screenshot(main, "rucom_" + main.getResources().getResourceEntryName(title));
        // The body is read before the pop below, while the fragment's WebView is still at hand.
        final String form = new String(shadow.postedData, StandardCharsets.UTF_8);
        // Pops down to and including the BACK_STACK_ACCOUNT entry and idles, so the next call
        // finds the account items list again.
        main.getSupportFragmentManager().popBackStackImmediate(AccountFragment.BACK_STACK_ACCOUNT,
                FragmentManager.POP_BACK_STACK_INCLUSIVE);
        idle();
        return form;
    }

    private static String post(String address, String form) throws Exception {
        final HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        // Fails on any status but 200 before the body is read.
        assertEquals(200, connection.getResponseCode());
        try (Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8")) {
            // The \A delimiter matches only at the input's start, so next() returns the whole body
            // as one token.
            return scanner.useDelimiter("\\A").next();
        }
    }
}
