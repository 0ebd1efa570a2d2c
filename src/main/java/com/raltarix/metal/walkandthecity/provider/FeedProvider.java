/*
 * Exposes three SQLite tables of one database file through a single content provider that answers
 * three authorities. Each call maps the uri's authority to that store's CONTENT_URI, whose last
 * segment names the table. A uri with a second path segment is narrowed to the row whose _id is
 * that segment. Writes notify the store's CONTENT_URI, and query cursors watch the same uri, so a
 * change through either a table uri or a row uri marks that table's open cursors. Any authority
 * other than the routes and geopoints ones is treated as features.
 */
package com.raltarix.metal.walkandthecity.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Serves the features, routes and geopoints stores, one SQLite table each, under the authorities
 * of their contracts.
 */
public class FeedProvider extends ContentProvider {

    /**
     * Created in onCreate; the database file itself opens on the first getReadableDatabase or
     * getWritableDatabase call.
     */
    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "feed.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Runs only when feed.db does not exist yet and creates all three tables at once;
                // uploaded defaults to 0 for rows inserted without it.
                db.execSQL("CREATE TABLE " + FeedContract.Entry.TABLE_NAME + " (_id INTEGER PRIMARY KEY,"
                        + " entry_id TEXT, title TEXT, body TEXT, latitude TEXT, longitude TEXT, type TEXT,"
                        + " type_id INTEGER, imgsrc TEXT, img TEXT, uploaded INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE " + RoutesFeedContract.Entry.TABLE_NAME + " (_id INTEGER PRIMARY KEY,"
                        + " entry_id TEXT, title TEXT, description TEXT, rate_1 REAL, rate_2 REAL, rate_3 REAL,"
                        + " rate_4 REAL, rate_5 REAL, rate_6 REAL, rate_7 REAL, rate_8 REAL, rate_9 REAL,"
                        + " live_or_tourist INTEGER, frequency INTEGER, purpose INTEGER, speed REAL,"
                        + " distance REAL, time INTEGER, uploaded INTEGER DEFAULT 0, walkscore REAL)");
                db.execSQL("CREATE TABLE " + GeopointsFeedContract.Entry.TABLE_NAME + " (_id INTEGER PRIMARY KEY,"
                        + " entry_id TEXT, route_id TEXT, latitude REAL, longitude REAL)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** The CONTENT_URI of the store that the uri's authority names; its last segment is the table. */
    private static Uri store(Uri uri) {
        // For example, a uri under the routes authority ending in routes/7 maps to the routes
        // CONTENT_URI, so the table used is routes.
        switch (uri.getAuthority()) {
            case RoutesFeedContract.CONTENT_AUTHORITY:
                return RoutesFeedContract.Entry.CONTENT_URI;
            case GeopointsFeedContract.CONTENT_AUTHORITY:
                return GeopointsFeedContract.Entry.CONTENT_URI;
            default:
                return FeedContract.Entry.CONTENT_URI;
        }
    }

    private static boolean isItem(Uri uri) {
        // CONTENT_URI has one path segment, the table name; a row uri adds the _id, so features/5
        // has two segments.
        return uri.getPathSegments().size() > 1;
    }

    private static String where(Uri uri, String selection) {
        // concatenateWhere yields "_id = ?" alone for an empty selection and otherwise joins both
        // in parentheses with AND, for example "(uploaded = 0) AND (_id = ?)".
        return isItem(uri) ? DatabaseUtils.concatenateWhere(selection, "_id = ?") : selection;
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        // The row id goes after the caller's arguments, matching the placeholder that where puts
        // last: ["0"] with features/5 gives ["0", "5"].
        return isItem(uri) ? DatabaseUtils.appendSelectionArgs(selectionArgs,
                new String[]{uri.getLastPathSegment()}) : selectionArgs;
    }

    private void notifyChange(Uri uri) {
        // The store uri is notified, not the row uri, so the notice matches the uri set on the
        // query cursors; syncToNetwork is false.
        getContext().getContentResolver().notifyChange(store(uri), null, false);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        Uri store = store(uri);
        Cursor cursor = helper.getReadableDatabase().query(store.getLastPathSegment(), projection,
                where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
        // The cursor watches the store uri, so a notifyChange from any later write marks it
        // changed.
        cursor.setNotificationUri(getContext().getContentResolver(), store);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri store = store(uri);
        // insertOrThrow throws SQLException on failure instead of returning -1, so on failure no
        // notification is sent and no uri is returned.
        long id = helper.getWritableDatabase().insertOrThrow(store.getLastPathSegment(), null, values);
        notifyChange(uri);
        // The result is a row uri under the store, which isItem recognises when it is passed back
        // in.
        return ContentUris.withAppendedId(store, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().delete(store(uri).getLastPathSegment(),
                where(uri, selection), args(uri, selectionArgs));
        // Observers are notified even when count is 0.
        notifyChange(uri);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().update(store(uri).getLastPathSegment(), values,
                where(uri, selection), args(uri, selectionArgs));
        // As in delete, the notice goes out even when no row matched.
        notifyChange(uri);
        return count;
    }
}
