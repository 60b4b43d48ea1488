/*
 * Captures the visible screen of the current activity as a low-quality JPEG, Base64-encodes it and
 * wraps it with the activity title as a screenshot event. takeCurrentPage reads the view's drawing
 * cache and leaves the size unset. _takeCurrentPage draws the window background and then the view
 * into a bitmap the size of the display, scales it down by scaledDensity and records that size.
 * getEvent then packs the title, an image data URL and the size into the event data.
 */
package com.jalverex.sdk.model;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.internal.JalverexCore;
import com.jalverex.sdk.internal.JalverexLog;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;

public class JalverexPage
{
    public String name;
    public String base64Image;
    public String packetID;
    private int width;
    private int height;

    public JalverexPage() {}

    /**
     * Captures the current activity's root view from its drawing cache. A current activity must
     * exist. width and height stay 0, so the event reports 0x0 and never landscape.
     */
    public static JalverexPage takeCurrentPage() {
        Activity activity = JalverexCore.manager().getCurrentActivity();

        // find the root view
        View currentView = activity.findViewById(android.R.id.content);
        // Walking up to the root view captures the whole window, not only the content area.
        currentView = currentView.getRootView();

        Bitmap bitmap = null;
        // store the drawing cache to a bitmap
        if(currentView != null) {
            currentView.buildDrawingCache();
            bitmap = currentView.getDrawingCache();
        }

        String msg = "" + bitmap;
        JalverexLog.VDLog("Screenshot", msg);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        if(bitmap != null) {
            // Quality 30 keeps the payload small. With no bitmap the stream stays empty, so zero
            // bytes are encoded.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 30, baos);
        }
        // The cache is destroyed only after compressing, because the bitmap belongs to that cache.
        currentView.destroyDrawingCache();
        String base64Data = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);

        JalverexPage page = new JalverexPage();
        if (activity.getTitle() != null) {
            page.name = activity.getTitle().toString();
        }
        page.base64Image = base64Data;

        return page;
    }

    public static JalverexPage _takeCurrentPage() {
        WindowManager wm = (WindowManager)JalverexCore.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        String base64Data = null;

        Activity activity = JalverexCore.manager().getCurrentActivity();
        String msg = "SCREENSHOT" + activity;
        JalverexLog.VDLog(msg);

        // Without a current activity no bitmap is made, and the method returns null.
        if (activity != null) {
            View currentView = activity.findViewById(android.R.id.content);
            currentView = currentView.getRootView();

            Bitmap bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_4444);
            Canvas canvas = new Canvas(bitmap);

            // 1. Draw activity background
            TypedArray attributes = activity.getTheme().obtainStyledAttributes(new int[] {android.R.attr.windowBackground});
            // The theme's windowBackground is painted first, so areas the view leaves transparent
            // show the real window color in the capture.
            int backgroundRes = attributes.getResourceId(0, 0);
            attributes.recycle();
            Drawable background = JalverexUtils.getDrawable(activity.getResources(), backgroundRes);
            background.setBounds(0, 0, metrics.widthPixels, metrics.heightPixels);
            background.draw(canvas);

            // 2. Draw current activity view
            currentView.draw(canvas);

            // 3. Adjust the size of the bitmap
            bitmap = Bitmap.createScaledBitmap(bitmap, (int)(metrics.widthPixels/metrics.scaledDensity), (int)(metrics.heightPixels/metrics.scaledDensity), false);
            // The bitmap was shrunk just above to the display size divided by scaledDensity; for
            // example, a 1080x1920 display with scaledDensity 3.0 gives 360x640.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 30, baos);
            base64Data = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
            try {
                baos.flush();
            } catch (Exception e) {}
        }
        JalverexPage page = null;
        if (base64Data != null) {
            page = new JalverexPage();
            // The recorded size matches the scaled bitmap, so getEvent reports the dimensions of
            // the image actually sent.
            page.width = (int)(metrics.widthPixels/metrics.scaledDensity);
            page.height = (int)(metrics.heightPixels/metrics.scaledDensity);
            if (activity.getTitle() != null) {
                page.name = activity.getTitle().toString();
            }
            page.base64Image = base64Data;
        }

        return page;
    }

    public JalverexEvent getEvent() {
        JalverexEvent evt = new JalverexEvent();

        JSONObject data =  new JSONObject();
        if (this.name != null) {
            JalverexUtils.putJSONString(data, "title", this.name);
        }

        if (this.base64Image != null) {
            // The image is sent as a data URL, prefixed with its JPEG MIME type, under the url
            // key.
            JalverexUtils.putJSONString(data, "url", "data:image/jpeg;base64," + this.base64Image);
        }
        JalverexUtils.putJSONInt(data, "width", this.width);
        JalverexUtils.putJSONInt(data, "height", this.height);
        // landscape is added only when true: 640x360 adds it, while 360x640 and 0x0 leave it out.
        if (this.width > this.height) {
            JalverexUtils.putJSONBoolean(data, "landscape", true);
        }
        evt.eventData = data;
        evt.eventName = "screenshot";
        // packetID is copied as is; a null one gets a random stanza ID only when getXmppIQ builds
        // the packet.
        evt.packetID = this.packetID;
        return evt;
    }
}
