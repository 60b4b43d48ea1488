// Stand-in for Google Play services (com.google.android.gms.gcm.GoogleCloudMessaging), not the real library.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Registration without a server: the token is a digest of the app's package and the sender ids,
 * so the same app and senders always get the same token.
 */
public class GoogleCloudMessaging {

    private static final String MESSAGE_TYPE_EXTRA = "message_type";
    private static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private static GoogleCloudMessaging sInstance;

    private final String packageName;

    private GoogleCloudMessaging(Context context) {
        this.packageName = context.getPackageName();
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleCloudMessaging(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Blocking, like the real call, so it refuses the main thread. Throws without a sender id.
     */
    public String register(String... senderIds) throws IOException {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IOException("MAIN_THREAD");
        }
        if (senderIds == null || senderIds.length == 0) {
            throw new IOException("MISSING_SENDER");
        }
        StringBuilder source = new StringBuilder(packageName);
        for (String senderId : senderIds) {
            if (senderId == null || senderId.trim().length() == 0) {
                throw new IOException("MISSING_SENDER");
            }
            source.append('|').append(senderId.trim());
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(source.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder token = new StringBuilder();
            for (byte b : digest) {
                token.append(String.format("%02x", b & 0xFF));
            }
            return token.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("SERVICE_NOT_AVAILABLE", e);
        }
    }

    /**
     * The intent's "message_type" extra; a plain message carries none and reads as "gcm".
     */
    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra(MESSAGE_TYPE_EXTRA);
        return (type != null) ? type : MESSAGE_TYPE_MESSAGE;
    }
}
