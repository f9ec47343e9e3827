// The replacement for the bookmaker's backend, for this project's runs and tests: one outcome as it
// was offered (event, market, price), kept in an order and settled from the event's score.
package server;

final class Pick {
    final long outcomeId;
    final String facId;
    final String value;
    final String title;
    final String adValue;
    final String groupType;
    final String groupTitle;
    final String blockTitle;
    final String part;
    final long eventId;
    final String team1;
    final String team2;
    final long sportId;
    final String sportTitle;
    final String topicTitle;
    final long start;
    final boolean live;
    /** Open for bets when it was taken from the feed. */
    final boolean open;

    Pick(Node outcome, boolean live, boolean open) {
        final Node group = outcome.up("Group");
        final Node block = outcome.up("Block");
        final Node event = outcome.up("SEvent");
        outcomeId = outcome.id;
        facId = outcome.str("FacId");
        value = outcome.str("Value");
        title = outcome.str("Title");
        adValue = outcome.str("AdValue");
        groupType = group.str("Type");
        groupTitle = group.str("Title");
        blockTitle = block.str("Title");
        part = block.str("Part");
        eventId = event.id;
        team1 = event.str("Team1");
        team2 = event.str("Team2");
        sportId = outcome.up("SType").id;
        sportTitle = outcome.up("SType").str("Title");
        topicTitle = outcome.up("Topic").str("Title");
        start = event.start;
        this.live = live;
        this.open = open;
    }

    double odds() {
        return Double.parseDouble(value);
    }

    /** "Won", "Lose", or "" (the stake is returned) for the final score of this pick's part. */
    String settle(int home, int away) {
        final double line = adValue == null || adValue.isEmpty() ? 0 : Double.parseDouble(adValue.replace(',', '.'));
        final boolean first = title.endsWith("1") || title.startsWith("1");
        double margin;
        switch (groupType) {
            case "WIN":
                return won("1".equals(title) ? home > away : "2".equals(title) ? away > home : home == away);
            case "DBL":
                return won("1X".equals(title) ? home >= away : "X2".equals(title) ? away >= home : home != away);
            case "HAN":
                margin = first ? home + line - away : away + line - home;
                break;
            case "TTL":
                margin = over() ? home + away - line : line - home - away;
                break;
            case "ITL1":
                margin = over() ? home - line : line - home;
                break;
            case "ITL2":
                margin = over() ? away - line : line - away;
                break;
            default:
                return "";
        }
        return margin == 0 ? "" : won(margin > 0);
    }

    /** The total outcomes are titled as the app's Outcome model expects ("more" / "less"). */
    private boolean over() {
        return "\u0431\u043e\u043b".equals(title);
    }

    private static String won(boolean won) {
        return won ? "Won" : "Lose";
    }
}
