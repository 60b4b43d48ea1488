/*
 * Runs a permission request from its own activity and reports the outcome through JalverexCore's
 * manager under the request id it was started with. onCreate copies the id and the permission list
 * from the launching intent. onStart then checks or requests them, and onRequestPermissionsResult
 * reports the system's answer. Each branch either finishes at once or requests the permissions and
 * finishes when the result arrives.
 */
package com.jalverex.sdk.internal.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

import com.jalverex.sdk.R;
import com.jalverex.sdk.internal.JalverexCore;

/**
 * Transparent activity started by JalverexPermissionChecker to request runtime permissions and
 * report the outcome under the caller's request id.
 */
public class JalverexPermissionActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {

    public String[] mPermissions;
    public int mRequestId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTheme(R.style.JalverexTransparentActivityTheme);

        Intent intent = getIntent();
        // A missing id becomes -1 and is reported under that value.
        int requestId = intent.getIntExtra(JalverexPermissionChecker.extraRequestId, -1);
        String[] permissions = (String[])intent.getSerializableExtra(JalverexPermissionChecker.extraPermissions);

        mRequestId = requestId;
        mPermissions = permissions;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The check runs from onStart, after onCreate has stored the extras it depends on.
        checkPermissions();
    }

    public void checkPermissions()
    {
        Context context = JalverexCore.getContext();
        // Without a context or a permission list, nothing is asked and the result is reported as
        // refused.
        if (context != null && mPermissions != null) {
            boolean hasPermission = true;
            // A single refused permission makes the whole set count as not granted.
            for (int i=0; i<mPermissions.length; i++) {
                hasPermission &= (context.checkSelfPermission(mPermissions[i]) == PackageManager.PERMISSION_GRANTED);
            }

            if (hasPermission) {
                JalverexCore.manager()._notifyPermissionResult(mRequestId, mPermissions, true);
                finish();
            } else {
                // The shared request code lets onRequestPermissionsResult recognize this request.
                requestPermissions(mPermissions, JalverexPermissionChecker.requestCode);
            }
        }
        else {
            JalverexCore.manager()._notifyPermissionResult(mRequestId, mPermissions, false);
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only its own request code is reported, but the activity finishes in every case. An empty
        // permissions array (an interrupted request) reports refused.
        if (requestCode == JalverexPermissionChecker.requestCode) {
            // The report carries the permissions array handed back by the system, not
            // mPermissions.
            boolean granted = permissions.length > 0;
            for (int i = 0; i < permissions.length; i++) {
                granted &= (grantResults[i] == PackageManager.PERMISSION_GRANTED);
            }
            JalverexCore.manager()._notifyPermissionResult(mRequestId, permissions, granted);
        }

        finish();
    }
}
