/*
 * Helpers for the tests in this package, called statically. Rows are written through the
 * application's ContentResolver with the same column names the app reads, and a route's geopoints
 * point back to it by route_id. until drives everything asynchronous: it alternately runs the main
 * looper and sleeps for real, so background threads can post results that the looper then
 * delivers. row, press and signIn build on until or on looper idling, so after they return, UI
 * work queued by the click or the loader has run. dialog and press act on the most recently shown
 * dialog, so they must be called in the order the dialogs appear.
 */
package com.raltarix.metal.walkandthecity;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.raltarix.metal.walkandthecity.provider.FeedContract;
import com.raltarix.metal.walkandthecity.provider.GeopointsFeedContract;
import com.raltarix.metal.walkandthecity.provider.RoutesFeedContract;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Shared steps of the tests: rows stored as the rest of the app would store them, waiting for the
 * loaders, tasks and Glide that run on real threads, and sign-in through LoginActivity.
 */
final class TestSupport {

    /**
     * The Robolectric application's resolver, so inserts reach the provider the app registers.
     */
    static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    /**
     * Checks the condition after each step and gives up only if it is still false once about 20
     * seconds of wall-clock time have passed; an exception thrown by the condition ends the test
     * straight away.
     */
    static void until(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Runs main-looper tasks that fall due within the next 20 ms of the looper's clock;
            // without this, results posted back by worker threads would never run and UI
            // conditions would never turn true.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("not reached in time");
            }
            // Real time for threads outside the looper, such as network calls and AsyncTask work,
            // to make progress before the next check.
            Thread.sleep(20);
        }
    }

    /** A route rated 1..9 (half-steps), with its geopoints given as {latitude, longitude}. */
    static void route(String entryId, String title, float walkScore, int uploaded, double[]... points) {
        ContentValues v = new ContentValues();
        v.put("entry_id", entryId);
        v.put("title", title);
        v.put("description", title + " description");
        // Stores rate_i as i/2, so rate_1 is 0.5 and rate_9 is 4.5; UploadTest expects each posted
        // as 10*i, for example rate_4 stored as 2.0 arrives as "40".
        for (int i = 1; i <= 9; i++) {
            v.put("rate_" + i, i / 2f);
        }
        // These three choice codes are posted as target ids 19, 24 and 29 in UploadTest.
        v.put("live_or_tourist", 1);
        v.put("frequency", 2);
        v.put("purpose", 3);
        v.put("speed", 1.5f);
        v.put("distance", 1234.5f);
        // 3723000 ms is 1 h 2 min 3 s, posted as 3723 seconds.
        v.put("time", 3723000L);
        v.put("uploaded", uploaded);
        v.put("walkscore", walkScore);
        // The route row goes in first; each geopoint is then tied to it through route_id, in the
        // order given.
        resolver().insert(RoutesFeedContract.Entry.CONTENT_URI, v);
        for (double[] p : points) {
            ContentValues g = new ContentValues();
            // The geopoint id combines route id and latitude: point {37.98, 23.73} of "r1" gets
            // "r1-37.98".
            g.put("entry_id", entryId + "-" + p[0]);
            g.put("route_id", entryId);
            g.put("latitude", p[0]);
            g.put("longitude", p[1]);
            resolver().insert(GeopointsFeedContract.Entry.CONTENT_URI, g);
        }
    }

    /** A feature with its photo, a small JPEG in the app's files. */
    static File feature(String entryId, String title, int uploaded) throws Exception {
        File img = new File(RuntimeEnvironment.getApplication().getFilesDir(), entryId + ".jpg");
        // A 40x30 solid blue image compressed as JPEG at quality 90; the tests that call this run
        // under native graphics, so the file holds real JPEG bytes.
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(img)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ContentValues v = new ContentValues();
        v.put("entry_id", entryId);
        v.put("title", title);
        v.put("body", title + " body");
        // Coordinates are stored as strings; the upload sends them longitude first, as POINT
        // (23.73 37.98).
        v.put("latitude", "37.98");
        v.put("longitude", "23.73");
        v.put("type", "features");
        v.put("type_id", 7);
        v.put("img", img.getPath());
        v.put("uploaded", uploaded);
        resolver().insert(FeedContract.Entry.CONTENT_URI, v);
        // The file is returned so a test can delete it and leave the row pointing at a missing
        // photo.
        return img;
    }

    /**
     * The selection is a plain where clause with no arguments; the cursor is closed by
     * try-with-resources.
     */
    static int count(Uri uri, String selection) {
        try (Cursor c = resolver().query(uri, null, selection, null, null)) {
            return c.getCount();
        }
    }

    /** The row at position, once the list's loader has bound it. */
    static View row(final RecyclerView list, final int position) throws Exception {
        // Scrolls on every pass, because a view holder exists only once the loader has filled the
        // adapter and the row has been laid out, which the looper idling inside until lets happen.
        until(() -> {
            list.scrollToPosition(position);
            return list.findViewHolderForAdapterPosition(position) != null;
        });
        // Looked up again after the wait, since the holder returned inside the condition is not
        // kept.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * The cast holds only while the latest dialog shown is an AlertDialog.
     */
    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idles the looper so work posted by the click, such as the next dialog or an upload
        // start, has run when this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs in through LoginActivity's form, which keeps the session in the preferences. */
    static void signIn(String name, String password) throws Exception {
        // Waits only for success: with refused credentials LoginActivity never finishes and until
        // fails after its timeout.
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_username)).setText(name);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        until(login::isFinishing);
    }
}
