/*
 * Activity that sets a layout providing R.id.container and puts a MainFragment into it on first
 * creation.
 */
package com.valteza.gansu.activity;

import android.os.Bundle;

import com.valteza.comm.test.activity.BaseFragmentActivity;
import com.valteza.gansu.R;
import com.valteza.gansu.fragment.MainFragment;

/**
 * Hosts MainFragment.
 */
public class MainActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setContentView must run before the lookup below, because the container is part of this
        // layout.
        setContentView(R.layout.activity_main);
        // After a recreate the fragment manager restores the fragment itself.
        if (getSupportFragmentManager().findFragmentById(R.id.container) == null) {
            // commit only schedules the transaction, so the fragment is attached later on the main
            // thread, not before onCreate returns.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, new MainFragment())
                    .commit();
        }
    }
}
