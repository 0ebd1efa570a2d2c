/*
 * Shows the about screen inside the shared drawer shell of BaseActivity: it puts its layout into
 * the base content frame, checks the matching drawer entry, makes two link texts tappable and
 * shows the installed version name.
 */
package com.raltarix.metal.walkandthecity;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AboutActivity extends BaseActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout contentFrameLayout = (FrameLayout) findViewById(R.id.content_main);

        // With the frame passed as parent, the layout is attached to it and the frame itself is
        // returned, so the views below are looked up through the frame.
        View child = getLayoutInflater().inflate(R.layout.activity_about, contentFrameLayout);

        // Index 3 is the fourth drawer item by position, so reordering the menu changes which
        // entry is checked.
        navigationView.getMenu().getItem(3).setChecked(true);

        TextView link = (TextView) child.findViewById(R.id.text_about_webiste_link);
        link.setText(R.string.link);
        link.setMovementMethod(LinkMovementMethod.getInstance());

        TextView ver = (TextView) child.findViewById(R.id.app_ver);

        TextView linkb = (TextView) child.findViewById(R.id.text_about_webiste_link_geochoros);
        linkb.setText(R.string.linkb);
        linkb.setMovementMethod(LinkMovementMethod.getInstance());


        PackageInfo pInfo = null;
        // If the package lookup fails, pInfo stays null and the version view keeps its layout
        // text.
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (pInfo != null) {
            String version = pInfo.versionName;
            ver.setText(version);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

}
