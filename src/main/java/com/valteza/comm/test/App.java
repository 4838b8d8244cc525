/*
 * On creation, runs the shared BaseCommInit setup and then creates a Config whose strings come
 * from this application's resources and whose database directory is a "test" folder under external
 * storage.
 */
package com.valteza.comm.test;

import android.app.Application;
import android.os.Environment;

import com.valteza.comm.config.Config;

import java.io.File;

public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        new BaseCommInit().init(App.this);
        new Config() {
            @Override
            public String getString(int resId) {
                return App.this.getString(resId);
            }

            @Override
            public String getDatabaseDir() {
                return Environment.getExternalStorageDirectory().getPath() + File.separator + "test";
            }
        };
    }
}
