/*
 * Keeps one shared map from betting-line events to the ids of the system calendar entries made for
 * them, and mirrors that map into calendar provider rows and a file. init resolves the account
 * name and calls loadCalendar, which reads the saved nid-to-id pairs, requests the line filtered
 * to those nids and rebuilds the map from the matching Event items. addToCalendar and
 * removeFromCalendar change provider rows and the map together, post a sticky
 * CalendarListChangedEvent and rewrite the file on a background thread. On logout the map is
 * copied to a per-login file and cleared; on login that file is loaded back.
 */
package ru.talvinex.helper;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;

import ru.talvinex.LSAppHelper;
import ru.talvinex.LSApplication;
import ru.talvinex.R;
import ru.talvinex.api.callback.LineCallback;
import ru.talvinex.api.model.Ttl;
import ru.talvinex.api.model.line.Event;
import ru.talvinex.api.model.line.Line;
import ru.talvinex.event.CalendarListChangedEvent;
import ru.talvinex.ui.OnRequestPermission;

public final class LSCalendarHelper {

    /**
     * Matches calendars whose account name and owner account both equal the one name that
     * getCalendarId passes twice as the arguments.
     */
    private static final String SELECTION = "((" + CalendarContract.Calendars.ACCOUNT_NAME + " = ?) AND ("
            + CalendarContract.Calendars.OWNER_ACCOUNT + " = ?))";
    /**
     * Only columns 0 and 2 are read, through the index constants below, so reordering this array
     * needs those constants changed too.
     */
    private static final String[] EVENT_PROJECTION = new String[] {
            CalendarContract.Calendars._ID,                           // 0
            CalendarContract.Calendars.ACCOUNT_NAME,                  // 1
            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,         // 2
            CalendarContract.Calendars.OWNER_ACCOUNT                  // 3
    };

    // The indices for the projection array above.
    private static final int PROJECTION_ID_INDEX = 0;
    private static final int PROJECTION_DISPLAY_NAME_INDEX = 2;
    /**
     * Default file of nid-to-event-id pairs; saveCalendar always writes here, while per-login
     * copies use a file named from the login.
     */
    private static final String FILE_CALENDAR = "ls_calendar";

    /**
     * True, which is also the value when unset, means events go to the first calendar matching the
     * account; false makes getCalendarId look for, or create, the calendar named by the app's own
     * string resource.
     */
    private static final String PREF_USE_SYSTEM = "pref_calendar_use_system";
    /**
     * Read as the fallback account name by init and getAccountName; setAccountName only changes
     * the in-memory field and does not write this key.
     */
    private static final String PREF_ACCOUNT = "pref_calendar_account";

    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a partly
     * built instance.
     */
    private static volatile LSCalendarHelper INSTANCE;

    /**
     * Null or empty until init or getAccountName resolves it, and it can stay empty when neither
     * the preference nor any account gives a name.
     */
    private String mAccountName;
    /**
     * Event to provider event row id as a decimal string; the concurrent map lets the line
     * callback and other callers change it without outside locking. Lookups use Event equality
     * everywhere except removeFromCalendar, which matches by nid.
     */
    private final Map<Event, String> mItems = new ConcurrentHashMap<>();
    /**
     * Set at the start of init, before the asynchronous load finishes, so true does not mean the
     * items are already restored.
     */
    private final AtomicBoolean mIsInitialized = new AtomicBoolean(false);

    private LSCalendarHelper() {
    }

    public static LSCalendarHelper getInstance() {
        if (INSTANCE == null) {
            synchronized(LSCalendarHelper.class) {
                if (INSTANCE == null) {
                    INSTANCE = new LSCalendarHelper();
                }
            }
        }
        return INSTANCE;
    }

    public boolean isInitialized() {
        return mIsInitialized.get();
    }

    /**
     * Resolves the account name the same way getAccountName does and then loads the default file;
     * the restored entries arrive later through the line callback.
     */
    public void init() {
        mIsInitialized.set(true);
        if (TextUtils.isEmpty(mAccountName)) {
            mAccountName = LSAppHelper.getPreference().getString(PREF_ACCOUNT, "");
            if (TextUtils.isEmpty(mAccountName)) {
                // The first account of this type is taken; with none, the name stays empty and
                // getCalendarId later queries with an empty name.
                Account[] accounts = AccountManager.get(LSApplication.getInstance()).getAccountsByType("com.google");
                if (accounts.length > 0) {
                    mAccountName = accounts[0].name;
                }
            }
        }
        loadCalendar(FILE_CALENDAR);
    }

