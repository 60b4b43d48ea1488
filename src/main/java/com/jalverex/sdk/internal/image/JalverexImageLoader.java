/*
 * Fetches images through Volley so that each network request carries the SDK's vvcu cookie.
 * ImageLoader calls makeImageRequest for every fetch it cannot serve from its cache. This override
 * builds a JalverexImageRequest and routes the outcome back to ImageLoader's own success and error
 * handlers under the same cache key.
 */
package com.jalverex.sdk.internal.image;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.jalverex.sdk.Jalverex;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

public class JalverexImageLoader extends ImageLoader {
    public JalverexImageLoader(RequestQueue queue, ImageLoader.ImageCache imageCache) {
        super(queue, imageCache);
    }

    @Override
    protected Request<Bitmap> makeImageRequest(String requestUrl, int maxWidth, int maxHeight, ImageView.ScaleType scaleType, final String cacheKey) {
        // RGB_565 decodes to 2 bytes per pixel with no alpha channel, half the memory of
        // ARGB_8888, so transparent images lose their transparency.
        JalverexImageRequest request = new JalverexImageRequest(requestUrl, new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap response) {
                        onGetImageSuccess(cacheKey, response);
                    }
                }, maxWidth, maxHeight, scaleType, Bitmap.Config.RGB_565, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        onGetImageError(cacheKey, error);
                    }
                });

        // The vvcu is read again for each request, so a later change applies to later fetches; a
        // null value adds no cookie.
        request.setVVCU(Jalverex.getVVCU());

        return request;
    }
}
