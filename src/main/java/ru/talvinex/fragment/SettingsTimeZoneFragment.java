/*
 * Time-zone picker for the app's displayed times. onViewCreated keeps only the available zone ids
 * under the REGIONS prefixes, sorts them by current offset and then by id, and lists them after a
 * first row for the device zone. mZoneIds runs parallel to the row titles, with null at index 0,
 * so a row position maps either to a zone id or to the device zone. On open, the stored
 * LSTimeZoneUtils.PREF_TIME_ZONE value picks the checked row; a click removes or rewrites that
 * preference.
 */
package ru.talvinex.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import ru.talvinex.LSApplication;
import ru.talvinex.R;
import ru.talvinex.utils.LSTimeZoneUtils;

/**
 * The time zone the app shows its times in. The first entry is the device's zone (no preference
 * stored); the others are the region zones, by offset. The choice is stored under
 * LSTimeZoneUtils.PREF_TIME_ZONE and used by every time shown from then on.
 */
public class SettingsTimeZoneFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Zone ids of these regions are listed; the others are aliases (Etc/..., SystemV/...).
     */
    private static final String[] REGIONS = {"Africa/", "America/", "Antarctica/", "Arctic/", "Asia/",
            "Atlantic/", "Australia/", "Europe/", "Indian/", "Pacific/"};

    /**
     * Zone ids in list order; the entry at 0 is null, the device's zone.
     */
    private final List<String> mZoneIds = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings_time_zone, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(R.string.time_zone_settings);
            if (!LSApplication.getInstance().isTablet()) {
                actionBar.setDisplayShowHomeEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }

        // One instant serves both sorting and labels, so every offset, daylight saving included,
        // is taken at the same moment and the order matches the shown labels.
        final long now = System.currentTimeMillis();
        List<TimeZone> zones = new ArrayList<>();
        for (String id : TimeZone.getAvailableIDs()) {
            if (isRegionZone(id)) {
                zones.add(TimeZone.getTimeZone(id));
            }
        }
        Collections.sort(zones, new Comparator<TimeZone>() {
            @Override
            public int compare(TimeZone lhs, TimeZone rhs) {
                // getOffset(now) includes daylight saving, so the same zone can sort differently
                // at other times of the year.
                int lhsOffset = lhs.getOffset(now);
                int rhsOffset = rhs.getOffset(now);
                if (lhsOffset != rhsOffset) {
                    return lhsOffset < rhsOffset ? -1 : 1;
                }
                // Zones with the same offset fall back to alphabetical id order, which keeps the
                // list order stable.
                return lhs.getID().compareTo(rhs.getID());
            }
        });

        List<String> titles = new ArrayList<>();
        mZoneIds.clear();
        // The null at index 0 stands for the device zone and keeps mZoneIds positions aligned with
        // titles.
        mZoneIds.add(null);
        TimeZone deviceZone = TimeZone.getDefault();
        titles.add(getString(R.string.acc_time_zone_device, formatZone(deviceZone, now)));
        for (TimeZone zone : zones) {
            mZoneIds.add(zone.getID());
            titles.add(formatZone(zone, now));
        }

        ListView listView = (ListView) view.findViewById(R.id.settingsTimeZoneList);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_single_choice, titles));
        listView.setOnItemClickListener(this);

        String stored = LSApplication.getInstance().getPreferences().getString(LSTimeZoneUtils.PREF_TIME_ZONE, null);
        // A missing or empty stored value means the device row 0; a stored id not in the list
        // gives -1 and no row is checked.
        int checked = TextUtils.isEmpty(stored) ? 0 : mZoneIds.indexOf(stored);
        if (checked >= 0) {
            listView.setItemChecked(checked, true);
            // Scrolls the long list so the checked row is visible.
            listView.setSelection(checked);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String zoneId = mZoneIds.get(position);
        SharedPreferences.Editor editor = LSApplication.getInstance().getPreferences().edit();
        // The device row removes the preference instead of storing an id, so no zone is stored for
        // it.
        if (zoneId == null) {
            editor.remove(LSTimeZoneUtils.PREF_TIME_ZONE);
        } else {
            editor.putString(LSTimeZoneUtils.PREF_TIME_ZONE, zoneId);
        }
        editor.apply();
    }

    /**
     * A plain prefix test, so "Europe/Moscow" passes while "Etc/GMT+3" does not.
     */
    private static boolean isRegionZone(String id) {
        for (String region : REGIONS) {
            if (id.startsWith(region)) {
                return true;
            }
        }
        return false;
    }

    /**
     * For example "GMT+03:00 Europe/Moscow".
     */
    private static String formatZone(TimeZone zone, long now) {
        // Milliseconds to whole minutes, for example -12600000 ms gives -210; the sign is taken,
        // then the absolute value splits into 3 hours and 30 minutes for "GMT-03:30".
        int offsetMinutes = zone.getOffset(now) / 60000;
        char sign = offsetMinutes < 0 ? '-' : '+';
        offsetMinutes = Math.abs(offsetMinutes);
        // Underscores in ids become spaces, so America/New_York is shown as "America/New York".
        return String.format(Locale.US, "GMT%c%02d:%02d %s", sign, offsetMinutes / 60, offsetMinutes % 60,
                zone.getID().replace('_', ' '));
    }
}
