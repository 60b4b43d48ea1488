/*
 * A Volley image request that sends a Cookie header holding a vvcu value in place of Volley's
 * default headers.
 */
package com.jalverex.sdk.internal.image;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;

import java.util.HashMap;
import java.util.Map;

public class JalverexImageRequest extends ImageRequest {
    /**
     * getHeaders returns this map as it stands; it stays empty until setVVCU receives a non-null
     * value.
     */
    private Map<String, String> requestHeaders = new HashMap<>();

    public JalverexImageRequest(String url, Response.Listener<Bitmap> listener, int maxWidth, int maxHeight, ImageView.ScaleType scaleType, Bitmap.Config decodeConfig, Response.ErrorListener errorListener) {
        super(url, listener, maxWidth, maxHeight, scaleType, decodeConfig, errorListener);
    }

    /**
     * A second call replaces the earlier Cookie entry, because the map key is the same.
     */
    public void setVVCU(String vvcu) {
        if (vvcu != null) {
            requestHeaders.put("Cookie", "vvcu=" + vvcu);
        }
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return requestHeaders;
    }
}
