package com.jalverex.sdk;

import android.app.Activity;
import android.os.Bundle;

import com.jalverex.sdk.internal.JalverexCore;

/**
 * Reports every lifecycle step to JalverexCore, so subclasses need not call the Jalverex.onActivity
 * methods themselves. Each hook runs super first and then notifies the core, so the core sees the
 * state after the framework step.
 */
public class JalverexActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        JalverexCore.onActivityCreate(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        JalverexCore.onActivityDestroy(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        JalverexCore.onActivityPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        JalverexCore.onActivityResume(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        JalverexCore.onActivityStart(this);

    }

    @Override
    protected void onStop() {
        super.onStop();
        JalverexCore.onActivityStop(this);
    }
}
