/* Stand-in for RxPermissions (com.tbruyelle.rxpermissions, RxJava 1 flavour, not served): only what this app calls. */
package com.tbruyelle.rxpermissions;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.functions.Func0;

/**
 * Answers from the permissions the app already holds (ContextCompat.checkSelfPermission; below
 * API 23 every permission declared in the manifest is held). It shows no system dialog.
 */
public class RxPermissions {
    private final Activity mActivity;

    public RxPermissions(Activity activity) {
        mActivity = activity;
    }

    /** Emits once, on subscription: true when every given permission is granted. */
    public Observable<Boolean> request(final String... permissions) {
        return Observable.defer(new Func0<Observable<Boolean>>() {
            @Override
            public Observable<Boolean> call() {
                boolean all = true;
                for (String permission : permissions) {
                    all &= isGranted(permission);
                }
                return Observable.just(all);
            }
        });
    }

    /** Emits one Permission for each given name, in order, on subscription. */
    public Observable<Permission> requestEach(final String... permissions) {
        return Observable.defer(new Func0<Observable<Permission>>() {
            @Override
            public Observable<Permission> call() {
                final List<Permission> result = new ArrayList<>(permissions.length);
                for (String permission : permissions) {
                    result.add(new Permission(permission, isGranted(permission)));
                }
                return Observable.from(result);
            }
        });
    }

    private boolean isGranted(String permission) {
        return ContextCompat.checkSelfPermission(mActivity, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
