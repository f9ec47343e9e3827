// The replacement for the bookmaker's backend, for this project's runs and tests: the services the
// config names — paymentApi (<base>/api), authApi (<base>/auth) and notifications (<base>/push) —
// with the request bodies the app sends and the answers its models read.
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

final class Services {
    private final Bank bank;
    private final Betting betting;
    private final String baseUrl;

    Services(Bank bank, Betting betting, String baseUrl) {
        this.bank = bank;
        this.betting = betting;
        this.baseUrl = baseUrl;
    }

    /** Answers the request if its path is one of these services; false otherwise. */
    boolean handle(Http http, long now) throws IOException, JSONException {
        final String path = http.path;
        if (path.startsWith("/auth/")) {
            return auth(http, path.substring("/auth".length()), now);
        }
        if (path.startsWith("/push/")) {
            return push(http, path.substring("/push".length()), now);
        }
        if (!path.startsWith("/api/")) {
            return false;
        }
        synchronized (bank) {
            betting.settle(now);
            return api(http, path.substring("/api".length()), now);
        }
    }

    // ---- authApi ----

    private boolean auth(Http http, String path, long now) throws IOException, JSONException {
        switch (path) {
            case "/OAuth20/Login.ashx":
                http.sendJson(login(http, false, now));
                return true;
            case "/OAuth20plus/Login.ashx":
                http.sendJson(login(http, true, now));
                return true;
            case "/OAuth20Plus/Registration.svc/RegisterNewClient":
                bank.register(http.json().optJSONObject("userAccount"), true, now);
                http.sendJson(new JSONObject());
                return true;
            default:
                return false;
        }
    }

    /** Form grant_type=password, username, password → {access_token, refresh_token, expires_in}. */
    private JSONObject login(Http http, boolean newAuth, long now) throws JSONException {
        if (!"password".equals(http.param("grant_type"))) {
            throw new Http.ApiError(400, "Unsupported grant type", 0, newAuth);
        }
        final Bank.Session session = bank.login(http.param("username"), http.param("password"), newAuth, now);
        return new JSONObject()
                .put("access_token", session.accessToken)
                .put("refresh_token", session.refreshToken)
                .put("token_type", "bearer")
                .put("expires_in", Bank.TOKEN_SECONDS);
    }

    // ---- notifications ----

    /**
     * RegisterDeviceToken/<token> and Logout/<token> with {deviceInfo:{DeviceToken, Login, IsPublic}};
     * Devices/<login> lists the device tokens registered for the client.
     */
    private boolean push(Http http, String path, long now) throws IOException, JSONException {
        if (path.startsWith("/Devices/")) {
            http.sendJson(new JSONArray(bank.devices(path.substring("/Devices/".length()))));
            return true;
        }
        final boolean register = path.startsWith("/RegisterDeviceToken/");
        if (!register && !path.startsWith("/Logout/")) {
            return false;
        }
        synchronized (bank) {
            final Bank.User user = bank.user(path.substring(path.lastIndexOf('/') + 1), now);
            final JSONObject device = http.json().optJSONObject("deviceInfo");
            final String deviceToken = device == null ? "" : device.optString("DeviceToken");
            if (deviceToken.isEmpty()) {
                throw new Http.ApiError(400, "The device token is missing");
            }
            if (register) {
                user.devices.add(deviceToken);
            } else {
                user.devices.remove(deviceToken);
            }
            http.sendJson(new JSONObject().put("DeviceToken", deviceToken).put("Registered", register));
        }
        return true;
    }

    // ---- paymentApi ----

