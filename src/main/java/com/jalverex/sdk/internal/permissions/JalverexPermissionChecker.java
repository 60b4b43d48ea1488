/*
 * Decides whether a set of runtime permissions is already held and reports the result through
 * JalverexCore's manager, launching JalverexPermissionActivity only when a permission is missing.
 * check moves to the main thread and creates a checker, checkPermissions posts again and creates
 * another, and _checkPermissions performs the test. Each request id is passed along unchanged so
 * the result can be matched to its caller. The extra keys and the request code here are the ones
 * the activity reads.
 */
package com.jalverex.sdk.internal.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.internal.JalverexCore;

public class JalverexPermissionChecker extends Activity {

    public interface JalverexPermissionCheckerResult {
        void onSuccess();

        void onFailure();
    }

    /**
     * These intent extra keys and the request code are shared with JalverexPermissionActivity, so
     * changing one side alone breaks the handoff.
     */
    public static String extraPermissions = "JalverexPermissionExtrasPermissions";
    public static String extraRequestId = "JalverexPermissionExtrasRequestId";
    public static int requestCode = 11223;

    private int mRequestId;

    /**
     * Wraps the single permission in a one-element array.
     */
    public static void check(int requestId, final String permission) {
        String[] permissions = {permission};
        check(requestId, permissions);
    }

    public static void check(int requestId, final String[] permissions) {
        JalverexUtils.dispatch_on_main_thread(new Runnable() {
            @Override
            public void run() {
                JalverexPermissionChecker checker = new JalverexPermissionChecker();
                checker.checkPermissions(requestId, permissions);
            }
        });
    }

    public void checkPermissions(final int requestId, final String[] permissions) {
        // Posts again to the main thread and runs the check on a new instance rather than on this
        // one.
        JalverexUtils.dispatch_on_main_thread(new Runnable() {
            @Override
            public void run() {
                JalverexPermissionChecker checker = new JalverexPermissionChecker();
                checker._checkPermissions(requestId, permissions);
            }
        });
    }

    /**
     * Reports right away as denied without a context, granted below API 23, or granted when all
     * are held. Otherwise launches JalverexPermissionActivity to ask.
     */
    public void _checkPermissions(int requestId, String[] permissions) {
        Context ctx = JalverexCore.getContext();
        mRequestId = requestId;

        if (ctx == null) {
            JalverexCore.manager()._notifyPermissionResult(mRequestId, permissions, false);
        } else {
            // Before API 23, permissions are granted at install time, so they are reported as
            // held.
            if (JalverexUtils.getAndroidVersion() < 23) {
                JalverexCore.manager()._notifyPermissionResult(mRequestId, permissions, true);
            } else {
                boolean granted = true;
                for (int i = 0; i < permissions.length; i++) {
                    granted &= JalverexPermissionChecker.hasPermission(permissions[i]);
                }

                if (granted) {
                    JalverexCore.manager()._notifyPermissionResult(mRequestId, permissions, true);
                } else {
                    // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a context that
                    // is not an Activity.
                    Intent intent = new Intent(JalverexCore.getContext(), JalverexPermissionActivity.class);
                    intent.putExtra(JalverexPermissionChecker.extraPermissions, permissions);
                    intent.putExtra(JalverexPermissionChecker.extraRequestId, requestId);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    JalverexCore.getContext().startActivity(intent);
                }
            }
        }
    }

    /**
     * Returns false without a context or for a null permission, true below API 23, and otherwise
     * the system's current grant state.
     */
    public static boolean hasPermission(String permission) {
        Context ctx = JalverexCore.getContext();
        boolean granted = false;

        if (ctx != null && permission != null) {
            if (Build.VERSION.SDK_INT >= 23) {
                granted = (ctx.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
            } else {
                granted = true;
            }
        } else {
            granted = false;
        }

        return granted;
    }
}