    /**
     * Adds one "&filter=<nid>_0" fragment per saved event, e.g. nids 12 and 40 give
     * "&filter=12_0&filter=40_0" in map iteration order; an empty map gives "".
     */
    public String getCalendarFilter() {
        String filter = "";
        if (!mItems.isEmpty()) {
            for (Map.Entry<Event, String> eventLongEntry : mItems.entrySet()) {
                filter += "&filter=" + eventLongEntry.getKey().getNid() + "_0";
            }
        }
        return filter;
    }

    /**
     * Returns the live key view, so it reflects later changes, and removing from it also removes
     * the map entry.
     */
    public Set<Event> getCalendarItems() {
        return mItems.keySet();
    }

    public int getCalendarCount() {
        return mItems.size();
    }

    public boolean isCalendarEvent(Event aEvent) {
        return mItems.containsKey(aEvent);
    }

    public boolean isDefaultCalendar() {
        return LSAppHelper.getPreference().getBoolean(PREF_USE_SYSTEM, true);
    }

    public void setIsDefaultCalendar(boolean aDefault) {
        LSAppHelper.getPreference().edit().putBoolean(PREF_USE_SYSTEM, aDefault).apply();
    }

    /**
     * Same lazy resolution as init, but without loading the calendar file.
     */
    public String getAccountName() {
        if (TextUtils.isEmpty(mAccountName)) {
            mAccountName = LSAppHelper.getPreference().getString(PREF_ACCOUNT, "");
            if (TextUtils.isEmpty(mAccountName)) {
                Account[] accounts = AccountManager.get(LSApplication.getInstance()).getAccountsByType("com.google");
                if (accounts.length > 0) {
                    mAccountName = accounts[0].name;
                }
            }
        }
        return mAccountName;
    }

    /**
     * Not persisted; the next addToCalendar uses whatever this sets.
     */
    public void setAccountName(String aName) {
        mAccountName = aName;
    }

