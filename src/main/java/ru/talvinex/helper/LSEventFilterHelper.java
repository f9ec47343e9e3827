package ru.talvinex.helper;

import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.talvinex.LSAppHelper;
import ru.talvinex.R;
import ru.talvinex.utils.Filter;

/**
 * The market filter of the event screen: which bet types (group Type) and which match parts
 * (block Part) are shown. The last bet filter takes every other type and is not offered in the
 * menu. The hidden entries are kept in the preferences.
 */
public final class LSEventFilterHelper {
    private static final String PREF_HIDDEN_FILTERS = "ls_event_filters_hidden";
    private static final String PART_FULLTIME = "FULLTIME";

    private static final List<Filter> BET_FILTERS = Arrays.asList(
            new Filter("WIN", R.string.filter_bet_win, true),
            new Filter("DBL", R.string.filter_bet_double, true),
            new Filter("HAN", R.string.filter_bet_fora, true),
            new Filter("TTL", R.string.filter_bet_total, true),
            new Filter("ITL1", R.string.filter_bet_itl1, true),
            new Filter("ITL2", R.string.filter_bet_itl2, true),
            new Filter("", R.string.filter_bet_other, false));

    /**
     * The whole match (part FULLTIME or none), then any other part (halves, periods, sets).
     */
    private static final List<Filter> MATCH_FILTERS = Arrays.asList(
            new Filter(PART_FULLTIME, R.string.filter_part_match, false),
            new Filter("PART", R.string.filter_part_periods, false));

    static {
        final Set<String> hidden = LSAppHelper.getPreference().getStringSet(PREF_HIDDEN_FILTERS, new HashSet<String>());
        for (Filter filter : BET_FILTERS) {
            filter.setIsSelected(!hidden.contains("bet:" + filter.getId()));
        }
        for (Filter filter : MATCH_FILTERS) {
            filter.setIsSelected(!hidden.contains("part:" + filter.getId()));
        }
    }

    private LSEventFilterHelper() {
    }

    public static List<Filter> getBetFilters() {
        return BET_FILTERS;
    }

    public static List<Filter> getMatchFilters() {
        return MATCH_FILTERS;
    }

    public static boolean hasBetFilter(String groupType) {
        for (Filter filter : BET_FILTERS) {
            if (filter.getId().equals(groupType)) {
                return filter.isSelected();
            }
        }
        return BET_FILTERS.get(BET_FILTERS.size() - 1).isSelected();
    }

    public static boolean hasPartFilter(String blockPart) {
        final boolean wholeMatch = blockPart == null || blockPart.isEmpty() || PART_FULLTIME.equals(blockPart);
        return MATCH_FILTERS.get(wholeMatch ? 0 : 1).isSelected();
    }

    public static void selectAll() {
        for (Filter filter : BET_FILTERS) {
            filter.setIsSelected(true);
        }
        for (Filter filter : MATCH_FILTERS) {
            filter.setIsSelected(true);
        }
        saveFilters();
    }

    /**
     * Inverts the filters offered in the menu; the hidden catch-all bet filter stays as it is.
     */
    public static void invertAll() {
        for (Filter filter : BET_FILTERS.subList(0, BET_FILTERS.size() - 1)) {
            filter.setIsSelected(!filter.isSelected());
        }
        for (Filter filter : MATCH_FILTERS) {
            filter.setIsSelected(!filter.isSelected());
        }
        saveFilters();
    }

    public static void saveFilters() {
        final Set<String> hidden = new HashSet<>();
        for (Filter filter : BET_FILTERS) {
            if (!filter.isSelected()) {
                hidden.add("bet:" + filter.getId());
            }
        }
        for (Filter filter : MATCH_FILTERS) {
            if (!filter.isSelected()) {
                hidden.add("part:" + filter.getId());
            }
        }
        final SharedPreferences.Editor editor = LSAppHelper.getPreference().edit();
        editor.putStringSet(PREF_HIDDEN_FILTERS, hidden).apply();
    }
}
