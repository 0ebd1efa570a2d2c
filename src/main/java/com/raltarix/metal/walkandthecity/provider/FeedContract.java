package com.raltarix.metal.walkandthecity.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Features: photographed features with their place, type and image file.
 * One row is addressed as CONTENT_URI/<_id>.
 */
public class FeedContract {

    public static final String CONTENT_AUTHORITY = "com.raltarix.metal.walkandthecity";

    public static class Entry implements BaseColumns {
        public static final String TABLE_NAME = "features";
        public static final Uri CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY + "/" + TABLE_NAME);
    }
}
