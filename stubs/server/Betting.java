// The replacement for the bookmaker's backend, for this project's runs and tests: stake limits,
// bets checked and booked into orders, orders settled when their events end, and the order history.
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class Betting {
    /** Texts the app's coupon recognises (LSCartManagerBase) to fetch and show the allowed range. */
    static final String ERR_VAL_BIG = "На данное время превышена максимальная сумма";
    static final String ERR_VAL_LOW = "Сумма ставки меньше минимальной";

    private static final double MIN_STAKE = 10;
    /** Error codes of ProcessingResult. */
    private static final int CLOSED = 1;
    private static final int ODDS_CHANGED = 2;
    private static final int TOO_LOW = 3;
    private static final int TOO_HIGH = 4;
    private static final int NO_MONEY = 5;
    private static final int SAME_EVENT = 6;
    private static final int INVALID = 7;

    /** A bet that cannot be taken, with its ProcessingResult code. */
    static final class Refusal extends Exception {
        private static final long serialVersionUID = 1L;

        final int code;

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    static final class Order {
        String barcode;
        Bank.User user;
        long created;
        /** The money staked; 0 for a freebet, whose stake is the ticket's value. */
        double stake;
        double ticketValue;
        String betType;
        int dimension;
        double bonusRate;
        final List<Pick> picks = new ArrayList<>();
        final List<String> states = new ArrayList<>();
        final List<int[]> scores = new ArrayList<>();
        boolean calculated;
        double winnings;
        double bonus;
    }

    private final Bank bank;
    private final LineFeed line;
    private final LiveFeed live;
    final List<Order> orders = new ArrayList<>();

    Betting(Bank bank, LineFeed line, LiveFeed live) {
        this.bank = bank;
        this.line = line;
        this.live = live;
    }

    // ---- outcomes and limits ----

    private boolean isLive(long outcomeId) {
        return live.hasEvent(outcomeId / 1000);
    }

    private Pick current(long outcomeId, long now) throws JSONException {
        return isLive(outcomeId) ? live.pick(outcomeId, now) : line.pick(outcomeId, now);
    }

    /** Smallest and largest stake on an outcome; a closed or unknown one takes none. */
    private static double[] limits(Pick pick) {
        if (pick == null || !pick.open) {
            return new double[]{0, 0};
        }
        final double max = pick.live ? Math.min(10_000, 20_000 / pick.odds()) : Math.min(50_000, 100_000 / pick.odds());
        return new double[]{MIN_STAKE, Math.floor(max)};
    }

    /** GetBetMinMax: [{OutcomeID, MinAmount, MaxAmount, Currency, ...LocalizedString}]. */
    synchronized JSONArray minMax(JSONObject body, long now) throws JSONException {
        final JSONArray bets = body.optJSONArray("betsCollection");
        final JSONArray result = new JSONArray();
        for (int i = 0; bets != null && i < bets.length(); i++) {
            final long outcomeId = bets.getJSONObject(i).optLong("OutcomeID");
            final double[] limits = limits(current(outcomeId, now));
            result.put(new JSONObject()
                    .put("OutcomeID", outcomeId)
                    .put("MinAmount", limits[0])
                    .put("MaxAmount", limits[1])
                    .put("Currency", new JSONObject().put("Alpha3EngName", "RUR"))
                    .put("MinAmountLocalizedString", Http.money(limits[0]))
                    .put("MaxAmountLocalizedString", Http.money(limits[1])));
        }
        return result;
    }

    /** The outcome at the price the app saw (its FactorID), if it is still open. */
    private Pick take(long outcomeId, String factorId, long now) throws JSONException, Refusal {
        final Pick pick = current(outcomeId, now);
        if (pick == null || !pick.open) {
            throw new Refusal(CLOSED, "The outcome is no longer available for betting");
        }
        final Pick priced = isLive(outcomeId) ? live.pickAtFactor(outcomeId, factorId, now)
                : pick.facId.equals(factorId) ? pick : null;
        if (priced == null) {
            throw new Refusal(ODDS_CHANGED, "The odds have changed. Please check the coupon");
        }
        return priced;
    }

    /** Checks the kind of bet and the stake against the outcomes' limits and the balance. */
    private void check(String betType, int dimension, List<Pick> picks, double stake, Double balance) throws Refusal {
        final int n = picks.size();
        final Set<Long> events = new HashSet<>();
        double min = 0;
        double max = Double.MAX_VALUE;
        for (Pick pick : picks) {
            if (!events.add(pick.eventId)) {
                throw new Refusal(SAME_EVENT, "Outcomes of the same event cannot be combined in one bet");
            }
            final double[] limits = limits(pick);
            min = Math.max(min, limits[0]);
            max = Math.min(max, limits[1]);
        }
        if ("Single".equals(betType) && n != 1 || "Express".equals(betType) && (n < 2 || dimension != n)
                || "Combo".equals(betType) && (n < 3 || dimension < 2 || dimension >= n)) {
            throw new Refusal(INVALID, "The bet does not match its kind (single, express or system)");
        }
        if ("Combo".equals(betType)) {
            min = Math.max(min, 5 * combinations(n, dimension));
        }
        if (stake < min) {
            throw new Refusal(TOO_LOW, ERR_VAL_LOW);
        }
        if (stake > max) {
            throw new Refusal(TOO_HIGH, ERR_VAL_BIG);
        }
        if (balance != null && stake > balance) {
            throw new Refusal(NO_MONEY, "There is not enough money in the account");
        }
    }

    private Order book(Bank.User user, String betType, int dimension, List<Pick> picks, double stake,
                       Bank.Ticket ticket, long now) {
        final Order order = new Order();
        do {
            order.barcode = bank.digits(12);
        } while (find(order.barcode) != null);
        order.user = user;
        order.created = now;
        order.betType = betType;
        order.dimension = dimension;
        order.picks.addAll(picks);
        for (int i = 0; i < picks.size(); i++) {
            order.states.add("Waiting");
            order.scores.add(null);
        }
        if ("Express".equals(betType) && picks.size() >= 3) {
            order.bonusRate = picks.size() == 3 ? 0.03 : picks.size() == 4 ? 0.05 : 0.07;
        }
        if (ticket != null) {
            ticket.used = true;
            order.ticketValue = ticket.value;
        } else {
            order.stake = stake;
            user.bookmaker.balance -= stake;
        }
        orders.add(order);
        return order;
    }

    // ---- ProcessBet and ProcessOrder ----

    /** ProcessBet: {token, account:{Number}, bet:{BetType, SystemDimension, BetAmount, Items}}. */
    synchronized JSONObject processBet(Bank.User user, JSONObject body, long now) throws JSONException {
        final Bank.Account account = bank.bookmaker(user, body.optJSONObject("account"));
        final JSONObject bet = body.optJSONObject("bet");
        final JSONArray items = bet == null ? null : bet.optJSONArray("Items");
        if (items == null || items.length() == 0) {
            throw new Http.ApiError(400, "The bet has no outcomes");
        }
        final String betType = bet.optString("BetType");
        try {
            final List<Pick> picks = new ArrayList<>();
            for (int i = 0; i < items.length(); i++) {
                final JSONObject item = items.getJSONObject(i);
                picks.add(take(item.optLong("OutcomeID"), item.optString("FactorID"), now));
            }
            final double stake = bet.optDouble("BetAmount", 0);
            check(betType, bet.optInt("SystemDimension", picks.size()), picks, stake, account.balance);
            return order(book(user, betType, bet.optInt("SystemDimension", picks.size()), picks, stake, null, now), now);
        } catch (Refusal refusal) {
            throw new Http.ApiError(400, refusal.getMessage());
        }
    }

    /**
     * ProcessOrder: a batch of singles paid from the account, or one bet paid with a freebet
     * ticket. Each bet gets its ProcessingResult; a refused ticket refuses the request with 409
     * (the app names it a conflict), a broken request with 500 and its text.
     */
    synchronized JSONObject processOrder(Bank.User user, JSONObject body, long now) throws JSONException {
        final JSONObject request = body.optJSONObject("request");
        final JSONObject order = request == null ? null : request.optJSONObject("Order");
        final JSONArray bets = order == null ? null : order.optJSONArray("Bets");
        if (bets == null || bets.length() == 0) {
            throw new Http.ApiError(500, "The order has no bets");
        }
        Bank.Ticket ticket = null;
        if (request.has("Ticket")) {
            ticket = bank.ticket(user, request.getJSONObject("Ticket").optLong("Number"));
            if (ticket == null || ticket.used || ticket.expires <= now) {
                throw new Http.ApiError(409, "This freebet has already been used or has expired");
            }
            if (bets.length() != 1) {
                throw new Http.ApiError(500, "A freebet pays for one bet");
            }
        } else {
            final JSONObject account = request.optJSONObject("Account");
            if (account == null || !user.bookmaker.number.equals(account.optString("Number"))) {
                // the app shows the text of a 500 answer here
                throw new Http.ApiError(500, "Unknown account number");
            }
        }
        final JSONArray results = new JSONArray();
        for (int b = 0; b < bets.length(); b++) {
            final JSONObject bet = bets.getJSONObject(b);
            final JSONArray items = bet.optJSONArray("Items");
            final JSONArray itemsOut = new JSONArray();
            final JSONObject result = new JSONObject().put("ErrorCode", 0).put("ErrorMessage", "");
            try {
                if (items == null || items.length() == 0) {
                    throw new Refusal(INVALID, "The bet has no outcomes");
                }
                final List<Pick> picks = new ArrayList<>();
                for (int i = 0; i < items.length(); i++) {
                    final JSONObject outcome = items.getJSONObject(i).optJSONObject("Outcome");
                    final long id = outcome == null ? 0 : outcome.optLong("ID");
                    itemsOut.put(new JSONObject().put("Outcome", new JSONObject().put("ID", id)));
                    picks.add(take(id, outcome == null ? "" : outcome.optString("FactorID"), now));
                }
                final int dimension = bet.optInt("SystemDimension", picks.size());
                final String betType = picks.size() == 1 ? "Single" : dimension == picks.size() ? "Express" : "Combo";
                final JSONObject amount = bet.optJSONObject("BetAmount");
                final double stake = ticket != null ? ticket.value : amount == null ? 0 : amount.optDouble("Amount", 0);
                check(betType, dimension, picks, stake, ticket != null ? null : user.bookmaker.balance);
                result.put("BetID", book(user, betType, dimension, picks, stake, ticket, now).barcode);
            } catch (Refusal refusal) {
                result.put("ErrorCode", refusal.code).put("ErrorMessage", refusal.getMessage());
            }
            if (itemsOut.length() == 0) {
                itemsOut.put(new JSONObject().put("Outcome", new JSONObject().put("ID", 0)));
            }
            results.put(new JSONObject().put("ProcessingResult", result).put("Items", itemsOut));
        }
        return new JSONObject().put("Order", new JSONObject().put("Bets", results));
    }

    // ---- settlement ----

    /** Settles the picks whose events are over, and the orders whose picks are all settled. */
    synchronized void settle(long now) throws JSONException {
        for (Order order : orders) {
            if (order.calculated) {
                continue;
            }
            boolean done = true;
            for (int i = 0; i < order.picks.size(); i++) {
                if (!"Waiting".equals(order.states.get(i))) {
                    continue;
                }
                final Pick pick = order.picks.get(i);
                final int[] score = pick.live ? live.score(pick.eventId, now) : line.score(pick.eventId, pick.part, now);
                if (score == null) {
                    done = false;
                } else {
                    order.scores.set(i, score);
                    order.states.set(i, pick.settle(score[0], score[1]));
                }
            }
            // an express is lost with its first lost outcome
            if (done || "Express".equals(order.betType) && order.states.contains("Lose")) {
                pay(order);
            }
        }
    }

    private void pay(Order order) {
        final int n = order.picks.size();
        final double[] factors = new double[n];
        boolean allWon = true;
        for (int i = 0; i < n; i++) {
            final String state = order.states.get(i);
            factors[i] = "Won".equals(state) ? order.picks.get(i).odds() : "Lose".equals(state) ? 0 : 1;
            allWon &= "Won".equals(state);
        }
        final double stake = order.ticketValue > 0 ? order.ticketValue : order.stake;
        final int size = "Combo".equals(order.betType) ? order.dimension : n;
        final long variants = combinations(n, size);
        double back = 0;
        // every combination of "size" picks is one variant with an equal share of the stake
        for (long mask = 0; mask < (1L << n); mask++) {
            if (Long.bitCount(mask) != size) {
                continue;
            }
            double product = stake / variants;
            for (int i = 0; i < n; i++) {
                if ((mask & (1L << i)) != 0) {
                    product *= factors[i];
                }
            }
            back += product;
        }
        back = Http.round2(back);
        order.winnings = order.ticketValue > 0 ? Math.max(0, Http.round2(back - order.ticketValue)) : back;
        order.bonus = allWon ? Http.round2(order.winnings * order.bonusRate) : 0;
        order.user.bookmaker.balance += order.winnings;
        order.user.bonus.balance += order.bonus;
        order.calculated = true;
    }

    private static long combinations(int n, int k) {
        long result = 1;
        for (int i = 1; i <= k; i++) {
            result = result * (n - k + i) / i;
        }
        return result;
    }

    // ---- history ----

    Order find(String barcode) {
        for (Order order : orders) {
            if (order.barcode.equals(barcode)) {
                return order;
            }
        }
        return null;
    }

    /** GetHistory: {TotalRows, Orders} of one state and period, newest first, one page. */
    synchronized JSONObject history(Bank.User user, JSONObject body, long now) throws JSONException {
        final JSONObject filter = body.optJSONObject("filter");
        final String state = filter == null ? "Undefined" : filter.optString("CalculationState", "Undefined");
        final long from = day(body.optString("from", null), 0);
        final long to = day(body.optString("to", null), 1);
        final List<Order> matching = new ArrayList<>();
        for (int i = orders.size() - 1; i >= 0; i--) {
            final Order order = orders.get(i);
            if (order.user != user || order.created < from || order.created >= to) {
                continue;
            }
            final boolean keep;
            switch (state) {
                case "AllCalculated":
                    keep = order.calculated;
                    break;
                case "Winning":
                    keep = order.calculated && order.winnings > 0;
                    break;
                case "Losing":
                    keep = order.calculated && order.winnings == 0;
                    break;
                case "Waiting":
                    keep = !order.calculated;
                    break;
                default:
                    keep = true;
            }
            if (keep) {
                matching.add(order);
            }
        }
        final int start = Math.max(0, parseInt(body.optString("startRowIndex", "0"), 0));
        final int rows = Math.max(0, parseInt(body.optString("maximumRow", "20"), 20));
        final JSONArray page = new JSONArray();
        for (int i = start; i < matching.size() && i < start + rows; i++) {
            page.put(order(matching.get(i), now));
        }
        return new JSONObject().put("TotalRows", matching.size()).put("Orders", page);
    }

    /**
     * GetCountForPeriod: the number of orders of each day, keyed by the day's start in the device's
     * time (the app reads the key without a time zone, as the day it shows).
     */
    synchronized JSONObject countForPeriod(Bank.User user, JSONObject body) throws JSONException {
        final long from = day(body.optString("from", null), 0);
        final long to = day(body.optString("to", null), 1);
        final Map<Long, Integer> counts = new LinkedHashMap<>();
        for (Order order : orders) {
            if (order.user == user && order.created >= from && order.created < to) {
                final long day = startOfDay(order.created);
                final Integer count = counts.get(day);
                counts.put(day, count == null ? 1 : count + 1);
            }
        }
        final JSONArray result = new JSONArray();
        for (Map.Entry<Long, Integer> entry : counts.entrySet()) {
            result.put(new JSONObject().put("Key", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US)
                    .format(new Date(entry.getKey()))).put("Value", entry.getValue()));
        }
        return new JSONObject().put("OrderCountForPeriod", result);
    }

    /** A day "yyyy-MM-dd" of the device's calendar: its start (plus days); no date means no bound. */
    private static long day(String text, int plusDays) {
        if (text == null || text.length() < 10) {
            return plusDays == 0 ? Long.MIN_VALUE : Long.MAX_VALUE;
        }
        try {
            final Calendar calendar = Calendar.getInstance();
            calendar.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(text.substring(0, 10)));
            calendar.add(Calendar.DAY_OF_MONTH, plusDays);
            return calendar.getTimeInMillis();
        } catch (ParseException e) {
            throw new Http.ApiError(400, "Wrong date: " + text);
        }
    }

    private static long startOfDay(long time) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(time));
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    private static int parseInt(String text, int fallback) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** An order as the history and ShowOrder give it. */
    JSONObject order(Order order, long now) throws JSONException {
        final boolean freebet = order.ticketValue > 0;
        final JSONObject stake = freebet
                ? new JSONObject().put("Amount", 0).put("AmountLclzStr", "Freebet " + Http.money(order.ticketValue))
                : Http.amount(order.stake);
        final JSONArray items = new JSONArray();
        for (int i = 0; i < order.picks.size(); i++) {
            items.put(item(order.picks.get(i), order.states.get(i), order.scores.get(i)));
        }
        final JSONObject bet = new JSONObject()
                .put("BetType", order.betType)
                .put("SystemDimension", order.dimension)
                .put("SystemSize", order.picks.size())
                .put("Items", items);
        if (order.bonusRate > 0) {
            bet.put("BonusAmount", Http.amount(order.bonus));
        }
        return new JSONObject()
                .put("Barcode", order.barcode)
                .put("OrderAmount", stake)
                .put("WinningAmount", Http.amount(order.winnings))
                .put("IsCalculated", order.calculated)
                .put("DateTimeCreated", Http.utc(order.created))
                .put("Bets", new JSONArray().put(bet));
    }

    private static JSONObject item(Pick pick, String state, int[] score) throws JSONException {
        final JSONObject outcome = new JSONObject()
                .put("CalcState", state)
                .put("FactorPrfLclzValue", pick.value)
                .put("LclzFactorTitle", pick.title)
                .put("FactorPrfLclzAdditionalValue", pick.adValue);
        final JSONObject group = new JSONObject()
                .put("LclzName", pick.groupTitle)
                .put("Type", historyType(pick.groupType))
                .put("Outcomes", new JSONArray().put(outcome));
        final JSONObject block = new JSONObject()
                .put("LclzName", pick.blockTitle)
                .put("OutcomeGroups", new JSONArray().put(group));
        final JSONObject event = new JSONObject()
                .put("Team1", pick.team1)
                .put("Team2", pick.team2)
                .put("Score", score == null ? JSONObject.NULL : score[0] + ":" + score[1])
                .put("FinishBetDate", Http.utc(pick.start))
                .put("OutcomeBlocks", new JSONArray().put(block));
        final JSONObject topic = new JSONObject()
                .put("Name", pick.topicTitle)
                .put("SportEvents", new JSONArray().put(event));
        return new JSONObject().put("SportType", new JSONObject()
                .put("Name", pick.sportTitle)
                .put("Topics", new JSONArray().put(topic)));
    }

    /** The group kinds as the history names them (the app tells Handicap and Total apart). */
    private static String historyType(String lineType) {
        switch (lineType) {
            case "HAN":
                return "Handicap";
            case "TTL":
            case "ITL1":
            case "ITL2":
                return "Total";
            case "DBL":
                return "DoubleChance";
            default:
                return "Win";
        }
    }
}
