// Stand-in for the Android support library's FragmentManager (com.android.support:support-fragment, not
// served here), not the real library: it keeps the fragments added by tag and tells the registered
// callbacks of each one created.
package android.support.v4.app;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FragmentManager {
    private final Map<String, Fragment> fragments = new LinkedHashMap<>();
    private final List<FragmentLifecycleCallbacks> callbacks = new ArrayList<>();

    public abstract static class FragmentLifecycleCallbacks {
        public void onFragmentCreated(FragmentManager fm, Fragment f, Bundle savedInstanceState) {
        }

        public void onFragmentStarted(FragmentManager fm, Fragment f) {
        }

        public void onFragmentResumed(FragmentManager fm, Fragment f) {
        }
    }

    public void registerFragmentLifecycleCallbacks(FragmentLifecycleCallbacks cb, boolean recursive) {
        callbacks.add(cb);
    }

    public Fragment findFragmentByTag(String tag) {
        return fragments.get(tag);
    }

    public List<Fragment> getFragments() {
        return new ArrayList<>(fragments.values());
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(this);
    }

    void add(Fragment fragment, String tag) {
        fragments.put(tag, fragment);
        fragment.added = true;
        for (FragmentLifecycleCallbacks cb : callbacks) {
            cb.onFragmentCreated(this, fragment, null);
        }
    }
}
