package com.jalverex.host;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginResult;

import java.util.ArrayList;
import java.util.List;

/**
 * The Cordova host app: loads the plugins named in res/xml/config.xml and takes the calls the page's
 * cordova.exec would make. It keeps and prints every callback result and every event the plugins fire.
 */
public class HostActivity extends CordovaActivity {
    /** "callbackId status message" of each plugin result, in order. */
    public final List<String> results = new ArrayList<>();
    /** The javascript of each webView.loadUrl("javascript:…") the plugins made, in order. */
    public final List<String> events = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }

    @Override
    protected CordovaWebView makeWebView() {
        return new CordovaWebViewImpl(makeWebViewEngine()) {
            @Override
            public void sendPluginResult(PluginResult result, String callbackId) {
                String line = callbackId + " " + PluginResult.StatusMessages[result.getStatus()] + " " + result.getMessage();
                results.add(line);
                System.out.println("[result] " + line);
                super.sendPluginResult(result, callbackId);
            }

            @Override
            public void loadUrl(String url) {
                if (url.startsWith("javascript:")) {
                    events.add(url);
                    System.out.println("[event] " + url);
                    return;
                }
                super.loadUrl(url);
            }
        };
    }

    /** What the page's cordova.exec(success, error, service, action, args) hands to the native side. */
    public void exec(String service, String action, String callbackId, String argsJson) {
        appView.getPluginManager().exec(service, action, callbackId, argsJson);
    }
}
