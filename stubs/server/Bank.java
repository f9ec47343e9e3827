// The replacement for the bookmaker's backend, for this project's runs and tests: the clients and
// their money. Users (seeded from users.json, more by registration), sessions whose tokens expire,
// bookmaker and bonus accounts, freebet tickets, saved cards, documents, payments, and a mail outbox
// standing in for the e-mails a client would get. All of it lives in memory.
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

final class Bank {
    static final long TOKEN_SECONDS = 3600;

    /** Login error codes the app knows (LoginErrorHelper). */
    static final int PASSWORD_EXPIRED = 57016;
    static final int USER_NOT_FOUND = 57017;
    static final int USER_BLOCKED = 57018;

    static final class Account {
        final long id;
        final String number;
        final String type;
        double balance;

        Account(long id, String number, String type, double balance) {
            this.id = id;
            this.number = number;
            this.type = type;
            this.balance = balance;
        }

        JSONObject json() throws JSONException {
            return new JSONObject()
                    .put("ID", id)
                    .put("Number", number)
                    .put("Type", type)
                    .put("Balance", Http.round2(balance))
                    .put("BalanceLocalizedString", Http.money(balance))
                    .put("Currency", new JSONObject().put("Alpha3EngName", "RUR"));
        }
    }

    static final class Ticket {
        final String lottery;
        final String lotteryTitle;
        final long number;
        final double value;
        final long created;
        final long expires;
        boolean used;

        Ticket(String lottery, String lotteryTitle, long number, double value, long created, long expires) {
            this.lottery = lottery;
            this.lotteryTitle = lotteryTitle;
            this.number = number;
            this.value = value;
            this.created = created;
            this.expires = expires;
        }
    }

    static final class User {
        String login;
        String password;
        String email;
        String firstName;
        String middleName;
        String lastName;
        String gender;
        String birthDate;
        String country;
        String city;
        String mobilePhone;
        String clientNumber;
        boolean emailConfirmed;
        boolean mobileConfirmed;
        int confirmStatus;
        boolean blocked;
        boolean passwordExpired;
        Account bookmaker;
        Account bonus;
        final List<Ticket> tickets = new ArrayList<>();
        /** Saved bank cards: mask (digits and X) and expiry "yyyy-MM". */
        final Map<String, String> cards = new LinkedHashMap<>();
        /** Identity documents: ID and name. */
        final Map<String, String> documents = new LinkedHashMap<>();
        final Set<String> devices = new LinkedHashSet<>();
    }

    static final class Session {
        final String accessToken;
        final String refreshToken;
        final User user;
        final long expires;

        Session(String accessToken, String refreshToken, User user, long expires) {
            this.accessToken = accessToken;
            this.refreshToken = refreshToken;
            this.user = user;
            this.expires = expires;
        }
    }

    static final class Mail {
        final String to;
        final String subject;
        final String text;
        final long time;

        Mail(String to, String subject, String text, long time) {
            this.to = to;
            this.subject = subject;
            this.text = text;
            this.time = time;
        }
    }

    final List<User> users = new ArrayList<>();
    final List<Mail> outbox = new ArrayList<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final JSONObject info;
    private long nextAccountId = 1;
    private long nextClient = 1_000_001;

    Bank(JSONObject usersData, JSONObject info, long now) throws JSONException {
        this.info = info;
        final JSONArray list = usersData.getJSONArray("users");
        for (int i = 0; i < list.length(); i++) {
            users.add(seed(list.getJSONObject(i), now));
        }
    }

