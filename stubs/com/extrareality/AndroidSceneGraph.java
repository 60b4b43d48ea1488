// Stand-in for the AR engine's AndroidSceneGraph (com.extrareality), not the real engine: its scene
// activity renders no scene, it shows the launch extras it received in a plain view.
package com.extrareality;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import java.util.TreeSet;

public class AndroidSceneGraph {

    public static class SceneGraphActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            StringBuilder text = new StringBuilder("AR scene (stand-in)\n");
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                for (String key : new TreeSet<>(extras.keySet())) {
                    text.append(key).append(" = ").append(extras.get(key)).append('\n');
                }
            }
            TextView view = new TextView(this);
            view.setText(text);
            setContentView(view);
        }
    }
}
