/*
 * Fragment activity that creates its sync and camera helpers on demand, once per activity. It
 * forwards activity results to the camera helper and releases the sync helper when destroyed.
 */
package com.valteza.comm.test.activity;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.valteza.comm.test.activity.i.Camera;
import com.valteza.comm.test.activity.i.SyncTaskHelper;
import com.valteza.comm.test.activity.i.imp.CameraImp;
import com.valteza.comm.test.activity.i.imp.SyncTaskHelperImp;

/**
 * getSystemService also answers SyncTaskHelper.SYNCTASK_SERVICE and Camera.CAMERA_SERVICE with
 * this activity's own helpers, created on first request.
 */
public class BaseFragmentActivity extends FragmentActivity {

    /**
     * Null until first requested, and null again after onDestroy.
     */
    private SyncTaskHelperImp syncTaskHelper;
    /**
     * Stays null unless requested; only then can it receive activity results.
     */
    private CameraImp camera;

    @Override
    public Object getSystemService(String name) {
        if (SyncTaskHelper.SYNCTASK_SERVICE.equals(name)) {
            if (syncTaskHelper == null) {
                syncTaskHelper = new SyncTaskHelperImp(this);
            }
            return syncTaskHelper;
        }
        if (Camera.CAMERA_SERVICE.equals(name)) {
            if (camera == null) {
                camera = new CameraImp(this);
            }
            return camera;
        }
        // Every other name falls through to the platform services.
        return super.getSystemService(name);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (camera != null) {
            // Every result is forwarded unfiltered; the camera helper decides which request codes
            // are its own.
            camera.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        if (syncTaskHelper != null) {
            // Released before super.onDestroy; a lookup after this would build a fresh helper.
            syncTaskHelper.onDestroy();
            syncTaskHelper = null;
        }
        super.onDestroy();
    }
}
