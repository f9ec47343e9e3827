/*
 * Settings screen where the user picks the Google account for event reminders and whether they go
 * to the system calendar. onViewCreated sets up the action bar, binds the checkbox to the
 * default-calendar flag of LSCalendarHelper, and fills mAccounts with distinct Google account
 * names for a single-choice list. A checkbox change goes straight to LSCalendarHelper. A list
 * click stores the account name under PREF_ACCOUNT and also passes it to LSCalendarHelper. The
 * adapter and onItemClick share mAccounts, so a list position is an index into it.
 */
package ru.talvinex.fragment;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import ru.talvinex.LSAppHelper;
import ru.talvinex.LSApplication;
import ru.talvinex.R;
import ru.talvinex.helper.LSCalendarHelper;

/**
 * Where the event reminders go: the Google account whose calendars are used, and whether the
 * reminders go to that account's own calendar or to a separate app calendar created in it. Read by
 * LSCalendarHelper from the preferences pref_calendar_use_system and pref_calendar_account.
 */
public class SettingsCalendarFragment extends Fragment implements AdapterView.OnItemClickListener,
        CompoundButton.OnCheckedChangeListener {

    private static final String PREF_ACCOUNT = "pref_calendar_account";

    private static final String ACCOUNT_TYPE_GOOGLE = "com.google";

    /**
     * Account names in list order. The adapter shows this list and onItemClick maps a clicked
     * position back through it, so it must match what the list displays.
     */
    private final List<String> mAccounts = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings_calendar, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(R.string.calendar_settings);
            // Up navigation is turned on only when the app is not running as a tablet.
            if (!LSApplication.getInstance().isTablet()) {
                actionBar.setDisplayShowHomeEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }

        CheckBox systemCheck = (CheckBox) view.findViewById(R.id.settingsCalendarSystemCheck);
        systemCheck.setChecked(LSCalendarHelper.getInstance().isDefaultCalendar());
        systemCheck.setOnCheckedChangeListener(this);

        // The fragment can outlive its view, so onViewCreated may run again; clearing first keeps
        // names from being added twice.
        mAccounts.clear();
        for (Account account : AccountManager.get(getActivity()).getAccountsByType(ACCOUNT_TYPE_GOOGLE)) {
            // A name already present is skipped, so accounts [a, a, b] give the rows [a, b].
            if (!mAccounts.contains(account.name)) {
                mAccounts.add(account.name);
            }
        }

        ListView listView = (ListView) view.findViewById(R.id.settingsCalendarAccounts);
        // Shown in place of the list when the device has no Google accounts.
        listView.setEmptyView(view.findViewById(R.id.settingsCalendarEmpty));
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_single_choice, mAccounts));
        listView.setOnItemClickListener(this);

        // The account in use: the saved one, otherwise the first Google account.
        int checked = mAccounts.indexOf(LSCalendarHelper.getInstance().getAccountName());
        // indexOf gives -1 when the name is null or is no longer among the device accounts; then
        // no row is checked.
        if (checked >= 0) {
            listView.setItemChecked(checked, true);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        LSCalendarHelper.getInstance().setIsDefaultCalendar(isChecked);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String name = mAccounts.get(position);
        // The name is written to the preferences and also handed to the helper, so the running
        // helper sees it without rereading preferences.
        LSAppHelper.getPreference().edit().putString(PREF_ACCOUNT, name).apply();
        LSCalendarHelper.getInstance().setAccountName(name);
    }
}