    private User seed(JSONObject data, long now) throws JSONException {
        final User user = new User();
        user.login = data.getString("login");
        user.password = data.getString("password");
        user.email = data.getString("email");
        user.firstName = data.optString("firstName");
        user.middleName = data.optString("middleName");
        user.lastName = data.optString("lastName");
        user.gender = data.optString("gender", "Male");
        user.birthDate = data.optString("birthDate") + "T00:00:00";
        user.country = data.optString("country", "RU");
        user.city = data.optString("city");
        user.mobilePhone = data.optString("mobilePhone");
        user.emailConfirmed = data.optBoolean("emailConfirmed", true);
        user.mobileConfirmed = data.optBoolean("mobileConfirmed", true);
        user.confirmStatus = data.optInt("confirmStatus", 1);
        user.blocked = data.optBoolean("blocked");
        user.passwordExpired = data.optBoolean("passwordExpired");
        user.clientNumber = String.valueOf(nextClient++);
        // A client whose e-mail is not confirmed yet has no bookmaker account.
        user.bookmaker = data.has("accountNumber")
                ? new Account(nextAccountId++, data.getString("accountNumber"), "Bookmaker", data.getDouble("balance")) : null;
        user.bonus = new Account(nextAccountId++, data.getString("bonusAccountNumber"), "Bonus", data.optDouble("bonusBalance", 0));
        final JSONArray tickets = data.optJSONArray("freebets");
        for (int i = 0; tickets != null && i < tickets.length(); i++) {
            final JSONObject t = tickets.getJSONObject(i);
            user.tickets.add(new Ticket(t.getString("lottery"), t.getString("lotteryTitle"), t.getLong("number"),
                    t.getDouble("value"), now - t.optLong("createdDaysAgo", 1) * 86_400_000L,
                    now + t.optLong("expiresInDays", 30) * 86_400_000L));
        }
        final JSONArray cards = data.optJSONArray("cards");
        for (int i = 0; cards != null && i < cards.length(); i++) {
            user.cards.put(cards.getJSONObject(i).getString("mask"), cards.getJSONObject(i).getString("validThru"));
        }
        final JSONArray documents = data.optJSONArray("documents");
        for (int i = 0; documents != null && i < documents.length(); i++) {
            user.documents.put(documents.getJSONObject(i).getString("id"), documents.getJSONObject(i).getString("name"));
        }
        return user;
    }

    // ---- sessions ----

    /** Password grant; the new auth service wants the error as JSON with a code. */
    synchronized Session login(String username, String password, boolean newAuth, long now) {
        if (username == null || username.trim().isEmpty() || password == null || password.isEmpty()) {
            throw new Http.ApiError(400, "Enter the login and the password", USER_NOT_FOUND, newAuth);
        }
        final User user = find(username.trim());
        if (user == null || !user.password.equals(password)) {
            throw new Http.ApiError(400, "Wrong login or password", USER_NOT_FOUND, newAuth);
        }
        if (user.blocked) {
            throw new Http.ApiError(400, "The account is blocked. Please contact support", USER_BLOCKED, newAuth);
        }
        if (user.passwordExpired) {
            throw new Http.ApiError(400, "The password has expired. Please restore it by e-mail", PASSWORD_EXPIRED, newAuth);
        }
        final Session session = new Session(token(), token(), user, now + TOKEN_SECONDS * 1000);
        sessions.put(session.accessToken, session);
        return session;
    }

    /** The user of a valid token, or a 401 refusal. */
    synchronized User user(String token, long now) {
        return user(token, now, 401);
    }

    synchronized User user(String token, long now, int status) {
        final Session session = token == null ? null : sessions.get(token);
        if (session == null) {
            throw new Http.ApiError(status, "Authorization is required. Please log in");
        }
        if (now >= session.expires) {
            sessions.remove(token);
            throw new Http.ApiError(status, "The session has expired. Please log in again");
        }
        return session.user;
    }

    /** The device tokens registered for pushes to the client, none for an unknown login. */
    synchronized List<String> devices(String login) {
        final User user = find(login);
        return user == null ? new ArrayList<String>() : new ArrayList<>(user.devices);
    }

    private User find(String loginOrEmail) {
        for (User user : users) {
            if (user.login.equalsIgnoreCase(loginOrEmail) || user.email.equalsIgnoreCase(loginOrEmail)) {
                return user;
            }
        }
        return null;
    }