    private boolean api(Http http, String path, long now) throws IOException, JSONException {
        final String tail = path.substring(path.lastIndexOf('/') + 1);
        if (path.startsWith("/ExternalBet/UserAccount.json/Get/")) {
            http.sendJson(bank.userAccount(bank.user(tail, now)));
        } else if (path.startsWith("/ExternalBet/Account.json/Get/")) {
            http.sendJson(bank.accounts(bank.user(tail, now)));
        } else if (path.equals("/ExternalBet/Lottery.json/Get")) {
            http.sendJson(bank.lotteries(bank.user(http.authorization("OAuth"), now), now));
        } else if (path.equals("/ExternalBet/BetsCheckout.json/GetBetMinMax")) {
            final JSONObject body = http.json();
            bank.user(body.optString("token"), now);
            http.sendJson(betting.minMax(body, now));
        } else if (path.equals("/ExternalBet/BetsCheckout.json/ProcessBet")) {
            final JSONObject body = http.json();
            http.sendJson(betting.processBet(bank.user(body.optString("token"), now), body, now));
        } else if (path.equals("/ExternalBet/BetsCheckout.json/ProcessOrder")) {
            // the app names 403 "forbidden" here, so an unknown token gets that
            final Bank.User user = bank.user(http.authorization("OAuth"), now, 403);
            http.sendJson(betting.processOrder(user, http.json(), now));
        } else if (path.equals("/PersonalFolder/Orders.json/GetHistory")) {
            final JSONObject body = http.json();
            http.sendJson(betting.history(bank.user(body.optString("token"), now), body, now));
        } else if (path.equals("/PersonalFolder/Orders.json/GetCountForPeriod")) {
            final JSONObject body = http.json();
            http.sendJson(betting.countForPeriod(bank.user(body.optString("token"), now), body));
        } else if (path.startsWith("/PersonalFolder/OrderTracking.json/ShowOrder/")) {
            final Betting.Order order = betting.find(tail);
            if (order == null) {
                throw new Http.ApiError(404, "No order with this barcode was found");
            }
            http.sendJson(betting.order(order, now));
        } else if (path.equals("/PersonalFolder/AccountManagement.json/GetSupportedPaymentMethodsForFundsDeposit")) {
            final JSONObject body = http.json();
            bank.bookmaker(bank.user(body.optString("token"), now), body.optJSONObject("account"));
            http.sendJson(bank.methods("depositMethods"));
        } else if (path.equals("/PersonalFolder/AccountManagement.json/Deposit")) {
            final JSONObject body = http.json();
            http.sendJson(bank.deposit(bank.user(body.optString("token"), now), body.optJSONObject("request"), baseUrl, now));
        } else if (path.equals("/PersonalFolder/AccountManagement.json/GetSupportedPaymentMethodsForFundsWithdrawal")) {
            final JSONObject body = http.json();
            bank.bookmaker(bank.user(body.optString("token"), now), body.optJSONObject("account"));
            http.sendJson(bank.methods("withdrawalMethods"));
        } else if (path.equals("/PersonalFolder/AccountManagement.json/GetClientExternalAccounts")) {
            final JSONObject body = http.json();
            http.sendJson(bank.externalAccounts(bank.user(body.optString("token"), now), body.optJSONObject("paymentMethod")));
        } else if (path.startsWith("/PersonalFolder/Documents.json/Get/")) {
            http.sendJson(bank.documents(bank.user(tail, now)));
        } else if (path.equals("/PersonalFolder/AccountManagement.json/Withdraw")) {
            final JSONObject body = http.json();
            http.sendJson(bank.withdraw(bank.user(body.optString("token"), now), body.optJSONObject("request"), now));
        } else if (path.equals("/PersonalFolder/Registration.json/RegisterNewClient")) {
            bank.register(http.json().optJSONObject("userAccount"), false, now);
            http.sendJson(new JSONObject());
        } else if (path.equals("/PersonalFolder/Registration.json/ChangePassword")) {
            final JSONObject account = http.json().optJSONObject("userAccount");
            bank.recoverPassword(account == null ? null : account.optString("EMail"), now);
            http.sendJson(new JSONObject());
        } else if (path.equals("/Info/Countries.json/GetSupportedCountries")) {
            http.sendJson(bank.countries());
        } else if (path.equals("/Info/Currencies.json/GetSupportedCurrencies")) {
            http.sendJson(bank.currencies());
        } else if (path.startsWith("/Info/BetHelp.plist/GetBetType/")) {
            betHelp(http, tail);
        } else if (path.equals("/Shops/Shops.json/GetCountries")) {
            http.sendJson(bank.shopCountries());
        } else if (path.startsWith("/Shops/Shops.json/GetCities/")) {
            http.sendJson(bank.shopCities(tail));
        } else if (path.startsWith("/Shops/Shops.json/GetShops/")) {
            http.sendJson(bank.shops(tail));
        } else {
            return false;
        }
        return true;
    }

    /** The help page of a bet type, by the group Type the event screen's filter names. */
    private static void betHelp(Http http, String type) throws IOException {
        final String title;
        final String text;
        switch (type) {
            case "WIN":
                title = "Result";
                text = "Bet on the result of the match: 1 the home side wins, X a draw, 2 the away side wins.";
                break;
            case "DBL":
                title = "Double chance";
                text = "Double chance covers two of the three results: 1X home win or draw, 12 either side wins, "
                        + "X2 draw or away win.";
                break;
            case "HAN":
                title = "Handicap";
                text = "A handicap is added to the side's score before the result is decided. K1 -1.5 wins if the "
                        + "home side wins by two or more; when the result with the handicap is level, the stake is returned.";
                break;
            case "TTL":
                title = "Total";
                text = "Total: bet on whether both sides together score more (over) or less (under) than the line. "
                        + "When the total equals the line, the stake is returned.";
                break;
            case "ITL1":
                title = "Team 1 total";
                text = "Team 1 total: over or under the line for the goals of the home side alone.";
                break;
            case "ITL2":
                title = "Team 2 total";
                text = "Team 2 total: over or under the line for the goals of the away side alone.";
                break;
            default:
                throw new Http.ApiError(404, "There is no help for this bet type");
        }
        http.sendHtml(200, title, "<p>" + Http.escape(text) + "</p>");
    }
}
