/*
 * Wraps one image file used for photos, crops and uploads. One constructor creates a new empty
 * JPEG file for the camera or crop screen to fill; the other wraps an existing path.
 * createResizedTempWithRotationFix writes a smaller upright copy to the cache. getResizedTempFile
 * returns that copy, or null until the method has run, and deleteResizedTemp removes it.
 * saveToGallery has the media scanner index the original file.
 */
package com.lorbefen.chatapp.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * An image file (a new camera/crop target or an existing file) and its resized upload copy.
 */
public class ImageFileWrapper {
    private static final String TAG = "ImageFileWrapper";
    private static final int MAX_SIDE = 1024;

    private final Context context;
    private final File imageFile;
    private File resizedTemp;

    /** A new empty file in the pictures folder; prefix 'o' camera photo, 'c' crop output. */
    public ImageFileWrapper(Context context, char prefix) throws IOException {
        this.context = context.getApplicationContext();
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "ChatApp");
        // Falls back in order: a ChatApp folder under the shared pictures directory, then the
        // app's own external pictures folder, then internal storage when there is no external
        // storage.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            if (dir == null) dir = context.getFilesDir();
        }
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // createTempFile puts random digits between the prefix and ".jpg", so two files made in
        // the same second still get different names.
        imageFile = File.createTempFile(prefix + "_" + timeStamp + "_", ".jpg", dir);
    }

    public ImageFileWrapper(Context context, String path) throws IOException {
        // A null path is rejected here, but whether the file exists is not checked.
        if (path == null) throw new IOException("No image file");
        this.context = context.getApplicationContext();
        imageFile = new File(path);
    }

    public File getImageFile() {
        return imageFile;
    }

    public Uri getImageUri() {
        return Uri.fromFile(imageFile);
    }

    public void saveToGallery() {
        Utils.addImageToGallery(context, this);
    }

    /** Writes a JPEG copy upright and at most MAX_SIDE pixels on its longer side. */
    public void createResizedTempWithRotationFix() {
        try {
            File dir = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
            resizedTemp = File.createTempFile("resized_", ".jpg", dir);
            String path = imageFile.getAbsolutePath();

            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            // This first decode reads only the image size and allocates no pixels.
            BitmapFactory.decodeFile(path, opts);
            // sample stays a power of two and doubles only while the decoded longer side would
            // still be at least MAX_SIDE. For a 4096x3072 photo it becomes 2, then 4 (4096/8 = 512
            // ends the loop), so decoding gives 1024x768. If the size can't be read, outWidth is
            // -1 and sample stays 1.
            int sample = 1;
            while (Math.max(opts.outWidth, opts.outHeight) / (sample * 2) >= MAX_SIDE) sample *= 2;
            opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
            if (bitmap == null) {
                // An undecodable file is copied byte for byte, so an upload file exists even when
                // the image cannot be resized.
                Utils.copyToFile(new FileInputStream(imageFile), resizedTemp);
                return;
            }

            Matrix matrix = new Matrix();
            // An exact downscale follows the sampling. A 3000x2000 photo decodes at 1500x1000 with
            // sample 2, and 1024/1500 is about 0.683, giving about 1024x683. Smaller images keep
            // scale 1 and are never enlarged.
            float scale = Math.min(1f, (float) MAX_SIDE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
            matrix.postScale(scale, scale);
            // Only the three plain rotations are applied. Other orientation values, such as
            // mirrored ones, leave the matrix scale-only.
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90: matrix.postRotate(90); break;
                case ExifInterface.ORIENTATION_ROTATE_180: matrix.postRotate(180); break;
                case ExifInterface.ORIENTATION_ROTATE_270: matrix.postRotate(270); break;
            }
            // A 90 or 270 degree rotation swaps the output's width and height.
            Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            OutputStream out = new FileOutputStream(resizedTemp);
            try {
                result.compress(Bitmap.CompressFormat.JPEG, 85, out);
            } finally {
                out.close();
            }
        } catch (IOException ex) {
            // Failures are only logged; resizedTemp may then be null or point to an empty or
            // partly written file.
            Log.e(TAG, "resizing failed", ex);
        }
    }

    public File getResizedTempFile() {
        return resizedTemp;
    }

    public void deleteResizedTemp() {
        if (resizedTemp != null) resizedTemp.delete();
    }
}
