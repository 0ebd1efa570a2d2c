package com.raltarix.metal.walkandthecity.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Saved walking routes with their ratings and stats.
 * One row is addressed as CONTENT_URI/<_id>.
 */
public class RoutesFeedContract {

    public static final String CONTENT_AUTHORITY = "com.raltarix.metal.walkandthecity.routes";

    public static class Entry implements BaseColumns {
        public static final String TABLE_NAME = "routes";
        public static final Uri CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY + "/" + TABLE_NAME);
    }
}
