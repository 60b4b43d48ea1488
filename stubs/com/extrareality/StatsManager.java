// Stand-in for the AR engine's StatsManager (com.extrareality), not the real engine.
package com.extrareality;

import android.content.Context;

public class StatsManager {
    public static void clearAnalyticsID(Context context) {
        context.getSharedPreferences(SceneGraph.PREFS, Context.MODE_PRIVATE).edit()
                .remove(SceneGraph.ANALYTICS_ID).commit();
    }
}
