// Stand-in for the Android support library's Fragment (com.android.support:support-fragment, not served
// here), not the real library: the members the lifecycle extensions' LifecycleDispatcher uses.
package android.support.v4.app;

public class Fragment {
    boolean added;
    private final FragmentManager childFragmentManager = new FragmentManager();

    public final boolean isAdded() {
        return added;
    }

    public final FragmentManager getChildFragmentManager() {
        return childFragmentManager;
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }
}
