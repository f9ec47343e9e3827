/*
 * Calls the app's own login, account and line code directly, without any screens, and compares
 * what it builds with the server's answers. LSUser is shared across tests, so each test ends by
 * logging out.
 */
package ru.talvinex;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;

import java.util.concurrent.atomic.AtomicReference;

import ru.talvinex.api.callback.LineCallback;
import ru.talvinex.api.model.line.Line;
import ru.talvinex.api.model.user.LSUser;
import ru.talvinex.network.RequestException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The app's own network code against the replacement server: login, the account, the line.
 */
public class NetworkTest extends TalvinexTestBase {

    @After
    public void logout() {
        LSAppHelper.logout();
    }

    @Test
    public void loginThenAccountComeFromTheServer() throws Exception {
        // The assertion expects loginDemo to return ok once the seed user is logged in.
        assertEquals("ok", BetTest.loginDemo());
        assertFalse(LSUser.getInstance().getAccessToken().isEmpty());

        final JSONArray accounts = new JSONArray(get("/api/ExternalBet/Account.json/Get/"
                + LSUser.getInstance().getAccessToken()));
        // The app must hold one account for each entry in the server's account list.
        assertEquals(accounts.length(), LSUser.getInstance().getAccounts().size());
        // The seed user's bookmaker account number.
        assertEquals("40817000000101", LSUser.getInstance().getBookmakerAccount().getAccountNumber());
    }

    @Test
    public void wrongPasswordGivesTheServersMessage() throws Exception {
        final AtomicReference<Throwable> error = new AtomicReference<>();
        // Success is ignored; only the error that ends the login stream is recorded.
        LSApplication.getInstance().getAccountComponent().getAccountService().login("demo", "wrong")
                .subscribe(ok -> { }, error::set);
        waitUntil("the refusal", () -> error.get() != null);
        assertTrue(error.get() instanceof RequestException);
        assertFalse(error.get().getMessage().isEmpty());
        assertFalse(LSUser.getInstance().isLogged());
    }

    @Test
    public void lineHoldsTheServersSports() throws Exception {
        final AtomicReference<Line> line = new AtomicReference<>();
        LSAppHelper.requestLine(new LineCallback() {
            @Override
            public void onComplete(Line aLine) {
                line.set(aLine);
            }

            @Override
            public void onError(String aMsg) {
            }
        });
        waitUntil("the line", () -> line.get() != null);
        // The built line must find a sport node by its nid.
        assertNotNull(line.get().getItemByNid("33"));
    }
}
