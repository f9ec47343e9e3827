/* Stand-in for RxPermissions (com.tbruyelle.rxpermissions, RxJava 1 flavour, not served): only what this app calls. */
package com.tbruyelle.rxpermissions;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.subjects.AsyncSubject;

/**
 * Asks the activity for the permissions the app does not hold, through a headless fragment (the
 * host shows its dialog), and emits from the user's answer. A permission already held answers at
 * once; one that is being asked already waits for that answer instead of being asked again.
 */
public class RxPermissions {
    private static final String TAG = "RxPermissions";

    private final FragmentActivity mActivity;

    public RxPermissions(Activity activity) {
        mActivity = (FragmentActivity) activity;
    }

    /** Emits once, when all are answered: true when every given permission is granted. */
    public Observable<Boolean> request(final String... permissions) {
        return requestEach(permissions).all(new Func1<Permission, Boolean>() {
            @Override
            public Boolean call(Permission permission) {
                return permission.granted;
            }
        });
    }

    /** Emits one Permission for each given name, in order, as each is answered. */
    public Observable<Permission> requestEach(final String... permissions) {
        return Observable.defer(new Func0<Observable<Permission>>() {
            @Override
            public Observable<Permission> call() {
                final RequestFragment fragment = fragment();
                final List<Observable<Permission>> answers = new ArrayList<>(permissions.length);
                final List<String> asked = new ArrayList<>();
                for (String permission : permissions) {
                    if (ContextCompat.checkSelfPermission(mActivity, permission) == PackageManager.PERMISSION_GRANTED) {
                        answers.add(Observable.just(new Permission(permission, true)));
                        continue;
                    }
                    AsyncSubject<Permission> answer = fragment.mPending.get(permission);
                    if (answer == null) {
                        answer = AsyncSubject.create();
                        fragment.mPending.put(permission, answer);
                        asked.add(permission);
                    }
                    answers.add(answer);
                }
                if (!asked.isEmpty()) {
                    fragment.ask(asked.toArray(new String[0]));
                }
                return Observable.concat(Observable.from(answers));
            }
        });
    }

    private RequestFragment fragment() {
        final FragmentManager manager = mActivity.getSupportFragmentManager();
        RequestFragment fragment = (RequestFragment) manager.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new RequestFragment();
            manager.beginTransaction().add(fragment, TAG).commitNow();
        }
        return fragment;
    }

    /**
     * The headless fragment that asks the host and takes the user's answer. An answer with no
     * permissions (the request was interrupted, as when another one is showing) counts as refused.
     */
    public static class RequestFragment extends Fragment {
        final Map<String, AsyncSubject<Permission>> mPending = new HashMap<>();
        private final SparseArray<String[]> mAsked = new SparseArray<>();
        private int mLastCode;

        void ask(String[] permissions) {
            mAsked.put(++mLastCode, permissions);
            requestPermissions(permissions, mLastCode);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            final List<String> answered = Arrays.asList(permissions);
            for (String permission : mAsked.get(requestCode, new String[0])) {
                final int i = answered.indexOf(permission);
                final AsyncSubject<Permission> answer = mPending.remove(permission);
                answer.onNext(new Permission(permission, i >= 0 && grantResults[i] == PackageManager.PERMISSION_GRANTED));
                answer.onCompleted();
            }
            mAsked.remove(requestCode);
        }
    }
}
