package com.raltarix.metal.walkandthecity;

import android.os.Bundle;

/**
 * The launcher: BaseActivity's shell with the Map entry of the drawer marked.
 */
public class MainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        navigationView.getMenu().getItem(0).setChecked(true);
    }
}
