package nz.co.valdevan.mynib.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Creates image files and decodes, rotates and saves bitmaps
 */
public class ImageFileUtils {

    /**
     * Creates a uniquely named, empty .jpg file in a directory the app's FileProvider shares
     *
     * @return the file, or null if it couldn't be created
     */
    public static File createImageFile(Context context) {
        // The timestamp only goes down to the second. createTempFile adds its own unique part, so
        // two files made in the same second still differ.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        try {
            // The result of mkdirs is ignored. If the directory is missing, createTempFile throws
            // and the method returns null.
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // The file exists on disk, empty, once this returns.
            return File.createTempFile("JPEG_" + timeStamp + "_", ".jpg", dir);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Saves the bitmap as a JPEG file
     */
    public static void saveBitmap(Bitmap bitmap, String path) throws IOException {
        FileOutputStream out = new FileOutputStream(path);
        try {
            // The JPEG quality is 90. The stream is closed in finally even when compress throws.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            out.close();
        }
    }

    /**
     * Rotates the bitmap by the orientation stored in the EXIF data of the file
     */
    public static Bitmap rotateFromExif(Bitmap bitmap, Uri uri) throws IOException {
        // EXIF is read from the URI's path, so the URI must name a local file.
        ExifInterface exif = new ExifInterface(uri.getPath());
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return rotateBitmap(bitmap, 90);
            case ExifInterface.ORIENTATION_ROTATE_180:
                return rotateBitmap(bitmap, 180);
            case ExifInterface.ORIENTATION_ROTATE_270:
                return rotateBitmap(bitmap, 270);
            // Normal, flipped and unknown orientations return the bitmap unchanged.
            default:
                return bitmap;
        }
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        if (bitmap == null || degrees == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // The result is a new bitmap scaled with filtering. The source bitmap is left as it is.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static Bitmap decodeBitmap(byte[] data) {
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /**
     * Decodes the image file, scaled down to about the requested size
     */
    public static Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass only fills outWidth and outHeight and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        int inSampleSize = 1;
        int height = options.outHeight;
        int width = options.outWidth;
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            // This finds the largest power of two that keeps both sides at or above the request.
            // For 4000x3000 with a request of 1024x768, halves are 2000x1500. With 1, 1500>=768
            // holds, so it becomes 2. With 2, 750<768, so decoding is at 2000x1500.
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * @return the image file decoded for display, or null if it can't be loaded
     */
    public static Bitmap loadBitmap(String path) {
        if (path == null) {
            return null;
        }
        // A file that can't be decoded gives null.
        return decodeSampledBitmap(path, 1024, 768);
    }
}
