package com.galnovik.android.melridex.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.HashMap;
import java.util.Map;

/**
 * QR codes and small thumbnails of local pictures and videos.
 */
public class ThumbnailUtil {

    private static final int THUMB_SIZE = 96;

    /**
     * Black-on-white QR code of text, or null when it cannot be encoded.
     */
    public static Bitmap createQRImage(String text, int width, int height) {
        try {
            Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height, hints);
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    pixels[y * width + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        } catch (WriterException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The media store's thumbnail of the picture at path, else one scaled from the file itself.
     */
    @SuppressWarnings("deprecation")
    public static Bitmap getImageThumbnail(Context cxt, ContentResolver cr, String path) {
        long id = mediaId(cr, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, path);
        Bitmap bitmap = null;
        if (id >= 0) {
            bitmap = MediaStore.Images.Thumbnails.getThumbnail(cr, id,
                    MediaStore.Images.Thumbnails.MICRO_KIND, null);
        }
        if (bitmap == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            int side = Math.min(options.outWidth, options.outHeight);
            options.inSampleSize = Math.max(1, side / THUMB_SIZE);
            options.inJustDecodeBounds = false;
            Bitmap full = BitmapFactory.decodeFile(path, options);
            if (full != null) {
                bitmap = ThumbnailUtils.extractThumbnail(full, THUMB_SIZE, THUMB_SIZE,
                        ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
            }
        }
        return bitmap;
    }

    /**
     * The media store's thumbnail of the video at path, else a frame taken from the file itself.
     */
    @SuppressWarnings("deprecation")
    public static Bitmap getVideoThumbnail(Context cxt, ContentResolver cr, String path) {
        long id = mediaId(cr, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, path);
        Bitmap bitmap = null;
        if (id >= 0) {
            bitmap = MediaStore.Video.Thumbnails.getThumbnail(cr, id,
                    MediaStore.Video.Thumbnails.MICRO_KIND, null);
        }
        if (bitmap == null) {
            bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MICRO_KIND);
        }
        return bitmap;
    }

    private static long mediaId(ContentResolver cr, Uri uri, String path) {
        Cursor c = null;
        try {
            c = cr.query(uri, new String[] { MediaStore.MediaColumns._ID },
                    MediaStore.MediaColumns.DATA + "=?", new String[] { path }, null);
            return c != null && c.moveToFirst() ? c.getLong(0) : -1;
        } catch (Exception e) {
            return -1;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
}
