/*
 * Static helpers shared across the SDK. They cover work dispatch onto background queues or the
 * main looper, device and display queries, view slide and resize animations, JSON access that
 * swallows exceptions, colour maths, and field-level AES encryption of chat-style JSON messages.
 * Many helpers read the context, main handler or current activity from JalverexCore and return
 * null, 0, false, an empty Point or "en" when that state is missing. Outgoing messages flow
 * encryptJSON to encryptMessage, which tags each object with "encrypted" and "serialized" path
 * lists. Incoming ones flow decryptJSON to decryptString, which reads those lists, restores values
 * in place and deletes both keys. In both directions getIV and getKey split one hex key string
 * into the IV and the AES key.
 */
package com.jalverex.sdk;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;

import com.jalverex.sdk.internal.JalverexBackgroundQueue;
import com.jalverex.sdk.internal.JalverexConfigurationManager;
import com.jalverex.sdk.internal.JalverexCore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static and the class keeps no fields, so every call reads shared state afresh
 * from JalverexCore or JalverexConfigurationManager.
 */
public class JalverexUtils {

    /**
     * Runs block on the default background queue of JalverexCore's manager; the two-argument
     * overload falls back here when given a null queue.
     */
    public static void dispatch_async(final Runnable block) {
        JalverexBackgroundQueue defQueue = JalverexCore.manager().getDefaultQueue();
        JalverexUtils.dispatch_async(block, defQueue);
    }

    /**
     * Delayed variant on the default queue; delayMillis is passed unchanged to executeDelayed.
     */
    public static void dispatch_async_delayed(final Runnable block, final int delayMillis){
        JalverexBackgroundQueue defQueue = JalverexCore.manager().getDefaultQueue();
        JalverexUtils.dispatch_async_delayed(block, defQueue, delayMillis);
    }

    /**
     * Hands block to the given queue, and a null queue reroutes it to the default-queue overload.
     */
    public static void dispatch_async(final Runnable block, final JalverexBackgroundQueue queue) {

        if (queue != null) {
            queue.execute(block);
        } else
            JalverexUtils.dispatch_async(block);
    }

    /**
     * With a null queue the block goes to the default queue with no delay at all, so delayMillis
     * is dropped in that case.
     */
    public static void dispatch_async_delayed(final Runnable block, final JalverexBackgroundQueue queue, final int delayMillis){

        if(queue != null)
            queue.executeDelayed(block, delayMillis);
        else JalverexUtils.dispatch_async(block);
    }

    /**
     * True only when the intent has extras holding a non-null value under the key "vvc"; a null
     * intent or missing extras gives false.
     */
    public static boolean isJalverexIntent(Intent intent){
        if(intent==null) return false;
        if(intent.getExtras()==null) return false;
        if(intent.getExtras().get("vvc")==null) return false;
        return true;
    }

    /**
     * Runs function synchronously when already on the main thread, so its effects are visible
     * before this returns; otherwise it is posted to the main handler. With no main handler the
     * work is dropped silently.
     */
    public static void dispatch_on_main_thread(Runnable function) {

        if (function == null)
            return;

        if (isMainThread()) {
            function.run();
        } else {
            Handler handler = JalverexCore.getMainHandler();
            if (handler != null)
                handler.post(function);
        }
    }

    public static void dispatch_on_main_thread_delayed(Runnable function, int delayMillis) {

        if(function==null) return;

        // A zero or negative delay takes the immediate path, which may run the function inline on
        // the main thread instead of after a post.
        if(delayMillis<=0){
            JalverexUtils.dispatch_on_main_thread(function);

        }
        else {

            // Positive delays are posted even from the main thread, and they are dropped when no
            // main handler exists.
            Handler handler = JalverexCore.getMainHandler();
            if (handler != null)
                handler.postDelayed(function, delayMillis);
        }
    }


    public static boolean isMainThread() {

        return _isMainThread(null);
    }

    /**
     * Compares the current thread id with the id of the main looper's thread.
     */
    public static boolean _isMainThread(String label) {

        long tid = Thread.currentThread().getId();
        long mainThreadTid = Looper.getMainLooper().getThread().getId();
        return (tid == mainThreadTid);
    }

    /**
     * Package name of the shared application, or null while the configuration manager holds no
     * application.
     */
    public static String applicationBundleName() {

        if (JalverexConfigurationManager.manager().getSharedApplication() == null)
            return null;

        return applicationBundleName(JalverexConfigurationManager.manager().getSharedApplication().getApplicationContext());
    }

    public static String applicationBundleName(Context context) {

        if (context == null)
            return null;

        return context.getPackageName();
    }

    public static String getApplicationLabel() {

        return getApplicationLabel(JalverexConfigurationManager.manager().getSharedApplication().getApplicationContext());
    }

    /**
     * Looks up ApplicationInfo for the context's own package and returns its display label; if the
     * package manager cannot find it the result stays null.
     */
    public static String getApplicationLabel(Context context) {

        PackageManager pm = context.getPackageManager();

        final String bundleName = applicationBundleName(context);

        String appName = null;
        try {

            ApplicationInfo info = pm.getApplicationInfo(bundleName, 0);
            if (info != null) {

                appName = pm.getApplicationLabel(info).toString();
            }

        } catch (PackageManager.NameNotFoundException e) {
        }

        return appName;
    }

    /**
     * Reads versionCode of the shared application's own package, giving 0 if the package manager
     * cannot find it.
     */
    public static int getApplicationVersion() {

        Context context = JalverexConfigurationManager.manager().getSharedApplication().getApplicationContext();
        try {

            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pinfo.versionCode;

        } catch (PackageManager.NameNotFoundException e) {

            return 0;
        }
    }

