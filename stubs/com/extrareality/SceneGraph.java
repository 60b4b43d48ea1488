// Stand-in for the AR engine's SceneGraph (com.extrareality), not the real engine: initialize only
// gives the app the analytics id the engine keeps (StatsManager.clearAnalyticsID drops it).
package com.extrareality;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class SceneGraph {
    static final String PREFS = "extrareality";
    static final String ANALYTICS_ID = "analyticsID";

    public static void initialize(Context context, String host) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (!prefs.contains(ANALYTICS_ID)) {
            prefs.edit().putString(ANALYTICS_ID, UUID.randomUUID().toString()).commit();
        }
    }
}
