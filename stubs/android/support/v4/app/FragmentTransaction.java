// Stand-in for the Android support library's FragmentTransaction (com.android.support:support-fragment, not
// served here), not the real library: the fragments added are handed to the manager on commit.
package android.support.v4.app;

import java.util.LinkedHashMap;
import java.util.Map;

public class FragmentTransaction {
    private final FragmentManager manager;
    private final Map<String, Fragment> added = new LinkedHashMap<>();

    FragmentTransaction(FragmentManager manager) {
        this.manager = manager;
    }

    public FragmentTransaction add(Fragment fragment, String tag) {
        added.put(tag, fragment);
        return this;
    }

    public int commit() {
        for (Map.Entry<String, Fragment> entry : added.entrySet()) {
            manager.add(entry.getValue(), entry.getKey());
        }
        return 0;
    }
}