    /**
     * Returns the 32-character lowercase hex MD5 of the UTF-8 bytes, or null if anything throws, a
     * null argument included.
     */
    public static String _md5(final String s) {
        final String MD5 = "MD5";
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance(MD5);
            digest.update(s.getBytes("UTF-8"));
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder(messageDigest.length * 2);

            for (byte b : messageDigest) {

                // Masking with 0xFF widens the signed byte to 0..255, so a byte of -1 prints as
                // "ff"; %02x pads small values, e.g. 10 becomes "0a".
                hexString.append(String.format("%02x", b & 0xFF));
            }
            return hexString.toString();

        } catch (Exception e) {
        }
        return null;
    }

    public static int getAndroidVersion() {

        return Build.VERSION.SDK_INT;
    }

    /**
     * These comparison helpers all test Build.VERSION.SDK_INT; isApiLevelAtLeast is the same test
     * as isApiLevelHigherOrEqual.
     */
    public static boolean isApiLevelLowerThan(int apiLevel){
        return getAndroidVersion() < apiLevel;
    }

    public static boolean isApiLevelHigherOrEqual(int apiLevel){
        return getAndroidVersion() >= apiLevel;
    }

    public static boolean isApiLevelHigherThan(int apiLevel){
        return getAndroidVersion() > apiLevel;
    }

    public static boolean isApiLevelAtLeast(int apiLevel){
        return isApiLevelHigherOrEqual(apiLevel);
    }

    /**
     * Display density factor of the core context, for example 2.0 on a 320 dpi screen.
     */
    public static float getScale() {

        Context context = JalverexCore.getContext();

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.density;
    }

    public static String getRandomUUID(){

        return UUID.randomUUID().toString();
    }

    /**
     * 32 hex characters: the 36-character UUID text with its four dashes removed.
     */
    public static String getRandomUUIDNoDashes() {

        String uuid = UUID.randomUUID().toString();
        uuid = uuid.replace("-", "");

        return uuid;
    }

    /**
     * Converts density-independent units to pixels, so 16 at density 2.0 gives 32.0; returns 0
     * when there is no context.
     */
    public static float getPixelFromDPI(float dpi) {

        Context ctx = JalverexCore.getContext();

        if (ctx == null)
            return 0;

        android.util.DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpi, metrics);
    }
    

    /**
     * Reads the resource configuration, so it reports orientation, not the exact rotation; a
     * missing context or resources gives false.
     */
    public static boolean isLandscape() {

        Context ctx = JalverexCore.getContext();
        if (ctx == null)
            return false;

        Resources r = ctx.getResources();
        if (r == null)
            return false;

        return r.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Only the 270-degree rotation counts, so landscape at 90 degrees returns false; a missing
     * activity, window manager or display also gives false.
     */
    public static boolean isLandscapeRight() {

        Activity activity = JalverexCore.manager().getCurrentActivity();
        if (activity == null)
            return false;

        WindowManager wm = activity.getWindowManager();
        if (wm == null)
            return false;

        Display display = wm.getDefaultDisplay();
        if (display == null)
            return false;

        return display.getRotation() == Surface.ROTATION_270;
    }

    /**
     * The bar is treated as movable on non-square screens whose smallest width is under 600 dp,
     * and such a screen held wider than tall reports false. Example: 2340x1080 pixels at smallest
     * width 411 dp gives false, while smallest width 600 or more always gives true, as does a
     * missing context.
     */
    public static boolean isNavigationBarAtBottom() {

        Context ctx = JalverexCore.getContext();
        if (ctx == null)
            return true;

        Resources r = ctx.getResources();
        if (r == null)
            return true;

        Configuration config = r.getConfiguration();
        DisplayMetrics metrics = r.getDisplayMetrics();
        boolean canMove = (metrics.widthPixels != metrics.heightPixels &&
                config.smallestScreenWidthDp < 600);
        if (canMove && metrics.widthPixels >= metrics.heightPixels) // landscape
            return false;
        else
            return true;
    }

    /**
     * Default display size via getSize, which can leave out system decoration areas; with no
     * context an empty Point of 0 by 0 comes back.
     */
    public static Point getAppUsableScreenSize() {

        Context context = Jalverex.getContext();
        Point size = new Point();
        if (context == null)
            return size;

        WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {

            Display display = windowManager.getDefaultDisplay();
            display.getSize(size);
        }

        return size;
    }

    /**
     * Same as getAppUsableScreenSize, but via getRealSize, which gives the full display in pixels.
     */
    public static Point getRealScreenSize() {

        Context context = Jalverex.getContext();
        Point size = new Point();
        if (context == null)
            return size;

        WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {

            Display display = windowManager.getDefaultDisplay();
            display.getRealSize(size);
        }

        return size;
    }

    /**
     * Cutout of the current activity's window on API 28 and above; null on older releases, without
     * an activity, or while the decor view has no root insets, as before it is attached.
     */
    public static DisplayCutout getNotch() {
        if (JalverexUtils.isApiLevelHigherOrEqual(28)) {

            final Activity activity = JalverexCore.manager().getCurrentActivity();
            if (activity == null)
                return null;

            final View view = activity.getWindow().getDecorView();
            WindowInsets inset = null;
            if (view != null) {

                view.getWindowVisibleDisplayFrame(new Rect());
                inset = view.getRootWindowInsets();
            }

            if (inset != null)
                return inset.getDisplayCutout();
        }

        return null;
    }

    /**
     * Encodes as US-ASCII, so characters outside that set become replacement bytes; a null string
     * throws IllegalArgumentException.
     */
    public static byte[] getAsciiBytes(final String data) {

        if (data == null)
            throw new IllegalArgumentException("Parameter may not be null");

        try {

            return data.getBytes("US-ASCII");

        } catch (java.io.UnsupportedEncodingException e) {

            // US-ASCII is a charset every Java platform must support, so this branch only marks a
            // broken runtime, never bad input.
            throw new Error("HttpClient requires ASCII support");
        }
    }

    public static boolean isRTL() {

        // Layout direction does not exist below API 17, so the answer there is false.
        if (!JalverexUtils.isApiLevelAtLeast(17))
            return false;

        Context ctx = JalverexCore.getContext();
        boolean isRTL = false;

        if (ctx != null) {

            Configuration configuration = ctx.getResources().getConfiguration();
            if (configuration != null)
                isRTL = (configuration.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL);
        }

        // When the configuration says left-to-right, the current activity's decor view is asked
        // too, so either source reporting RTL is enough.
        if (!isRTL) {

            Activity activity = JalverexCore.manager().getCurrentActivity();
            if (activity != null &&
                    activity.getWindow() != null &&
                    activity.getWindow().getDecorView() != null) {

                isRTL = (activity.getWindow().getDecorView().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL);
            }
        }

        return isRTL;
    }

    /**
     * Estimates the diagonal in inches from pixel counts over per-axis dpi, and 7 inches or more
     * counts as a tablet. Example: 1200x1920 at about 213 dpi gives 5.63 and 9.01 inches, a
     * diagonal near 10.6, so true. A missing context or any exception gives false.
     */
    public static boolean isTablet() {

        boolean isTablet = false;

        try {

            Context context = JalverexCore.getContext();
            if (context == null)
                return false;

            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            double x = Math.pow(dm.widthPixels/dm.xdpi,2);
            double y = Math.pow(dm.heightPixels/dm.ydpi,2);
            double screenInches = Math.sqrt(x+y);
            isTablet = screenInches >= 7.0;

        } catch(Exception ignored){};

        return isTablet;
    }

    /**
     * Picks a slide direction from the side, with opening and closing moving opposite ways. Up
     * opens toward the bottom and closes to the top, and Down does the reverse. Right opens
     * leftward and closes rightward. Every other value takes the default, opening rightward and
     * closing leftward.
     */
    public static void animate(int type, final View v, final Runnable completion, boolean closing) {
        switch (type) {
            case JalverexValues.JalverexPositionSideUp:
                if (!closing) {
                    JalverexUtils.slideToBottom(v, completion);
                } else {
                    JalverexUtils.slideToTop(v, completion);
                }
                break;
            case JalverexValues.JalverexPositionSideDown:
                if (!closing) {
                    JalverexUtils.slideToTop(v, completion);
                } else {
                    JalverexUtils.slideToBottom(v, completion);
                }
                break;
            case JalverexValues.JalverexPositionSideRight:
                if (!closing) {
                    JalverexUtils.slideToLeft(v, completion);
                } else {
                    JalverexUtils.slideToRight(v, completion);
                }
                break;
            default:
                if (!closing) {
                    JalverexUtils.slideToRight(v, completion);
                } else {
                    JalverexUtils.slideToLeft(v, completion);
                }
        }
    }

    /**
     * Translates right by the view's own width over 500 ms. fillAfter keeps it drawn at the end
     * spot, though its layout bounds stay put. A view not yet laid out has width 0 and does not
     * visibly move, but completion still runs when the animation ends.
     */
    public static void slideToRight(View v, final Runnable completion) {
        if (v == null) return;

        TranslateAnimation anim = new TranslateAnimation(0.0f, v.getWidth(),
                0.0f, 0.0f);

        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                if (completion != null) {
                    completion.run();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        anim.setDuration(500);
        anim.setFillAfter(true);
        v.startAnimation(anim);
    }

    /**
     * Resolves a drawable id by name in the app's own package; 0 means no match or no context.
     */
    public static int getResourceIDByName(String name) {

        Context ctx = JalverexCore.getContext();
        if (ctx == null)
            return 0;

        return ctx.getResources().getIdentifier(name, "drawable", ctx.getPackageName());
    }

    /**
     * Prints a stack trace instead of throwing when there is no context, then returns null, so
     * callers must test the result.
     */
    public static Resources getResources() {

        Context context = JalverexCore.getContext();
        if (context != null)
            return context.getResources();

        new Exception("Jalverex getResources has no context. Maybe it was called by a method that needs Jalverex to be started in order to work.").printStackTrace();
        return null;
    }

    /**
     * Starts from "en". A locale's toString joins language and country with an underscore, e.g.
     * "en_US". The override in JalverexConfigurationManager beats the device locale, and an empty
     * result turns back into "en". Without resources the override is never consulted.
     */
    public static String getCurrentLang() {

        Resources r = JalverexUtils.getResources();
        String lang = "en";

        if (r != null) {

            Locale loc = r.getConfiguration().locale;

            if(loc!=null) {
                lang = loc.toString();
            }

            if (JalverexConfigurationManager.manager().overridenLanguage != null) {
                lang = JalverexConfigurationManager.manager().overridenLanguage;
            }

            if(lang==null || lang.length() == 0)
                lang = "en";
        }

        return lang;
    }

    /**
     * Looks up a drawable by name in the app package; an unknown name resolves to id 0, loading
     * that throws, and the catch turns it into null.
     */
    public static Drawable getResourceByName(String name) {

        Context ctx = JalverexCore.getContext();
        Drawable draw = null;

        if (ctx != null) {

            Resources r = ctx.getResources();
            if (r != null) {

                int resId = r.getIdentifier(name, "drawable", ctx.getPackageName());

                try {

                    draw = JalverexUtils.getDrawable(r, resId);

                } catch (Exception e){
                }
            }
        }

        return draw;
    }

    /**
     * Above API 22 the themed getDrawable overload is used with the core context's theme; older
     * releases take the unthemed call.
     */
    public static Drawable getDrawable(Resources r, int resourceID) {

        if (r == null)
            return null;

        if (isApiLevelHigherThan(Build.VERSION_CODES.LOLLIPOP_MR1)) {

            Context ctx = JalverexCore.getContext();
            if (ctx == null)
                return null;

            return r.getDrawable(resourceID, ctx.getTheme());
        }

        return r.getDrawable(resourceID);
    }

    /**
     * Mirror of slideToRight: moves left by the view's width, 500 ms, end state kept, completion
     * on end.
     */
    public static void slideToLeft(View v, final Runnable completion) {
        if (v == null) return;

        TranslateAnimation anim = new TranslateAnimation(0.0f, -v.getWidth(),
                0.0f, 0.0f);

        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                if (completion != null) {
                    completion.run();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        anim.setDuration(500);
        anim.setFillAfter(true);
        v.startAnimation(anim);
    }

    /**
     * Moves the view down by its own height over 500 ms, keeps the end state and runs completion
     * when done.
     */
    public static void slideToBottom(View v, final Runnable completion) {
        if (v == null) return;

        TranslateAnimation anim = new TranslateAnimation(0.0f, 0.0f,
                0.0f, v.getHeight());

        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                if (completion != null) {
                    completion.run();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        anim.setDuration(500);
        anim.setFillAfter(true);
        v.startAnimation(anim);
    }

    /**
     * Mirror of slideToBottom: moves up by the view's height.
     */
    public static void slideToTop(View v, final Runnable completion) {
        if (v == null) return;

        TranslateAnimation anim = new TranslateAnimation(0.0f, 0.0f,
                0.0f, -v.getHeight());

        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                if (completion != null) {
                    completion.run();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        anim.setDuration(500);
        anim.setFillAfter(true);
        v.startAnimation(anim);
    }

    /**
     * Produces Base64 without line breaks of AES-CBC with PKCS7 padding over 16 random nonce bytes
     * followed by the UTF-8 message. The random prefix makes equal messages encrypt to different
     * output. A null key or message comes back unchanged as plain text, and a cipher failure gives
     * null.
     */
    public static String encryptMessage(String message, String key){

        if(key==null || message==null) return message;

        byte[] nonce = new byte[16];
        SecureRandom random = new SecureRandom();
        // Each nonce byte is nextInt(25) + 97, a value from 97 to 121 inclusive; decryptString
        // throws these 16 bytes away after decrypting.
        for(int i=0; i < nonce.length; i++){
            int min = 97;
            int max = 121;
            int data = random.nextInt(max - min + 1) + min;
            nonce[i] = (byte)data;
        }

        // Key parsing sits outside any try, so a key string shorter than 32 characters or with bad
        // hex throws to the caller instead of giving null.
        IvParameterSpec ivSpec = getIV(key);
        SecretKeySpec keySpec = getKey(key);

        byte[] messageBytes = null;
        try {
            messageBytes = message.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {}

        ByteArrayOutputStream stream = new ByteArrayOutputStream( );
        try {
            stream.write(nonce);
            if(messageBytes != null)
                stream.write(messageBytes);
        } catch (IOException e) {}

        // Size example: a 5-byte message makes 21 plaintext bytes, PKCS7 pads them to 32, and
        // Base64 of 32 bytes is 44 characters.
        byte[] plaintext = stream.toByteArray();
        Cipher cipher = null;
        byte[] encrypted = null;
        try {
            // NoSuchAlgorithm and NoSuchPadding failures leave encrypted null without a trace;
            // other errors print one and also leave it null.
            cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
            encrypted = cipher.doFinal(plaintext);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {} catch(Exception e){
            e.printStackTrace();
        }

        String encryptedB64 = null;
        if(encrypted!=null) encryptedB64 = Base64.encodeToString(encrypted, Base64.NO_WRAP);
        return encryptedB64;
    }

    /**
     * Reverses encryptMessage: Base64-decodes, decrypts with the IV and key from the same key
     * string, then drops the 16 nonce bytes. A null key or message is returned as given.
     */
    public static String decryptString(String message, String key){

        if(key==null || message==null) return message;

        IvParameterSpec ivSpec = getIV(key);
        SecretKeySpec keySpec = getKey(key);

        byte[] messageBytes = message.getBytes();
        // Base64.DEFAULT also accepts the unwrapped output that encryptMessage writes.
        byte[] ciphertext = Base64.decode(messageBytes, Base64.DEFAULT);
        byte[] decrypted = null; Cipher cipher;

        try {
            cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
            decrypted = cipher.doFinal(ciphertext);
        } catch (Exception e) {
            // A wrong key or corrupted data gives no text.
            return null;
        }

        // Rm the first 16 bytes
        byte[] clear = Arrays.copyOfRange(decrypted,16, decrypted.length);
        // new String uses the platform default charset, UTF-8 on Android, matching the encoding
        // used by encryptMessage.
        String result = new String(clear);
        return result;
    }

    /**
     * Builds a new array of decrypted elements, leaving the input's slots alone, though JSONObject
     * elements are changed in place by the Object overload.
     */
    public static JSONArray decryptJSON(JSONArray messages, String key) {

        if (messages == null)
            return null;

        JSONArray decryptedMessages = new JSONArray();

        for(int i = 0; i < messages.length(); i++){
            Object message = getObjectFromJSONArray(messages, i);
            Object decryptedMessage = decryptJSON(message, key);
            putObjectToJSONArray(decryptedMessages, decryptedMessage);
        }

        return decryptedMessages;
    }

    /**
     * Takes a JSONArray, a JSON string or a JSONObject; any other object, or an object with no
     * "encrypted" list, comes back as given. A parsed string can return a different type, such as
     * a decrypted JSONObject for an object string. A null key leaves the message untouched.
     */
    public static Object decryptJSON(Object message, String key) {

        if (message == null)
            return null;

        if (key == null)
            return message;

        Object decryptedMessage = message;
        if (decryptedMessage instanceof JSONArray)
            return decryptJSON((JSONArray)message, key);

        else if (decryptedMessage instanceof String) {

            String messageStr = (String)message;
            if (JalverexUtils.isJSON(messageStr)) {

                JSONArray array = JalverexUtils.jsonArrayFromString(messageStr);
                if(array != null) {
                    return decryptJSON(array, key);
                }
                // Reached only when the string did not parse as an array, so it is an object
                // string here.
                decryptedMessage = JalverexUtils.jsonObjectFromString(messageStr);
            }
        }

        if (decryptedMessage == null)
            return message;

        if (!(decryptedMessage instanceof JSONObject))
            return message;

        JSONObject messageObj = (JSONObject)decryptedMessage;

        // get encrypted ex. "payload.template",..
        JSONArray encryptedItems = JalverexUtils.getJSONArray(messageObj, "encrypted");
        // paths whose plaintext is serialized JSON
        JSONArray serializedItems = JalverexUtils.getJSONArray(messageObj, "serialized");
        
        // With no list there is nothing to restore, so the original input returns, which for a
        // parsed string is the string itself.
        if (encryptedItems == null)
            return message;

        // Each entry is a dotted path, and a null entry aborts the whole call with null.
        for (int i = 0; i < encryptedItems.length(); i++) {

            String attr = (String)getObjectFromJSONArray(encryptedItems, i);
            if (attr == null)
                return null;

            String attributes[] = attr.split("\\."); // To match .

            String lastAttribute = null;
            JSONObject currentObject = messageObj;
            Object currentVal = null;

            // Walks the path: each JSONObject found becomes currentObject, and only a non-object
            // value at the last segment survives in currentVal. For "meta.key", "meta" moves
            // currentObject into the meta object and "key" then yields its string. A non-object
            // value at an earlier segment is cleared, so that path is skipped.
            for (int j = 0; j < attributes.length; j++) {

                String attributeName = attributes[j];
                Object val = getObjectFromJSON(currentObject, attributeName);
                if (val instanceof JSONObject) {

                    currentObject = (JSONObject)val;
                    val = null;
                }

                lastAttribute = attributeName;
                currentVal = val;

                if (currentVal != null)
                    if (j < attributes.length - 1)
                        currentVal = null;
            }

            // Only string values are decrypted; when decryptString gives null, writing null back
            // removes that key from its object.
            if (currentVal instanceof String) {

                String messageToDecrypt = (String)currentVal;
                String decryptedString = decryptString(messageToDecrypt, key);
                Object messageDecrypted = decryptedString;

                // Paths also listed under "serialized" are parsed back into a JSONObject or
                // JSONArray when the text starts with { or [ and parses; other serialized values,
                // such as numbers, stay strings.
                if (serializedItems != null && decryptedString != null) {

                    for (int j = 0; j < serializedItems.length(); j++) {

                        String s = (String)getObjectFromJSONArray(serializedItems, j);
                        if (attr.equalsIgnoreCase(s)) {

                            if(isJSONObject(decryptedString))
                                messageDecrypted = JalverexUtils.jsonObjectFromString(decryptedString);
                            else if(isJSONArray(decryptedString))
                                messageDecrypted = JalverexUtils.jsonArrayFromString(decryptedString);
                            break;
                        }
                    }
                }

                putObjectToJSON(currentObject, lastAttribute, messageDecrypted);
            }
        }

        // Writing null deletes both bookkeeping keys, so a second pass over the same object finds
        // no "encrypted" list and returns it unchanged.
        putObjectToJSON(messageObj, "encrypted", null);
        putObjectToJSON(messageObj, "serialized", null);

        return decryptedMessage;
    }

    /**
     * The first-character check avoids a parse for most plain strings; text that starts with [ but
     * fails to parse is not an array.
     */
    private static boolean isJSONArray(String message){
        if(message.startsWith("[")) {
            JSONArray arr =  JalverexUtils.jsonArrayFromString(message);
            return arr != null;
        }
        return false;
    }

    private static boolean isJSONObject(String message){
        if(message.startsWith("{")){
            JSONObject json =  JalverexUtils.jsonObjectFromString(message);
            return json != null;
        }
        return false;
    }

    /**
     * Null-safe entry point, since isJSONObject and isJSONArray call startsWith on their argument
     * directly.
     */
    private static boolean isJSON(String message){
        if(message==null) return false;
        return (isJSONObject(message) || isJSONArray(message));
    }

    /**
     * Parse failures give null instead of throwing, so callers test the result rather than catch.
     */
    public static JSONObject jsonObjectFromString(String message){
        JSONObject json = null;
        try {
            json = new JSONObject(message);
        } catch (JSONException e) {}
        return json;
    }

    public static JSONArray jsonArrayFromString(String message){
        JSONArray json = null;
        try {
            json = new JSONArray(message);
        } catch (JSONException e) {}
        return json;
    }

    /**
     * Encrypts each element through encryptJSON. Null elements, JSON nulls included, are left out,
     * so the result can be shorter than the input. makeString returns the array's JSON text
     * instead of the array.
     */
    public static Object encryptJSONArray(JSONArray messages, String key, boolean makeString){
        if(messages==null) return null;

        JSONArray encryptedArr = new JSONArray();
        Object resultObj = encryptedArr;

        for(int i = 0; i < messages.length(); i++){

            Object message = getObjectFromJSONArray(messages, i);
            Object encrypted = encryptJSON(message, key);
            if(encrypted != null)
                encryptedArr.put(encrypted);
        }

        return (makeString) ? encryptedArr.toString() : resultObj;
    }

    /**
     * A string is parsed as an object, then as an array, and if neither parse works the result is
     * null. An object whose "type" maps to a list in getEncryptionProperties has each present path
     * replaced by encryptMessage output and recorded under "encrypted". It is changed in place and
     * returned in the form it arrived in, string or object; other objects come back unchanged.
     */
    public static Object encryptJSON(Object message, String key){
        String inputString = null;

        if(message instanceof String){

            inputString = (String)message;
            message = jsonObjectFromString(inputString);
            if(message==null) message = jsonArrayFromString(inputString);
        }

        if(message instanceof JSONArray){

            return encryptJSONArray((JSONArray)message, key, false);
        }

        if(!(message instanceof JSONObject)) return message;

        JSONObject encryptedObject = (JSONObject)message;
        JSONObject inputObject = (JSONObject)message;
        String type = getJSONString(inputObject, "type");
        if(type==null) return (inputString != null) ? message.toString() : message;

        HashMap<String, List<String>> typesMap = getEncryptionProperties();
        List<String> properties = typesMap.get(type);
        if(properties == null) return (inputString != null) ? message.toString() : message;

        JSONArray encryptedArr = new JSONArray();
        JSONArray serializedArr = new JSONArray();

        for(String property: properties){

            // pointer follows each segment's value, and a missing segment yields null, so later
            // segments find nothing and write nothing. Example for "meta.desc" with type
            // "attachment": pointer starts at the message, moves into meta, and the last segment's
            // value is encrypted and put back into meta.
            String props[] = property.split("\\.");
            Object pointer = encryptedObject;
            for(int i = 0; i < props.length; i++){

                Object obj =  null;
                if(pointer instanceof JSONObject){

                    final JSONObject pointerObj = (JSONObject)pointer;
                    obj = getObjectFromJSON(pointerObj, props[i]);

                }
                else obj = pointer;

                if(obj!=null && i == props.length - 1) {

                    // Non-string values such as objects, arrays or numbers are recorded as
                    // serialized so decryptJSON can parse them back; their toString JSON text is
                    // what gets encrypted.
                    if(!(obj instanceof String)){
                        serializedArr.put(property);
                    }

                    String stringObj = obj.toString();
                    String encrypted = encryptMessage(stringObj, key);
                    final JSONObject pointerObj = (JSONObject)pointer;
                    putJSONString(pointerObj, props[i], encrypted);
                    encryptedArr.put(property);
                }
                pointer = obj;
            }
        }

        // Marker arrays are added only when non-empty, so an object with none of its listed paths
        // present comes back without them.
        if(encryptedArr.length() > 0)
            putJSONArray(inputObject, "encrypted", encryptedArr);
        if(serializedArr.length() > 0)
            putJSONArray(inputObject, "serialized", serializedArr);

        return (inputString != null) ? inputObject.toString() : inputObject;
    }

    /**
     * Maps a message type to the dotted paths whose values get encrypted; a fresh map is built on
     * each call.
     */
    private static HashMap<String, List<String>> getEncryptionProperties(){

        HashMap<String, List<String>> types = new HashMap<String, List<String>>();
        types.put("text", Arrays.asList("body", "payload", "quick_replies", "template"));
        types.put("postback", Arrays.asList("body", "payload"));
        types.put("link", Collections.singletonList("url"));
        types.put("attachment", Arrays.asList("meta.originalUrl", "meta.originalName", "meta.mimetype", "meta.desc", "meta.key"));

        return types;
    }

    /**
     * Reads two hex digits per byte, so "0aff" becomes the bytes 0x0a and 0xff; the length must be
     * even, since an odd trailing digit makes substring throw.
     */
    private static byte[] hexToData(String hex)
    {
        if(hex!=null) {
            ByteBuffer data = ByteBuffer.allocate(hex.length() / 2);

            for(int i = 0; i < hex.length(); i += 2){
                data.put((byte)Integer.parseInt(hex.substring(i, i+2), 16));
            }

            return data.array();
        }
        return null;
    }

    /**
     * The first 32 hex characters give the 16-byte CBC IV, so the key string must hold at least 32
     * characters.
     */
    public static IvParameterSpec getIV(String key){

        String iv = key.substring(0, 32);
        IvParameterSpec ivSpec = new IvParameterSpec(hexToData(iv));
        return ivSpec;
    }

    /**
     * Everything after the first 32 hex characters is the AES key: 32 more characters give 16
     * bytes and 64 more give 32 bytes. AES accepts key lengths of 16, 24 or 32 bytes.
     */
    public static SecretKeySpec getKey(String key){

        SecretKeySpec keySpec = new SecretKeySpec(hexToData(key.substring(32)), "AES");
        return keySpec;
    }

    // JSON Related methods to avoid JSONExceptions

    public static String getJSONString(JSONObject json, String key)
    {
        // Only JSONException is caught, so a missing key gives null while a null json argument
        // still throws.
        String result = null;

        try {
            result = json.getString(key);

        } catch (JSONException e) {

            return null;
        }

        return result;
    }

    public static boolean getJSONBoolean(JSONObject json, String key)
    {
        // Missing keys or values that cannot be read as a boolean give false; every exception is
        // caught here, a null json included.
        boolean result = false;

        try {
            result = json.getBoolean(key);

        } catch (Exception e) {

            return false;
        }

        return result;
    }

    public static int getJSONInt(JSONObject json, String key)
    {
        // Missing or non-numeric values give 0, so 0 cannot be told apart from an absent key.
        int result = 0;

        try {
            result = json.getInt(key);

        } catch (Exception e) {

            return 0;
        }

        return result;
    }

    public static double getJSONDouble(JSONObject json, String key)
    {
        // Same default of 0 as getJSONInt for missing or non-numeric values.
        double result = 0;

        try {
            result = json.getDouble(key);

        } catch (Exception e) {

            return 0;
        }

        return result;
    }

    public static JSONObject getJSONObject(JSONObject json, String key)
    {
        // Null when the key is missing or holds something other than an object.
        JSONObject result = null;

        try {
            result = json.getJSONObject(key);

        } catch (Exception e) {

            return null;
        }

        return result;
    }

    public static Object getObjectFromJSON(JSONObject json, String key)
    {
        // Returns the raw value, which can be JSONObject.NULL rather than Java null for an
        // explicit JSON null.
        Object result = null;
        try {
            result = json.get(key);

        } catch (Exception e) {

            return null;
        }

        return result;
    }

    public static JSONArray getJSONArray(JSONObject json, String key)
    {
        // Null when the key is missing or its value is not an array; the crypto code uses this to
        // detect absent marker lists.
        JSONArray result = null;

        try {
            result = json.getJSONArray(key);

        } catch (Exception e) {

            return null;
        }

        return result;
    }

    /**
     * JSON null entries become Java null so callers can test with == null; an index out of range
     * also gives null.
     */
    public static Object getObjectFromJSONArray(JSONArray json, int index)
    {
        Object result = null;

        try {

            result = json.get(index);

        } catch (Exception e) {

            return null;
        }

        if(result == JSONObject.NULL)
            return null;

        return result;
    }

    public static void putJSONString(JSONObject json, String key, String value)
    {

        try {

            json.put(key, value);

        } catch (Exception e) {

            return;
        }
    }

    public static void putJSONBoolean(JSONObject json, String key, boolean value)
    {

        try {

            json.put(key, value);

        } catch (Exception e) {

            return;
        }
    }

    public static void putJSONInt(JSONObject json, String key, int value)
    {

        try {

            json.put(key, value);

        } catch (Exception e) {

            return;
        }
    }

    public static void putJSONLong(JSONObject json, String key, long value){

        try {

            json.put(key, value);

        } catch (Exception e) {

            return;
        }
    }

    /**
     * A null value removes the key instead of storing JSON null; decryptJSON relies on this to
     * delete its marker keys.
     */
    public static void putObjectToJSON(JSONObject json, String key, Object value)
    {

        try {

            json.put(key, value);

        } catch (Exception e) {

            return;
        }
    }

    /**
     * JSONObject rejects NaN and infinite doubles, so those values are quietly not stored.
     */
    public static void putJSONDouble(JSONObject json, String key, double value)
    {

        try {

            json.put(key, value);

        } catch (Exception e) {

            return;
        }
    }

    public static void putJSONObject(JSONObject json, String key, JSONObject value)
    {

        try {

            json.put(key, value);

        } catch (Exception e) {

            return;
        }
    }

    public static void putJSONArray(JSONObject json, String key, JSONArray value)
    {

        try {

            json.put(key, value);

        } catch (Exception e) {

            return;
        }
    }

    /**
     * Writes at an explicit index; org.json fills any gap before it with nulls.
     */
    public static void putObjectToJSONArray(JSONArray json, Object value, int at) {

        try {

            json.put(at, value);

        } catch (Exception e) {

            return;
        }
    }

    /**
     * No try is needed because appending an Object declares no checked exception.
     */
    public static void putObjectToJSONArray(JSONArray json, Object value) {

        json.put(value);
    }

    public static void accumulateInJSON(JSONObject json, String key, Object value)
    {

        try {

            // accumulate stores a value under a new key, and turns an existing key into an array
            // holding the old and new values.
            json.accumulate(key, value);

        } catch (Exception e) {

            return;
        }
    }

    // Generic methods

    public static Bitmap viewToImage(View view) {

        // Measures with no size limit, lays the view out at 0,0 and draws it into an ARGB_8888
        // bitmap of the measured size. A view measuring to zero width or height makes createBitmap
        // throw, and the catch returns null.
        Bitmap b = null;
        try {
            if (view != null) {

                int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                view.measure(unspecified, unspecified);
                b = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

                Canvas c = new Canvas(b);
                view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
                view.draw(c);
            }

        } catch (Exception e) {
        }

        return b;
    }

    /**
     * Rotates about the origin with filtering, and createBitmap sizes the result to the rotated
     * bounds, so 90 degrees on 100x50 gives 50x100. Any failure gives null.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, float degrees)
    {
        if (bitmap == null)
            return null;

        Bitmap b = null;

        try {

            Matrix m = new Matrix();
            m.postRotate(degrees);
            b = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);

        } catch (Exception e) {

            b = null;
        }

        return b;
    }

    public static void setBackgroundToView(View v, Drawable d)
    {
        if (v == null)
            return;

        // setBackground exists from API 16; older releases go through setBackgroundDrawable.
        if (JalverexUtils.getAndroidVersion() >= Build.VERSION_CODES.JELLY_BEAN)
            v.setBackground(d);
        else
            v.setBackgroundDrawable(d);
    }

    public static AssetManager getAssetManager() {

        if (JalverexCore.getContext() != null)
            return JalverexCore.getContext().getAssets();

        return null;
    }

    /**
     * Accepts "#RRGGBB", "#AARRGGBB" or a colour name known to Color.parseColor; null or
     * unparsable input gives white.
     */
    public static int parseColorString(String colorString) {

        try {

             return Color.parseColor(colorString);

        } catch (Exception e) {
            return Color.WHITE;
        }
    }

    /**
     * Halves each channel, rounding up, and keeps alpha: 255 becomes 128 and 64 becomes 32.
     */
    public static int getDarkerColor(int color) {

        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);

        r = (int)Math.ceil(0.5f * r);
        g = (int)Math.ceil(0.5f * g);
        b = (int)Math.ceil(0.5f * b);

        r = Math.max(0, r);
        g = Math.max(0, g);
        b = Math.max(0, b);

        return Color.argb(Color.alpha(color), r, g, b);
    }

    /**
     * Adds 127.5 to each channel, rounds up and caps at 255: 100 becomes 228, and anything from
     * 127 up becomes 255. Alpha is kept.
     */
    public static int getLighterColor(int color) {

        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);

        r = (int)Math.ceil(r + 127.5f);
        g = (int)Math.ceil(g + 127.5f);
        b = (int)Math.ceil(b + 127.5f);

        r = Math.min(255, r);
        g = Math.min(255, g);
        b = Math.min(255, b);

        return Color.argb(Color.alpha(color), r, g, b);
    }

    /**
     * Height of the current activity's framework action bar, 0 when there is no activity or the
     * bar is absent or hidden.
     */
    public static int getActionBarHeight() {

        Activity activity = JalverexCore.manager().getCurrentActivity();
        if (activity == null)
            return 0;

        if (activity.getActionBar() != null) {
            if (activity.getActionBar().isShowing())
                return activity.getActionBar().getHeight();
        }

        return 0;
    }

    /**
     * Reads the platform's status_bar_height dimension, giving 0 if the id is not found or there
     * is no context.
     */
    public static int getStatusBarHeight() {

        Context ctx = JalverexCore.getContext();
        if (ctx == null)
            return 0;

        int result = 0;
        Resources r = ctx.getResources();

        if (r != null) {

            int resourceId = r.getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0)
                result = r.getDimensionPixelSize(resourceId);
        }

        return result;
    }

    /**
     * Combined pixel height of the status bar and any visible action bar.
     */
    public static int getTopBarsHeight() {

        return JalverexUtils.getStatusBarHeight() + JalverexUtils.getActionBarHeight();
    }

    /**
     * Uses the height the view measures to as the target and animates up to it from 0 through the
     * three-argument overload.
     */
    public static void expand(ViewGroup view, int duration) {

        if (view == null)
            return;

        view.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int initHeight = view.getMeasuredHeight();
        JalverexUtils.expand(view, duration, initHeight);
    }

    /**
     * Same as expand, with view_a's measured height as the shared target for both views.
     */
    public static void expandBoth(ViewGroup view_a, ViewGroup view_b, int duration) {

        if (view_a == null || view_b == null)
            return;

        view_a.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int initHeight = view_a.getMeasuredHeight();
        JalverexUtils.expandBoth(view_a, view_b, duration, initHeight);
    }

    /**
     * Sets the layout height to 0 and shows the view, then animates the height to finalH with
     * deceleration. The view and its parent are asked to lay out again on each frame so siblings
     * move too. The height stays at finalH afterwards.
     */
    public static void expand(final ViewGroup view, int duration, int finalH)
    {
        if (view == null)
            return;

        view.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        view.getLayoutParams().height = 0;
        view.setVisibility(View.VISIBLE);

        ValueAnimator animator = ValueAnimator.ofInt(0, finalH);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                view.getLayoutParams().height = (Integer) animation
                        .getAnimatedValue();
                view.requestLayout();

                if(view.getParent() != null)
                    view.getParent().requestLayout();
            }
        });

        animator.setInterpolator(new DecelerateInterpolator());
        animator.setDuration(duration);

        animator.start();
    }

    /**
     * Posts the slide to the main thread 100 ms later, so it can be started from any thread.
     */
    public static void slideDown(final ViewGroup v, final int duration, final int startY,
                                 final Runnable runnable)
    {
        JalverexUtils.dispatch_on_main_thread_delayed(new Runnable() {
            @Override
            public void run() {
                JalverexUtils._slideDown(v, duration, startY, runnable);
            }
        }, 100);
    }

    /**
     * Places the view one layout height above startY and animates y back down to startY. The
     * runnable runs on every animation frame, not once at the end. The layout params height must
     * be a pixel value, since WRAP_CONTENT, which is -2, would start the view 2 pixels below
     * startY.
     */
    public static void _slideDown(final ViewGroup v, final int duration, final int startY,
                                  final Runnable runnable)
    {
        if (v == null)
            return;

        v.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        float finalY = (float)startY - v.getLayoutParams().height;
        v.setY(finalY);
        v.setVisibility(View.VISIBLE);

        ValueAnimator animator = ValueAnimator.ofInt((int)finalY, startY);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                v.setY((Integer)animation.getAnimatedValue());

                if(runnable != null)
                    runnable.run();
            }
        });

        animator.setInterpolator(new DecelerateInterpolator());
        animator.setDuration(duration);

        animator.start();
    }

    /**
     * Same delayed main-thread post as slideDown.
     */
    public static void slideUp(final ViewGroup v, final int duration, final int startY,
                               final ValueAnimator.AnimatorUpdateListener listener, final Runnable runnable)
    {
        JalverexUtils.dispatch_on_main_thread_delayed(new Runnable() {
            @Override
            public void run() {
                JalverexUtils._slideUp(v, duration, startY, listener, runnable);
            }
        }, 100);
    }

    /**
     * Moves y up from startY by the layout height while fading out, hides the view on the last
     * frame, then calls runnable once on end; listener, if given, sees every frame.
     */
    public static void _slideUp(final ViewGroup v, int duration, final int startY,
                                final ValueAnimator.AnimatorUpdateListener listener, final Runnable runnable)
    {
        if (v == null)
            return;

        v.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final float finalY = startY - v.getLayoutParams().height;
        v.setVisibility(View.VISIBLE);

        ValueAnimator animator = ValueAnimator.ofInt(startY, (int)finalY);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

                Integer value = (Integer)animation.getAnimatedValue();

                v.setY(value);
                // Alpha is 1 minus finalY over the current y: with startY 500 and height 200,
                // finalY is 300, so alpha starts at 0.4 and reaches 0 at y 300.
                float alpha = 1 - (finalY / value.floatValue());
                v.setAlpha(alpha);
                int animated = (Integer) animation.getAnimatedValue();
                // At the end value the view is hidden and alpha reset to 1, so it is opaque the
                // next time it is shown.
                if (animated == finalY) {
                    v.setVisibility(View.GONE);
                    v.setAlpha(1);
                }

                if (listener != null)
                    listener.onAnimationUpdate(animation);
            }
        });

        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (runnable != null) {
                    runnable.run();
                }
            }
        });

        animator.setInterpolator(new DecelerateInterpolator());
        animator.setDuration(duration);

        animator.start();
    }

    /**
     * Drives both layout heights with the same value from 0 to finalH, so view_b grows in step
     * with view_a.
     */
    public static void expandBoth(final ViewGroup view_a, final ViewGroup view_b, final int duration, final int finalH)
    {
        if (view_a == null || view_b == null)
            return;

        view_a.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        view_b.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        view_a.getLayoutParams().height = 0;

        view_a.setVisibility(View.VISIBLE);
        view_b.setVisibility(View.VISIBLE);

        ValueAnimator animator = ValueAnimator.ofInt(0, finalH);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                Integer value = (Integer) animation.getAnimatedValue();
                view_a.getLayoutParams().height = value;
                view_b.getLayoutParams().height = value;
                view_a.requestLayout();
                view_b.requestLayout();
            }
        });

        animator.setInterpolator(new DecelerateInterpolator());
        animator.setDuration(duration);

        animator.start();
    }

    /**
     * Animates from the current drawn height to targetHeight and leaves visibility alone, so a
     * target of 0 leaves a visible view of zero height.
     */
    public static void collapse(final ViewGroup view, int duration, int targetHeight)
    {
        if (view == null)
            return;

        ValueAnimator animator = ValueAnimator.ofInt(view.getHeight(), targetHeight);
        animator.setInterpolator(new DecelerateInterpolator());

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

                view.getLayoutParams().height = (Integer)animation.getAnimatedValue();
                view.requestLayout();
            }
        });

        animator.setInterpolator(new DecelerateInterpolator());
        animator.setDuration(duration);

        animator.start();
    }

    /**
     * mutate gives this drawable its own state, so the filter does not tint other drawables loaded
     * from the same resource; SRC_IN keeps the shape's alpha and fills it with color.
     */
    public static Drawable maskResourceWithColor(int resourceId, int color) {

        Context context = JalverexCore.getContext();
        if (context == null)
            return null;

        Drawable d = JalverexUtils.getDrawable(context.getResources(), resourceId);
        if (d == null)
            return null;

        d = d.mutate();
        d.setColorFilter(color, PorterDuff.Mode.SRC_IN);

        return d;
    }

    /**
     * White on dark backgrounds and black otherwise, using the isDarkColor threshold.
     */
    public static int foregroundColorForBackground(int bgColor)
    {
        if (isDarkColor(bgColor))
            return Color.WHITE;
        else
            return Color.BLACK;
    }

    /**
     * Darkness is 1 minus a weighted brightness over 255, and 0.5 or more counts as dark. Pure
     * white gives about 0.009, not dark; mid grey 128 on all channels gives about 0.503, dark;
     * pure black gives 1.
     */
    public static boolean isDarkColor(int color) {

        double darkness = 1 - (0.29 * Color.red(color) + 0.587 * Color.green(color) +
                0.114 * Color.blue(color)) / 255;

        if (darkness < 0.5)
            return false;

        return true;
    }

    // Smack

    public static InputStream getSmackConfigWithName(String name) {

        // Maps a name, compared without regard to case, to a raw resource stream; unknown names or
        // missing resources give null, and the caller owns the stream and must close it.
        Resources r = getResources();
        InputStream stream = null;
        if (r != null) {

            if ("smack.config".equalsIgnoreCase(name))
                stream = r.openRawResource(R.raw.smack_smack_config_xml);

            if ("extensions.providers".equalsIgnoreCase(name))
                stream = r.openRawResource(R.raw.smack_extensions_prov);

            else if ("extensions.xml".equalsIgnoreCase(name))
                stream = r.openRawResource(R.raw.smack_extensions_xml);

            else if ("smackim.providers".equalsIgnoreCase(name))
                stream = r.openRawResource(R.raw.smack_smackim_prov);

            else if ("smackim.xml".equalsIgnoreCase(name))
                stream = r.openRawResource(R.raw.smack_smackim_xml);

            else if ("smacktcp.providers".equalsIgnoreCase(name))
                stream = r.openRawResource(R.raw.smack_smacktcp_prov);
        }

        return stream;
    }

    /**
     * Fixed SDK name string.
     */
    public static String _getJalverexSDKName() {

        return "Jalverex-Android";
    }

    /**
     * Fixed SDK version string.
     */
    public static String _getJalverexSDKVersion() {

        return "2.5.4";
    }

    /**
     * Inclusive at both ends, so between(5, 5, 10) is true; when a is greater than b no number
     * passes.
     */
    public static boolean between(int number, int a, int b) {

        return number >= a && number <= b;
    }
}
