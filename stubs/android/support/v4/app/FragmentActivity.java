// Stand-in for the Android support library's FragmentActivity (com.android.support:support-fragment, not
// served here), not the real library: the members the lifecycle extensions' LifecycleDispatcher uses.
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
    private final FragmentManager fragmentManager = new FragmentManager();

    public FragmentManager getSupportFragmentManager() {
        return fragmentManager;
    }
}
