// Stand-in for RxPermissions (not served by any reachable registry): written from this app's callers.
package com.tbruyelle.rxpermissions;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;

import rx.Observable;
import rx.subjects.AsyncSubject;

/**
 * Asks for runtime permissions through a headless fragment added to the activity (which must be a
 * FragmentActivity) and emits once whether all of them are granted.
 */
public class RxPermissions {

    private static final String TAG = "RxPermissions";

    private final Activity mActivity;

    public RxPermissions(Activity activity) {
        mActivity = activity;
    }

    /**
     * The library throws IllegalArgumentException when no permission is given; here an empty list
     * emits true.
     */
    public Observable<Boolean> request(String... permissions) {
        if (allGranted(permissions)) {
            return Observable.just(true);
        }
        // The library uses a platform fragment; this stub needs a FragmentActivity.
        FragmentManager fm = ((FragmentActivity) mActivity).getSupportFragmentManager();
        PermissionsFragment fragment = (PermissionsFragment) fm.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new PermissionsFragment();
            fm.beginTransaction().add(fragment, TAG).commitNow();
        }
        // An AsyncSubject keeps the answer for the subscriber even when it comes back at once.
        AsyncSubject<Boolean> result = AsyncSubject.create();
        fragment.mResult = result;
        fragment.requestPermissions(permissions, PermissionsFragment.REQUEST_CODE);
        return result;
    }

    private static boolean allGranted(int[] grantResults) {
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private boolean allGranted(String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(mActivity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static class PermissionsFragment extends Fragment {

        static final int REQUEST_CODE = 42;

        AsyncSubject<Boolean> mResult;

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            // An interrupted request reports no results, which counts as not granted.
            if (requestCode == REQUEST_CODE && mResult != null) {
                mResult.onNext(grantResults.length > 0 && allGranted(grantResults));
                mResult.onCompleted();
                mResult = null;
            }
        }
    }
}
