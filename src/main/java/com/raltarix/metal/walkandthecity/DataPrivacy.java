/*
 * Shows the data privacy page: BaseActivity builds the shell, the page layout is inflated into its
 * content frame, and the sixth drawer entry is checked.
 */
package com.raltarix.metal.walkandthecity;

import android.os.Bundle;
import android.widget.FrameLayout;

public class DataPrivacy extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout contentFrameLayout = (FrameLayout) findViewById(R.id.content_main);
        getLayoutInflater().inflate(R.layout.activity_data_privacy, contentFrameLayout);

        navigationView.getMenu().getItem(5).setChecked(true);
    }
}
