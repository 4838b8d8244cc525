/*
 * Test activity that counts its launches in private preferences and shows the count in a toast. It
 * also reads the configured database directory and saves one empty SimpleBean through SimpleDB.
 */
package com.valteza.comm.test;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.valteza.comm.config.Config;
import com.valteza.comm.db.SimpleBean;
import com.valteza.comm.db.SimpleDB;

public class DBActivity extends Activity {

    SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new TextView(this));

        sharedPreferences = getPreferences(Context.MODE_PRIVATE);

        // The count starts from 0, so the first launch shows 1. commit writes synchronously, so
        // the read below sees the new value.
        sharedPreferences.edit().putInt("key", sharedPreferences.getInt("key", 0) + 1).commit();
        Toast.makeText(this, sharedPreferences.getInt("key", 1) + "", Toast.LENGTH_LONG).show();


        // The returned directory is not used.
        Config.getInstance().getDatabaseDir();

        SimpleDB simpleDB = new SimpleDB(this, SimpleBean.class);
        simpleDB.saveForDB(new SimpleBean());

    }
}
