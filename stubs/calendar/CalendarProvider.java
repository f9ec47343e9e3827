/* Stand-in for the device's calendar provider (the CalendarContract authority com.android.calendar, which belongs to the host, not to this app): only the calendars, events and reminders tables, with the columns this app writes and reads. Tests register it with Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY). */
package calendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;

/**
 * Keeps the rows in an in-memory database: a row inserted gets its _id in the returned uri, a
 * query takes the caller's selection with its arguments, an event deleted by its uri takes its
 * reminders with it.
 */
public class CalendarProvider extends ContentProvider {
    private static final int CALENDARS = 1;
    private static final int EVENTS = 2;
    private static final int EVENT_ID = 3;
    private static final int REMINDERS = 4;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(CalendarContract.AUTHORITY, "calendars", CALENDARS);
        MATCHER.addURI(CalendarContract.AUTHORITY, "events", EVENTS);
        MATCHER.addURI(CalendarContract.AUTHORITY, "events/#", EVENT_ID);
        MATCHER.addURI(CalendarContract.AUTHORITY, "reminders", REMINDERS);
    }

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE calendars (" + Calendars._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + Calendars.ACCOUNT_NAME + " TEXT, " + Calendars.ACCOUNT_TYPE + " TEXT, "
                        + Calendars.CALENDAR_DISPLAY_NAME + " TEXT, " + Calendars.OWNER_ACCOUNT + " TEXT, "
                        + Calendars.SYNC_EVENTS + " INTEGER, " + Calendars.VISIBLE + " INTEGER, "
                        + Calendars.CALENDAR_ACCESS_LEVEL + " INTEGER, " + Calendars.DIRTY + " INTEGER, "
                        + Calendars.CALENDAR_TIME_ZONE + " TEXT, " + Calendars.CALENDAR_COLOR + " INTEGER)");
                db.execSQL("CREATE TABLE events (" + Events._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + Events.CALENDAR_ID + " INTEGER, " + Events.TITLE + " TEXT, " + Events.DTSTART + " INTEGER, "
                        + Events.DTEND + " INTEGER, " + Events.EVENT_TIMEZONE + " TEXT, " + Events.HAS_ALARM + " INTEGER, "
                        + Events.CUSTOM_APP_PACKAGE + " TEXT, " + Events.CUSTOM_APP_URI + " TEXT)");
                db.execSQL("CREATE TABLE reminders (" + Reminders._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + Reminders.EVENT_ID + " INTEGER, " + Reminders.METHOD + " INTEGER, " + Reminders.MINUTES + " INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // For an events/<id> uri the caller's selection and its arguments are ignored and only the
        // id is matched, whereas the platform provider adds the id condition to the caller's
        // selection.
        if (MATCHER.match(uri) == EVENT_ID) {
            return mHelper.getReadableDatabase().query("events", projection, Events._ID + " = ?",
                    new String[]{uri.getLastPathSegment()}, null, null, sortOrder);
        }
        return mHelper.getReadableDatabase().query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Rows are inserted without checks, so an event without a start time, time zone or
        // calendar id is stored; the platform provider rejects such an event with
        // IllegalArgumentException.
        final long id = mHelper.getWritableDatabase().insertOrThrow(table(uri), null, values);
        return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        final SQLiteDatabase db = mHelper.getWritableDatabase();
        if (MATCHER.match(uri) == EVENT_ID) {
            final String[] id = {uri.getLastPathSegment()};
            db.delete("reminders", Reminders.EVENT_ID + " = ?", id);
            return db.delete("events", Events._ID + " = ?", id);
        }
        return db.delete(table(uri), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Every update throws here, whereas the platform provider updates calendar, event and
        // reminder rows.
        throw new UnsupportedOperationException("the app updates no calendar rows");
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private static String table(Uri uri) {
        switch (MATCHER.match(uri)) {
            case CALENDARS:
                return "calendars";
            case EVENTS:
            case EVENT_ID:
                return "events";
            case REMINDERS:
                return "reminders";
            default:
                throw new IllegalArgumentException("Unknown uri " + uri);
        }
    }
}
