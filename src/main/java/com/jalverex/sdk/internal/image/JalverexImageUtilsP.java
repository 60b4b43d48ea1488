/*
 * Decodes an image with ImageDecoder on API 28 and later, from a stream's bytes or else from the
 * Uri's path. It samples the image down to fit 1500 by 1500 using the same helpers as the older
 * path. Unlike that path, it applies no explicit scaling or rotation matrix.
 */
package com.jalverex.sdk.internal.image;

import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.graphics.PointF;
import android.net.Uri;
import android.util.Size;

import com.jalverex.sdk.Jalverex;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class JalverexImageUtilsP {

    static Bitmap decodeImage_afterP(InputStream is, Uri uri) {
        Bitmap bitmap = null;

        // Returns null without the SDK context or when decoding throws IOException.
        if (Jalverex.getContext() != null) {
            ImageDecoder.Source source;
            if (is != null) {
                // The whole stream is buffered in memory and then closed; if reading fails part
                // way, the bytes read so far are still decoded.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[4096];
                    int c;
                    while ((c = is.read(buffer)) != -1) {
                        baos.write(buffer, 0, c);
                    }
                    baos.flush();
                } catch (IOException ignored) {
                } finally {
                    // ensure the InputStream closes always
                    JalverexImageUtils.closeInputStream(is);
                }

                source = ImageDecoder.createSource(ByteBuffer.wrap(baos.toByteArray()));
            } else {
                // Without a stream, the Uri's path is treated as a file path.
                File f = new File(uri.getPath());
                source = ImageDecoder.createSource(f);
            }

            try {
                bitmap = ImageDecoder.decodeBitmap(source, new ImageDecoder.OnHeaderDecodedListener() {
                    @Override
                    public void onHeaderDecoded(ImageDecoder decoder, ImageDecoder.ImageInfo info, ImageDecoder.Source source) {
                        // This runs once the header is parsed and before the pixels are decoded,
                        // so the sample size applies to this decode.
                        Size size = info.getSize();
                        PointF max_size = JalverexImageUtils.getImageMaxSize(size.getWidth(), size.getHeight(), 1500f, 1500f);
                        decoder.setTargetSampleSize(JalverexImageUtils.calculateInSampleSize(size.getWidth(), size.getHeight(), (int) max_size.x, (int) max_size.y));
                    }
                });
            } catch (IOException ignored) {
            }
        }

        return bitmap;
    }
}
