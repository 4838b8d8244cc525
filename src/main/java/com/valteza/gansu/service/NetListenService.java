/*
 * Background service that submits study records through AppHelper each time the device goes from
 * having no active network to having one. onCreate gets the sync helper from the system services
 * and registers a receiver for connectivity broadcasts; onDestroy unregisters it. The receiver
 * remembers the last state it saw and runs the task only on a change to connected.
 */
package com.valteza.gansu.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.valteza.comm.test.activity.BaseService;
import com.valteza.comm.test.activity.i.SyncTaskHelper;
import com.valteza.gansu.utils.AppHelper;

public class NetListenService extends BaseService {
    NetworkReceiver networkReceiver;
    SyncTaskHelper syncTaskHelper;

    @Override
    public void onCreate() {
        super.onCreate();
        syncTaskHelper = (SyncTaskHelper) getSystemService(SyncTaskHelper.SYNCTASK_SERVICE);
        networkReceiver = new NetworkReceiver();
        // Registered for every connectivity change; the receiver itself filters out broadcasts
        // that do not change the state.
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(networkReceiver);
        super.onDestroy();
    }

    private void runTask() {
        AppHelper.autoSubmitStudyRecord(syncTaskHelper);
    }

    class NetworkReceiver extends BroadcastReceiver {
        /**
         * Starts false, so the first broadcast seen while a network is active counts as a change
         * and runs the task.
         */
        boolean existActiveNetwork = false;

        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast with the same state as last time does nothing. Losing the network only
            // flips the flag, so the next reconnect runs the task again.
            if (existActiveNetwork != existActiveNetwork(context)) {
                existActiveNetwork = !existActiveNetwork;
                if (existActiveNetwork) {
                    runTask();
                }
            }
        }

        private boolean existActiveNetwork(Context context) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // Only whether some active network exists is checked.
            return networkInfo != null;
        }
    }
}
