/*
 * Turns a JavaScript "show" call into an Intent for the activity class from VelvaroEmbed, copying
 * up to seven positional arguments into launch extras, then starts it from the Cordova host
 * activity. An argument that is missing or JSON null leaves its extra unset.
 */
package com.velvaro.cordova;

import android.content.Intent;
import android.graphics.Color;
import android.util.Log;

import com.velvaro.VelvaroEmbed;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Cordova bridge that opens the Velvaro activity from JavaScript.
 */
public class VelvaroPlugin extends CordovaPlugin {
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        Log.e("ASG", action);
        if(action.equals("show")) {
            Intent i = new Intent(this.cordova.getActivity(), VelvaroEmbed.getZapcodeClassForIntent());
            // Argument positions are fixed: 0 host data, 1 deep link, 2 full screen, 3 rescan, 4
            // bar color, 5 history, 6 favorite.
            if(args.length() >= 1 && !args.isNull(0)) {
                i.putExtra(VelvaroEmbed.EXTRA_HOST_APP_DATA, args.getString(0));
            }

            if(args.length() >= 2 && !args.isNull(1)) {
                i.putExtra(VelvaroEmbed.EXTRA_LAUNCH_DEEP_LINK, args.getString(1));
            }

            if(args.length() >= 3 && !args.isNull(2)) {
                i.putExtra(VelvaroEmbed.EXTRA_SHOW_FULL_SCREEN, args.getBoolean(2));
            }

            if(args.length() >= 4 && !args.isNull(3)) {
                i.putExtra(VelvaroEmbed.EXTRA_SHOW_RESCAN_BUTTON, args.getBoolean(3));
            }

            if(args.length() >= 5 && !args.isNull(4)) {
                // Color.parseColor turns a string such as "#FF0000" into 0xFFFF0000; a string it
                // cannot parse throws IllegalArgumentException out of execute.
                i.putExtra(VelvaroEmbed.EXTRA_BAR_COLOR, Color.parseColor(args.getString(4)));
            }

            if(args.length() >= 6 && !args.isNull(5)) {
                i.putExtra(VelvaroEmbed.EXTRA_SHOW_HISTORY_BUTTON, args.getBoolean(5));
            }

            if(args.length() >= 7 && !args.isNull(6)) {
                i.putExtra(VelvaroEmbed.EXTRA_SHOW_FAVORITE_BUTTON, args.getBoolean(6));
            }

            this.cordova.getActivity().startActivity(i);
            return true;
        }
        // Any other action returns false, which Cordova reports to the caller as an invalid
        // action.
        return false;
    }

}