    /**
     * Does nothing if the event is already stored. Without WRITE_CALENDAR it only hands the event
     * to an activity implementing OnRequestPermission; with it, the id is stored and saved only
     * when non-empty, so a failed insert leaves the map unchanged.
     */
    public void addToCalendar(final Event aEvent, Activity aCallback) {
        if (!mItems.containsKey(aEvent)) {
            // The old sticky event is removed first so late subscribers receive just the latest
            // count.
            EventBus.getDefault().removeStickyEvent(CalendarListChangedEvent.class);
            EventBus.getDefault().postSticky(new CalendarListChangedEvent(getCalendarCount()));

            if (ContextCompat.checkSelfPermission(LSApplication.getInstance(),
                    Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                if (aCallback instanceof OnRequestPermission) {
                    ((OnRequestPermission) aCallback).onRequestCalendarPermission(aEvent);
                }
            } else {
                // Uses the field directly, so the account is whatever init, getAccountName or
                // setAccountName left there.
                String id = addToSystemCalendar(aEvent, mAccountName);
                if (!TextUtils.isEmpty(id)) {
                    mItems.put(aEvent, id);
                    saveCalendar(mItems);
                }
            }
        }
    }

    /**
     * Matches by nid, so an Event instance not equal to the stored key but with the same nid still
     * removes it; the provider row is deleted before the map entry goes.
     */
    public void removeFromCalendar(Event event) {
        if (!mItems.isEmpty()) {
            Event calendarItem = null;
            for (Event eventMap : mItems.keySet()) {
                if (event.getNid().equals(eventMap.getNid())) {
                    calendarItem = eventMap;
                    break;
                }
            }

            if (calendarItem != null) {
                removeFomSystemCalendar(mItems.get(calendarItem));
                mItems.remove(calendarItem);
                EventBus.getDefault().removeStickyEvent(CalendarListChangedEvent.class);
                EventBus.getDefault().postSticky(new CalendarListChangedEvent(getCalendarCount()));
                saveCalendar(mItems);
            }
        }
    }

    public void removeAllOnLogout(String aLogin) {
        saveCalendarForLogin(mItems, aLogin.replaceAll("[^a-zA-Z0-9.-]", "_"));
        mItems.clear();
        saveCalendar(mItems);
    }

    public void addAllOnLogin(String aLogin) {
        // Same name sanitising as on logout. loadCalendar returns before its callback adds the
        // loaded entries, so this save writes the current map and the callback saves again once
        // they are merged.
        loadCalendar(aLogin.replaceAll("[^a-zA-Z0-9.-]", "_"));
        saveCalendar(mItems);
    }

    /**
     * Null or empty file data does nothing. Otherwise it sets a global line filter with one
     * "&filter=<nid>" per saved nid, requests the line and resets the filter whether the request
     * completes or fails.
     */
    private synchronized void loadCalendar(final String aFileName) {
        @SuppressWarnings("unchecked")
        final Map<String, String> calendarNids = (Map<String, String>) LSAppHelper.loadFromFile(aFileName);

        if (calendarNids != null && !calendarNids.isEmpty()) {
            StringBuilder filter = new StringBuilder();
            Set<Map.Entry<String, String>> entries = calendarNids.entrySet();
            for (Map.Entry<String, String> pairs : entries) {
                filter.append("&filter=").append(pairs.getKey());
            }
            LSAppHelper.setLineFilter(filter.toString());

            LSAppHelper.requestLine(new LineCallback() {
                @Override
                public void onComplete(Line line) {
                    LSAppHelper.resetLineFilter();
                    // Only nids whose item is present in the returned line as an Event are
                    // restored; the rest are left out of the map and so out of the file written
                    // below.
                    for (String nid : calendarNids.keySet()) {
                        Ttl item = line.getItemByNid(nid);
                        if (item != null && item instanceof Event) {
                            mItems.put((Event) item, calendarNids.get(nid));
                        }
                    }

                    saveCalendar(mItems);
                }

                @Override
                public void onError(String error) {
                    LSAppHelper.resetLineFilter();
                }
            });
        }
    }

    public boolean isEmpty() {
        return mItems.isEmpty();
    }

    /**
     * The inverse of isDefaultCalendar, with the same default of true for the preference.
     */
    private boolean isLocalCalendar() {
        return !LSAppHelper.getPreference().getBoolean(PREF_USE_SYSTEM, true);
    }

    /**
     * The worker thread iterates a copy of the map taken on the calling thread. The file
     * therefore gets the entries present when saveCalendar is called.
     */
    private static void saveCalendar(final Map<Event, String> aItems) {
        final Map<Event, String> items = new HashMap<>(aItems);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> calendarNids = new LinkedHashMap<>();

                Set<Map.Entry<Event, String>> entries = items.entrySet();
                for (Map.Entry<Event, String> item : entries) {
                    calendarNids.put(item.getKey().getNid(), item.getValue());
                }
                // Always the default file, whichever file was loaded, so a login load also becomes
                // the current set.
                LSAppHelper.saveToFile(FILE_CALENDAR, calendarNids);
            }
        }).start();
    }

    /**
     * Runs on the caller's thread and iterates the live map passed in, unlike saveCalendar.
     */
    private static void saveCalendarForLogin(Map<Event, String> aFavorites, String aFileName) {
        Map<String, String> calendarNids = new LinkedHashMap<>();

        Set<Map.Entry<Event, String>> entries = aFavorites.entrySet();
        for (Map.Entry<Event, String> item : entries) {
            calendarNids.put(item.getKey().getNid(), item.getValue());
        }
        LSAppHelper.saveToFile(aFileName, calendarNids);
    }

    /**
     * Returns null when no calendar id is found, an empty string when the event insert gives no
     * uri, and otherwise the new event row id. Start and end both use the event's fin-bet date, so
     * the entry has zero length.
     */
    private static String addToSystemCalendar(Event aEvent, String aAccountName) {
        ContentResolver cr = LSApplication.getInstance().getContentResolver();
        ContentValues values = new ContentValues();

        String calId = getCalendarId(cr, aAccountName);
        String result = null;
        if (!TextUtils.isEmpty(calId)) {
            long time = aEvent.getFinBetDate().getTime();
            values.put(Events.CALENDAR_ID, Long.parseLong(calId));
            values.put(Events.TITLE, aEvent.getTitle());
            values.put(Events.DTSTART, time);
            values.put(Events.DTEND, time);
            values.put(Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
            values.put(Events.HAS_ALARM, true);
            // The custom app package and uri columns exist from API 16 (JELLY_BEAN); below that
            // the entry is inserted without them.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                values.put(Events.CUSTOM_APP_PACKAGE, LSApplication.getInstance().getPackageName());
                values.put(Events.CUSTOM_APP_URI, "talvinex://event/" + aEvent.getNid());
            }
            Uri uri = cr.insert(CalendarContract.Events.CONTENT_URI, values);
            if (uri != null) {
                ContentValues reminders = new ContentValues();
                // The last path segment of the inserted event uri is its row id, which links the
                // reminder to it.
                reminders.put(Reminders.EVENT_ID, Long.parseLong(uri.getLastPathSegment()));
                reminders.put(Reminders.METHOD, Reminders.METHOD_ALERT);
                // 2 * 60 = 120 minutes before the start.
                reminders.put(Reminders.MINUTES, 2 * 60); // 2 hours before
                cr.insert(Reminders.CONTENT_URI, reminders);
            }
            // The reminder insert result is not checked, so the event id is returned even if
            // adding the reminder fails.
            result = uri != null ? uri.getLastPathSegment() : "";
        }
        return result;
    }

    /**
     * Null or empty ids are ignored; any other id must parse as a long or Long.parseLong throws
     * NumberFormatException.
     */
    private static void removeFomSystemCalendar(String aId) {
        if (!TextUtils.isEmpty(aId)) {
            ContentResolver cr = LSApplication.getInstance().getContentResolver();
            Uri deleteUri;
            deleteUri = ContentUris.withAppendedId(Events.CONTENT_URI, Long.parseLong(aId));
            cr.delete(deleteUri, null, null);
        }
    }

    /**
     * In system mode the first calendar matching the account wins, and with none it returns null.
     * In local mode only a matching calendar with the app's calendar display name counts, and if
     * none is found one is created.
     */
    private static String getCalendarId(ContentResolver aContentResolver, String aAccountName) {
        Cursor cur;
        String calId = null;
        String[] selectionArgs = new String[] {aAccountName, aAccountName};

        // Run query
        cur = aContentResolver.query(CalendarContract.Calendars.CONTENT_URI, EVENT_PROJECTION, SELECTION,
                selectionArgs, null);
        try {
            while (cur != null && cur.moveToNext()) {
                String displayName = cur.getString(PROJECTION_DISPLAY_NAME_INDEX);

                // E.g. in system mode the first row breaks out at once; in local mode a row named
                // differently is skipped and the loop moves on.
                if (!getInstance().isLocalCalendar() || displayName.equals(
                        LSApplication.getInstance().getString(R.string.calendar_liga_stavok))) {
                    calId = cur.getLong(PROJECTION_ID_INDEX) + "";
                    break;
                }

            }
        } finally {
            // Closed in finally so the cursor is released even when reading a row throws.
            if (cur != null)
                cur.close();
        }

        if (TextUtils.isEmpty(calId) && getInstance().isLocalCalendar()) {
            calId = addLocalCalendar(aContentResolver, aAccountName);
        }

        return calId;
    }

    /**
     * Inserts as a sync adapter, with CALLER_IS_SYNCADAPTER plus the account name and local
     * account type on the uri, which the calendar provider requires for creating calendars.
     * Returns the new calendar id, or "" when the insert returns null or throws
     * IllegalArgumentException.
     */
    private static String addLocalCalendar(ContentResolver aContentResolver, String aAccountName) {
        ContentValues values = new ContentValues();

        values.put(CalendarContract.Calendars.ACCOUNT_NAME, aAccountName);
        values.put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
        values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
                LSApplication.getInstance().getString(R.string.calendar_liga_stavok));
        values.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
        values.put(CalendarContract.Calendars.VISIBLE, 1);
        // Root access level lets events be written into this calendar.
        values.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_ROOT);
        values.put(CalendarContract.Calendars.OWNER_ACCOUNT, aAccountName);
        values.put(CalendarContract.Calendars.DIRTY, 1);
        values.put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, TimeZone.getDefault().getID());
        values.put(CalendarContract.Calendars.CALENDAR_COLOR, Color.parseColor("#156C12"));

        Uri calUri = CalendarContract.Calendars.CONTENT_URI;
        calUri = calUri.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, aAccountName)
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
                .build();

        Uri uri = null;
        try {
            uri = aContentResolver.insert(calUri, values);
        } catch (IllegalArgumentException ex) {
            // the calendar provider rejected the insert
        }
        return uri != null ? uri.getLastPathSegment() : "";
    }

}
