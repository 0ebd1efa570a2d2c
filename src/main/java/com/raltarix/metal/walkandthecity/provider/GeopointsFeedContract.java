package com.raltarix.metal.walkandthecity.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * The points of the routes: route_id matches a route's entry_id.
 * One row is addressed as CONTENT_URI/<_id>.
 */
public class GeopointsFeedContract {

    public static final String CONTENT_AUTHORITY = "com.raltarix.metal.walkandthecity.geopoints";

    public static class Entry implements BaseColumns {
        public static final String TABLE_NAME = "geopoints";
        public static final Uri CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY + "/" + TABLE_NAME);
    }
}
