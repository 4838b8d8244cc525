/*
 * Service whose onBind returns null, so clients cannot bind to it. It builds one sync task helper
 * on first lookup by name and releases it when destroyed.
 */
package com.valteza.comm.test.activity;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.valteza.comm.test.activity.i.SyncTaskHelper;
import com.valteza.comm.test.activity.i.imp.SyncTaskHelperImp;

/**
 * Started (not bound) service whose getSystemService also answers SyncTaskHelper.SYNCTASK_SERVICE.
 */
public class BaseService extends Service {

    private SyncTaskHelperImp syncTaskHelper;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public Object getSystemService(String name) {
        if (SyncTaskHelper.SYNCTASK_SERVICE.equals(name)) {
            if (syncTaskHelper == null) {
                // Created once, then the same instance is returned until onDestroy.
                syncTaskHelper = new SyncTaskHelperImp(this);
            }
            return syncTaskHelper;
        }
        return super.getSystemService(name);
    }

    @Override
    public void onDestroy() {
        if (syncTaskHelper != null) {
            // Nulled so a lookup after destruction builds a new helper instead of reusing the
            // released one.
            syncTaskHelper.onDestroy();
            syncTaskHelper = null;
        }
        super.onDestroy();
    }
}