    private String token() {
        final StringBuilder text = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            text.append(String.format("%02x", random.nextInt(256)));
        }
        return text.toString();
    }

    String digits(int count) {
        final StringBuilder text = new StringBuilder();
        text.append(1 + random.nextInt(9));
        for (int i = 1; i < count; i++) {
            text.append(random.nextInt(10));
        }
        return text.toString();
    }

    // ---- registration and passwords ----

    synchronized void register(JSONObject account, boolean newAuth, long now) throws JSONException {
        if (account == null) {
            throw new Http.ApiError(400, "The request has no client data", 1, newAuth);
        }
        final String email = account.optString("EMail").trim();
        final String password = account.optString("Password");
        final String firstName = account.optString("FirstName").trim();
        final String lastName = account.optString("LastName").trim();
        final String country = account.optString("CountryCode");
        if (firstName.isEmpty() || lastName.isEmpty()) {
            throw new Http.ApiError(400, "Enter the first and the last name", 2, newAuth);
        }
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new Http.ApiError(400, "Enter a valid e-mail address", 3, newAuth);
        }
        if (find(email) != null) {
            throw new Http.ApiError(400, "A client with this e-mail is already registered", 4, newAuth);
        }
        if (password.length() < 6) {
            throw new Http.ApiError(400, "The password must have at least 6 characters", 5, newAuth);
        }
        if (!account.optBoolean("OfferAccepted")) {
            throw new Http.ApiError(400, "The offer must be accepted", 6, newAuth);
        }
        final JSONObject countryInfo = country(country);
        if (countryInfo == null) {
            throw new Http.ApiError(400, "Registration from this country is not supported", 7, newAuth);
        }
        // The phone may be of another supported country than the residence, as the app lets pick.
        final String phone = account.optString("MobilePhone");
        if (!phone.isEmpty() && !isSupportedPhone(phone)) {
            throw new Http.ApiError(400, "Enter a valid mobile phone number", 8, newAuth);
        }
        final String birth = account.optString("BirthDate");
        final Calendar adult = Calendar.getInstance();
        adult.setTimeInMillis(now);
        adult.add(Calendar.YEAR, -18);
        try {
            final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            if (format.parse(birth).getTime() > adult.getTimeInMillis()) {
                throw new Http.ApiError(400, "Registration is open from the age of 18", 9, newAuth);
            }
        } catch (ParseException e) {
            throw new Http.ApiError(400, "Enter the date of birth", 9, newAuth);
        }
        final User user = new User();
        user.login = email;
        user.email = email;
        user.password = password;
        user.firstName = firstName;
        user.middleName = account.optString("MiddleName").trim();
        user.lastName = lastName;
        user.gender = "Female".equals(account.optString("Gender")) ? "Female" : "Male";
        user.birthDate = birth.substring(0, 19);
        user.country = country;
        user.city = account.optString("City");
        user.mobilePhone = phone;
        user.clientNumber = String.valueOf(nextClient++);
        user.bookmaker = new Account(nextAccountId++, "40817" + digits(9), "Bookmaker", 0);
        user.bonus = new Account(nextAccountId++, "40818" + digits(9), "Bonus", 0);
        users.add(user);
        outbox.add(new Mail(email, "Welcome", "Dear " + firstName + ", your registration is complete. "
                + "Log in with your e-mail " + email + " and your password.", now));
    }

    /** Password recovery: a new password is set and mailed to the client. */
    synchronized void recoverPassword(String email, long now) {
        final User user = email == null ? null : find(email.trim());
        if (user == null || !user.email.equalsIgnoreCase(email.trim())) {
            throw new Http.ApiError(400, "No client with this e-mail was found");
        }
        user.password = digits(8);
        user.passwordExpired = false;
        outbox.add(new Mail(user.email, "Password recovery", "Your new password: " + user.password, now));
        System.out.println("[server] mail to " + user.email + ": your new password is " + user.password);
    }

    // ---- reference data ----

    JSONArray countries() throws JSONException {
        return info.getJSONArray("countries");
    }

    private boolean isSupportedPhone(String phone) throws JSONException {
        final JSONArray countries = countries();
        for (int i = 0; i < countries.length(); i++) {
            final JSONObject country = countries.getJSONObject(i);
            final String prefix = "+" + country.getString("PhoneCode");
            if (phone.startsWith(prefix) && phone.substring(prefix.length()).matches(country.getString("PhonePattern"))) {
                return true;
            }
        }
        return false;
    }

    JSONObject country(String alpha2) throws JSONException {
        final JSONArray countries = countries();
        for (int i = 0; i < countries.length(); i++) {
            if (countries.getJSONObject(i).getString("Alpha2EngName").equals(alpha2)) {
                return countries.getJSONObject(i);
            }
        }
        return null;
    }

    JSONArray currencies() throws JSONException {
        return info.getJSONArray("currencies");
    }

    JSONArray shopCountries() throws JSONException {
        final JSONArray result = new JSONArray();
        final JSONArray countries = info.getJSONArray("shops");
        for (int i = 0; i < countries.length(); i++) {
            final JSONObject country = countries.getJSONObject(i);
            result.put(new JSONObject().put("ID", country.getInt("ID")).put("LocalizedName", country.getString("LocalizedName")));
        }
        return result;
    }

    JSONArray shopCities(String countryId) throws JSONException {
        final JSONArray countries = info.getJSONArray("shops");
        for (int i = 0; i < countries.length(); i++) {
            final JSONObject country = countries.getJSONObject(i);
            if (String.valueOf(country.getInt("ID")).equals(countryId)) {
                final JSONArray result = new JSONArray();
                final JSONArray cities = country.getJSONArray("cities");
                for (int c = 0; c < cities.length(); c++) {
                    result.put(new JSONObject().put("ID", cities.getJSONObject(c).getInt("ID"))
                            .put("LocalizedName", cities.getJSONObject(c).getString("LocalizedName")));
                }
                return result;
            }
        }
        throw new Http.ApiError(404, "Unknown country");
    }

    /** The shops of a city, each with its address and map position. */
    JSONArray shops(String cityId) throws JSONException {
        final JSONArray countries = info.getJSONArray("shops");
        for (int i = 0; i < countries.length(); i++) {
            final JSONObject country = countries.getJSONObject(i);
            final JSONArray cities = country.getJSONArray("cities");
            for (int c = 0; c < cities.length(); c++) {
                final JSONObject city = cities.getJSONObject(c);
                if (String.valueOf(city.getInt("ID")).equals(cityId)) {
                    final JSONArray result = new JSONArray();
                    final JSONArray shops = city.getJSONArray("shops");
                    for (int s = 0; s < shops.length(); s++) {
                        final JSONObject shop = shops.getJSONObject(s);
                        result.put(new JSONObject()
                                .put("ID", shop.getLong("ID"))
                                .put("LocalizedName", shop.getString("LocalizedName"))
                                .put("Address", new JSONObject()
                                        .put("StreetAddress", shop.getString("StreetAddress"))
                                        .put("City", new JSONObject().put("ID", city.getInt("ID")).put("LocalizedName", city.getString("LocalizedName")))
                                        .put("Country", new JSONObject().put("ID", country.getInt("ID")))
                                        .put("Coordinate", new JSONObject()
                                                .put("DefaultZoomLevel", 15)
                                                .put("Latitude", shop.getDouble("Latitude"))
                                                .put("Longitude", shop.getDouble("Longitude")))));
                    }
                    return result;
                }
            }
        }
        throw new Http.ApiError(404, "Unknown city");
    }

    boolean shopExists(String shopId) throws JSONException {
        final JSONArray countries = info.getJSONArray("shops");
        for (int i = 0; i < countries.length(); i++) {
            final JSONArray cities = countries.getJSONObject(i).getJSONArray("cities");
            for (int c = 0; c < cities.length(); c++) {
                final JSONArray shops = cities.getJSONObject(c).getJSONArray("shops");
                for (int s = 0; s < shops.length(); s++) {
                    if (String.valueOf(shops.getJSONObject(s).getLong("ID")).equals(shopId)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    // ---- the client's own data ----

    JSONObject userAccount(User user) throws JSONException {
        return new JSONObject()
                .put("Number", user.clientNumber)
                .put("FirstName", user.firstName)
                .put("MiddleName", user.middleName)
                .put("LastName", user.lastName)
                .put("BirthDate", user.birthDate)
                .put("EmailConfirmed", user.emailConfirmed)
                .put("MobileConfirmed", user.mobileConfirmed)
                .put("ConfirmStatus", user.confirmStatus);
    }

    JSONArray accounts(User user) throws JSONException {
        final JSONArray accounts = new JSONArray();
        if (user.bookmaker != null) {
            accounts.put(user.bookmaker.json());
        }
        return accounts.put(user.bonus.json());
    }

    /** The client's bookmaker account by number, or a refusal. */
    Account bookmaker(User user, JSONObject account) {
        final String number = account == null ? null : account.optString("Number");
        if (number == null || user.bookmaker == null || !number.equals(user.bookmaker.number)) {
            throw new Http.ApiError(400, "Unknown account number");
        }
        return user.bookmaker;
    }

    /** Unused, unexpired tickets grouped by lottery: [{Name, LclzName, Tickets:[...]}]. */
    JSONArray lotteries(User user, long now) throws JSONException {
        final Map<String, JSONObject> lotteries = new LinkedHashMap<>();
        for (Ticket ticket : user.tickets) {
            if (ticket.used || ticket.expires <= now) {
                continue;
            }
            JSONObject lottery = lotteries.get(ticket.lottery);
            if (lottery == null) {
                lottery = new JSONObject().put("Name", ticket.lottery).put("LclzName", ticket.lotteryTitle).put("Tickets", new JSONArray());
                lotteries.put(ticket.lottery, lottery);
            }
            lottery.getJSONArray("Tickets").put(new JSONObject()
                    .put("Created", Http.utc(ticket.created))
                    .put("Expire", Http.utc(ticket.expires))
                    .put("Number", ticket.number)
                    .put("Value", Http.amount(ticket.value).put("Currency", new JSONObject().put("Alpha3EngName", "RUR"))));
        }
        return Http.array(lotteries.values());
    }

    Ticket ticket(User user, long number) {
        for (Ticket ticket : user.tickets) {
            if (ticket.number == number) {
                return ticket;
            }
        }
        return null;
    }

    // ---- payments ----

    static final class Payment {
        final String id;
        final User user;
        final String kind;
        final String method;
        final double amount;
        final String external;
        final long time;

        Payment(String id, User user, String kind, String method, double amount, String external, long time) {
            this.id = id;
            this.user = user;
            this.kind = kind;
            this.method = method;
            this.amount = amount;
            this.external = external;
            this.time = time;
        }
    }

    final Map<String, Payment> payments = new LinkedHashMap<>();

    /** The methods of a list in info.json, with the four fields the app reads. */
    JSONArray methods(String list) throws JSONException {
        final JSONArray result = new JSONArray();
        final JSONArray methods = info.getJSONArray(list);
        for (int i = 0; i < methods.length(); i++) {
            final JSONObject method = methods.getJSONObject(i);
            final JSONObject entry = new JSONObject()
                    .put("Name", method.getString("Name"))
                    .put("LocalizedName", method.getString("LocalizedName"))
                    .put("CategoryName", method.getString("CategoryName"))
                    .put("LclzCategoryName", method.getString("LclzCategoryName"));
            if (method.has("AdditionalTitle")) {
                entry.put("AdditionalTitle", method.getString("AdditionalTitle"));
            }
            result.put(entry);
        }
        return result;
    }

    private JSONObject method(String list, String name) throws JSONException {
        final JSONArray methods = info.getJSONArray(list);
        for (int i = 0; i < methods.length(); i++) {
            if (methods.getJSONObject(i).getString("Name").equals(name)) {
                return methods.getJSONObject(i);
            }
        }
        return null;
    }

    /**
     * A deposit: the money is credited at once. A card payment is answered with the page of the
     * payment (NavigateURL), the others with the payment number the client confirms by SMS.
     */
    synchronized JSONObject deposit(User user, JSONObject request, String baseUrl, long now) throws JSONException {
        if (request == null) {
            throw new Http.ApiError(400, "The request has no payment");
        }
        final Account account = bookmaker(user, request.optJSONObject("Account"));
        final JSONObject method = method("depositMethods", request.optString("PaymentSystem"));
        if (method == null) {
            throw new Http.ApiError(400, "This payment method is not supported");
        }
        final double amount;
        try {
            amount = Double.parseDouble(request.optString("Amount").trim().replace(',', '.').replace(" ", ""));
        } catch (NumberFormatException e) {
            throw new Http.ApiError(400, "Enter the amount");
        }
        if (amount < method.getDouble("min") || amount > method.getDouble("max")) {
            throw new Http.ApiError(400, "The amount must be from " + Http.money(method.getDouble("min"))
                    + " to " + Http.money(method.getDouble("max")));
        }
        final boolean card = "BANKINGCARD".equals(method.getString("Name"));
        final String external = request.optString("ExternalAccountNumber").replaceAll("[^0-9]", "");
        if (!card && (external.length() < 10 || external.length() > 15)) {
            throw new Http.ApiError(400, "Enter the phone number of the payment");
        }
        final Payment payment = new Payment(digits(10), user, "Deposit", method.getString("Name"), Http.round2(amount),
                external, now);
        payments.put(payment.id, payment);
        account.balance += payment.amount;
        final JSONObject answer = new JSONObject().put("PaymentID", payment.id);
        if (card) {
            answer.put("Type", "NavigateURL").put("NavigateURL", baseUrl + "/pay/" + payment.id);
        } else {
            answer.put("Type", "PaymentID");
        }
        return answer;
    }

    /** The saved cards; the app reads each element as an object. */
    JSONObject externalAccounts(User user, JSONObject paymentMethod) throws JSONException {
        final JSONArray accounts = new JSONArray();
        if (paymentMethod != null && "BANKINGCARD".equals(paymentMethod.optString("Name"))) {
            for (String mask : user.cards.keySet()) {
                accounts.put(new JSONObject().put("Number", mask));
            }
        }
        return new JSONObject().put("Accounts", accounts);
    }

    JSONArray documents(User user) throws JSONException {
        final JSONArray result = new JSONArray();
        for (Map.Entry<String, String> document : user.documents.entrySet()) {
            result.put(new JSONObject().put("ID", document.getKey()).put("LocalizedName", document.getValue()));
        }
        return result;
    }

    /**
     * A withdrawal: checked against the method (card, wallet, or cash at a shop with a document)
     * and the balance, which it reduces.
     */
    synchronized JSONObject withdraw(User user, JSONObject request, long now) throws JSONException {
        if (request == null) {
            throw new Http.ApiError(400, "The request has no payment");
        }
        final Account account = bookmaker(user, request.optJSONObject("Account"));
        final String name = request.optString("PaymentSystem");
        final JSONObject method = method("withdrawalMethods", name);
        if (method == null) {
            throw new Http.ApiError(400, "This payment method is not supported");
        }
        final double amount = request.optDouble("Amount", Double.NaN);
        if (Double.isNaN(amount) || amount != Math.floor(amount) || amount <= 0) {
            throw new Http.ApiError(400, "Enter the amount in whole roubles");
        }
        if (amount < method.getDouble("min")) {
            throw new Http.ApiError(400, "The smallest withdrawal is " + Http.money(method.getDouble("min")));
        }
        if (amount > account.balance) {
            throw new Http.ApiError(400, "The amount is more than the balance of the account");
        }
        final JSONObject document = request.optJSONObject("Document");
        if (method.optBoolean("document") && document == null) {
            throw new Http.ApiError(400, "Choose an identity document");
        }
        if (document != null && !user.documents.containsKey(document.optString("ID"))) {
            throw new Http.ApiError(400, "Unknown identity document");
        }
        String external = request.optString("ExternalAccountNumber");
        if ("INTERNAL".equals(name)) {
            final JSONObject shop = request.optJSONObject("ShopProfile");
            if (shop == null || !shopExists(shop.optString("ID"))) {
                throw new Http.ApiError(400, "Choose the betting shop where the money will be paid out");
            }
            external = "shop " + shop.optString("ID");
        } else if ("BANKINGCARD".equals(name)) {
            final String validThru = cardOf(user, external);
            if (validThru == null) {
                throw new Http.ApiError(400, "The card number does not match a saved card");
            }
            final String sent = request.optString("BankingCardValidThru");
            if (sent.length() < 7 || !sent.substring(0, 7).equals(validThru)) {
                throw new Http.ApiError(400, "The card's expiry date is wrong");
            }
        } else if (external.replaceAll("[^0-9A-Za-z]", "").length() < 6) {
            throw new Http.ApiError(400, "Enter the number of the wallet");
        }
        final Payment payment = new Payment(digits(10), user, "Withdrawal", name, amount, external, now);
        payments.put(payment.id, payment);
        account.balance -= amount;
        return new JSONObject().put("PaymentID", payment.id);
    }

    /**
     * The expiry ("yyyy-MM") of the saved card a number stands for, compared digit by digit with
     * the mask (X = any digit), or null.
     */
    private static String cardOf(User user, String number) {
        final String digits = number == null ? "" : number.replaceAll("[^0-9]", "");
        for (Map.Entry<String, String> card : user.cards.entrySet()) {
            final String mask = card.getKey();
            boolean same = digits.length() == mask.length();
            for (int i = 0; same && i < mask.length(); i++) {
                same = mask.charAt(i) == 'X' || mask.charAt(i) == digits.charAt(i);
            }
            if (same) {
                return card.getValue();
            }
        }
        return null;
    }
}
