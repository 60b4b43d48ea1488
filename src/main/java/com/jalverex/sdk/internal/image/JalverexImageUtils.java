/*
 * Decodes local images, given as a stream or a Uri, into bitmaps that fit within 1500 by 1500.
 * decodeImage uses the ImageDecoder path from API 28 and otherwise decodeImage_preP.
 * decodeImage_preP reads the bounds, fits them with getImageMaxSize, picks a power-of-two sample
 * with calculateInSampleSize, decodes again, scales, and applies the rotation from
 * getRotationMatrix. Streams come from getInputStream, which needs the SDK context, and are closed
 * with closeInputStream.
 */
package com.jalverex.sdk.internal.image;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.jalverex.sdk.Jalverex;
import com.jalverex.sdk.JalverexUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class JalverexImageUtils {

    /**
     * Fits the size inside the box while keeping the aspect ratio, and only ever shrinks: a size
     * already inside the box is returned unchanged. For 3000x2000 in 1500x1500, the ratio 1.5
     * exceeds 1, so the width becomes 1500 and the height (int)(1500/3000*2000) = 1000.
     */
    static PointF getImageMaxSize(float inWidth, float inHeight, float maxWidth, float maxHeight) {

        PointF result = new PointF();
        result.x = inWidth;
        result.y = inHeight;

        float originRatio = inWidth / inHeight;
        float newRatio = maxWidth / maxHeight;

        if (inHeight > maxHeight || inWidth > maxWidth) {
            if (originRatio < newRatio) {
                result.x = (int) (maxHeight / inHeight * inWidth);
                result.y = maxHeight;
            } else if (originRatio > newRatio) {
                result.y = (int) (maxWidth / inWidth * inHeight);
                result.x = maxWidth;
            } else {
                result.x = maxWidth;
                result.y = maxHeight;
            }
        }

        return result;
    }

    /**
     * Builds the rotation for a Uri, first from the media provider's orientation column and
     * otherwise from the EXIF tag. Returns null when uri is null, or when the context is missing
     * and EXIF cannot be read.
     */
    static Matrix getRotationMatrix(Uri uri) {
        ExifInterface exif = null;
        Matrix matrix = null;

        try {
            if (uri != null && Jalverex.getContext() != null) {
                String[] projection = {MediaStore.Images.ImageColumns.ORIENTATION};
                Cursor cursor = Jalverex.getContext().getContentResolver().query(uri, projection, null, null, null);

                // This identity matrix is returned if the cursor has no column or no row and EXIF
                // cannot be read.
                matrix = new Matrix();
                if (cursor != null && cursor.getColumnCount() > 0 && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    matrix.setRotate(cursor.getInt(0));
                    cursor.close();
                    return matrix;
                }
                if (cursor != null) {
                    cursor.close();
                }
            }

            // no orientation column: read the EXIF orientation instead
            if (uri != null) {
                // From API 24 EXIF is read from the opened stream; earlier versions use the
                // constructor that takes the Uri's path as a file path.
                if (JalverexUtils.isApiLevelHigherOrEqual(Build.VERSION_CODES.N)) {
                    InputStream is = getInputStream(uri);
                    try {
                        exif = new ExifInterface(is);
                    } finally {
                        closeInputStream(is);
                    }
                } else {
                    exif = new ExifInterface(uri.getPath());
                }
            }
        } catch (IOException ignored) {
        }

        if (exif != null) {
            // The value defaults to 0 when the tag is absent, which matches no case below and
            // leaves the identity matrix.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
            matrix = new Matrix();
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90: {
                    matrix.setRotate(90);
                    break;
                }
                // Mirrored orientations are the matching rotation followed by a horizontal flip.
                case ExifInterface.ORIENTATION_TRANSPOSE: {
                    matrix.setRotate(90);
                    matrix.postScale(-1, 1);
                    break;
                }
                case ExifInterface.ORIENTATION_ROTATE_180: {
                    matrix.setRotate(180);
                    break;
                }
                case ExifInterface.ORIENTATION_FLIP_VERTICAL: {
                    matrix.setRotate(180);
                    matrix.postScale(-1, 1);
                    break;
                }
                case ExifInterface.ORIENTATION_ROTATE_270: {
                    matrix.setRotate(-90);
                    break;
                }
                case ExifInterface.ORIENTATION_TRANSVERSE: {
                    matrix.setRotate(-90);
                    matrix.postScale(-1, 1);
                    break;
                }
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: {
                    matrix.setScale(-1, 1);
                    break;
                }
            }
        }

        return matrix;
    }

    private static BitmapFactory.Options getBitmapOptions(boolean justDecode) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inJustDecodeBounds = justDecode;
        options.inDither = true;
        return options;
    }

    /**
     * Tries the Uri's path as a plain file first and falls back to the content resolver; returns
     * null without a context or when both attempts fail.
     */
    public static InputStream getInputStream(Uri uri) {
        InputStream inputStream = null;
        Context context = Jalverex.getContext();

        if (context != null) {
            try {
                inputStream = new FileInputStream(new File(uri.getPath()));
            } catch (Exception ex) {
            }

            if (inputStream == null) {
                try {
                    inputStream = context.getContentResolver().openInputStream(uri);
                } catch (Exception ex) {
                }
            }
        }

        return inputStream;
    }

    /**
     * Every exception is swallowed, so a null stream is tolerated because its NullPointerException
     * is caught.
     */
    public static void closeInputStream(InputStream inputStream) {
        try {
            inputStream.close();
        } catch (Exception ignored) {
        }
    }

    public static Bitmap decodeImage(InputStream is, Uri uri) {
        if (JalverexUtils.isApiLevelHigherOrEqual(Build.VERSION_CODES.P)) {
            return JalverexImageUtilsP.decodeImage_afterP(is, uri);
        } else {
            return decodeImage_preP(is, uri);
        }
    }

    static Bitmap decodeImage_preP(InputStream is, Uri uri) {
        Bitmap bitmap = null;
        PointF max_size = new PointF(1500f, 1500f);

        BitmapFactory.Options options = getBitmapOptions(true);

        // This pass fills only outWidth and outHeight, but it consumes the stream.
        BitmapFactory.decodeStream(is, null, options);

        max_size = getImageMaxSize(options.outWidth, options.outHeight, max_size.x, max_size.y);

        int width = (int) max_size.x;
        int height = (int) max_size.y;

        // Sampling first shrinks the decode by a power of two; createScaledBitmap below then
        // brings it to the exact target size.
        options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, width, height);

        options.inJustDecodeBounds = false;

        // The bounds pass has already read the stream, so a fresh stream is opened from the Uri
        // for the pixel decode.
        if (uri != null)
            is = getInputStream(uri);
        bitmap = BitmapFactory.decodeStream(is, null, options);
        closeInputStream(is);

        if (bitmap != null) {
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
            // The rotation matrix may be null, which createBitmap treats as no transform.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, getRotationMatrix(uri), true);
        }

        return bitmap;
    }

    /**
     * Returns the largest power of two for which both halved dimensions, divided by it, stay above
     * the desired ones, and 1 when the image already fits. For 4000x3000 to 1500x1125, the halves
     * are 2000 and 1500. At 1, both exceed the targets, so the value doubles to 2. At 2, 750 is
     * not above 1125, so 2 is returned.
     */
    public static int calculateInSampleSize(int outWidth, int outHeight, int desiredWidth, int desiredHeight) {
        int inSampleSize = 1;
        if (outHeight > desiredHeight || outWidth > desiredWidth) {

            final int halfHeight = outHeight / 2;
            final int halfWidth = outWidth / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > desiredHeight
                    && (halfWidth / inSampleSize) > desiredWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Returns the DISPLAY_NAME of the first row for the Uri, or null when there is no context, no
     * Uri or no row.
     */
    public static String getNameForUri(Uri uri) {
        String path = null;
        Context context = Jalverex.getContext();
        if (context != null && uri != null) {
            String[] projection = {MediaStore.Images.ImageColumns.DISPLAY_NAME};
            Cursor cursor = Jalverex.getContext().getContentResolver().query(uri, projection, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    path = cursor.getString(0);
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }

        return path;
    }
}
