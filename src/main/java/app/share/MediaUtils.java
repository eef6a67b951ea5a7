/*
 * Formats media durations and decodes image files into bitmaps that fit a target box, then rotates
 * them. The two decode methods run the same steps: a bounds-only decode to read the size, a
 * subsampled decode, an exact rescale when subsampling leaves the bitmap too big, and then
 * rotation. The angle comes either from the file's EXIF orientation or from the caller. Each
 * intermediate bitmap that gets replaced is recycled.
 */
package app.share;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.IOException;

public abstract class MediaUtils {

    /**
     * Under an hour gives m:ss with unpadded minutes; an hour or more gives h:mm:ss. For example,
     * 3725000 ms is 3725 s, which is 1 h, 2 m and 5 s, giving "1:02:05", while 65000 ms gives
     * "1:05". Sub-second remainders are dropped.
     */
    public static String formatDuration(long millis) {
        long second = millis / 1000;
        int hh = (int) (second / 3600);
        int mm = (int) (second % 3600) / 60;
        int ss = (int) second % 60;

        StringBuffer buffer = new StringBuffer();
        if (hh > 0) {
            buffer.append(hh).append(":");
            if (mm < 10) {
                buffer.append("0" + mm);
            } else {
                buffer.append(mm);
            }
            buffer.append(":");
            if (ss < 10) {
                buffer.append("0" + ss);
            } else {
                buffer.append(ss);
            }
        } else {
            buffer.append(mm).append(":");
            if (ss < 10) {
                buffer.append("0" + ss);
            } else {
                buffer.append(ss);
            }
        }
        return buffer.toString();
    }


    /**
     * A targetHeight of 0 means no height limit, because it is replaced by the image's own height.
     * When the image already fits inside the box, scaling is skipped and it is decoded at full
     * size.
     */
    public static Bitmap decodeScaledBitmap(String file, int targetWidth, int targetHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass fills only outWidth and outHeight, without allocating pixels.
        options.inJustDecodeBounds = true;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        BitmapFactory.decodeFile(file, options);

        if (targetHeight == 0) {
            targetHeight = options.outHeight;
        }

        Bitmap scaledBitmap = null;
        if ((targetHeight < options.outHeight || targetWidth < options.outWidth)) {
            float scale;
            // The smaller ratio keeps the aspect ratio and fits both sides: a 4000×3000 image into
            // a 1000×1000 box gives scaleX 0.25 and scaleY 0.333, so scale is 0.25 and the target
            // is 1000×750.
            float scaleY = (float) targetHeight / (float) options.outHeight;
            float scaleX = (float) targetWidth / (float) options.outWidth;
            if (scaleY > scaleX) {
                scale = scaleX;
            } else {
                scale = scaleY;
            }
            int scaledW = (int) (options.outWidth * scale);
            int scaledH = (int) (options.outHeight * scale);
            // Integer ratios give a coarse subsample factor, taking the larger of the two; for the
            // same image they are 4 and 3, so inSampleSize is 4. The decoder can round the factor
            // down to a power of two, which is why the exact resize follows.
            int sampleScaleX = options.outWidth / targetWidth;
            int sampleScaleY = options.outHeight / targetHeight;
            options.inSampleSize = sampleScaleX > sampleScaleY ? sampleScaleX : sampleScaleY;

            options.inJustDecodeBounds = false;
            scaledBitmap = BitmapFactory.decodeFile(file, options);
            if (scaledBitmap != null) {
                // Resizes only when subsampling left the bitmap larger than the target; the
                // sampled bitmap is recycled because the resized one replaces it.
                if (scaledBitmap.getWidth() > scaledW || scaledBitmap.getHeight() > scaledH) {
                    Bitmap resizedBitmap = Bitmap.createScaledBitmap(scaledBitmap, scaledW, scaledH, true);
                    scaledBitmap.recycle();
                    scaledBitmap = resizedBitmap;
                }
            }
        } else {
            options.inJustDecodeBounds = false;
            scaledBitmap = BitmapFactory.decodeFile(file, options);
        }

        if (scaledBitmap != null) {
            scaledBitmap = rotateBitmap(getExifRotation(file), scaledBitmap);
        }

        return scaledBitmap;
    }

    /**
     * Same steps as decodeScaledBitmap, but rotates by the caller's angle instead of reading EXIF.
     */
    public static Bitmap decodeScaledRotatedBitmap(String file, int targetWidth, int targetHeight, int rotation) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        BitmapFactory.decodeFile(file, options);

        if (targetHeight == 0) {
            targetHeight = options.outHeight;
        }

        Bitmap scaledBitmap = null;
        if ((targetHeight < options.outHeight || targetWidth < options.outWidth)) {
            float scale;
            float scaleY = (float) targetHeight / (float) options.outHeight;
            float scaleX = (float) targetWidth / (float) options.outWidth;
            if (scaleY > scaleX) {
                scale = scaleX;
            } else {
                scale = scaleY;
            }
            int scaledW = (int) (options.outWidth * scale);
            int scaledH = (int) (options.outHeight * scale);
            int sampleScaleX = options.outWidth / targetWidth;
            int sampleScaleY = options.outHeight / targetHeight;
            options.inSampleSize = sampleScaleX > sampleScaleY ? sampleScaleX : sampleScaleY;

            options.inJustDecodeBounds = false;
            scaledBitmap = BitmapFactory.decodeFile(file, options);
            if (scaledBitmap != null) {
                if (scaledBitmap.getWidth() > scaledW || scaledBitmap.getHeight() > scaledH) {
                    Bitmap resizedBitmap = Bitmap.createScaledBitmap(scaledBitmap, scaledW, scaledH, true);
                    scaledBitmap.recycle();
                    scaledBitmap = resizedBitmap;
                }
            }
        } else {
            options.inJustDecodeBounds = false;
            scaledBitmap = BitmapFactory.decodeFile(file, options);
        }

        if (scaledBitmap != null) {
            scaledBitmap = rotateBitmap(rotation, scaledBitmap);
        }

        return scaledBitmap;
    }

    /**
     * Maps the three pure-rotation EXIF orientations to degrees; flipped or transposed
     * orientations, a missing tag and an unreadable file all give 0.
     */
    public static int getExifRotation(String file) {
        int rotation = 0;
        try {
            ExifInterface exif = new ExifInterface(file);
            int exifRotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            if (exifRotation == ExifInterface.ORIENTATION_ROTATE_90) {
                rotation = 90;
            } else if (exifRotation == ExifInterface.ORIENTATION_ROTATE_180) {
                rotation = 180;
            } else if (exifRotation == ExifInterface.ORIENTATION_ROTATE_270) {
                rotation = 270;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return rotation;
    }

    /**
     * A rotation of 0 or less returns the input untouched. Otherwise the input is recycled once
     * the rotated copy exists, so the caller must not use the bitmap it passed in.
     */
    public static Bitmap rotateBitmap(int rotation, Bitmap bitmap) {
        Bitmap rotatedBitmap = null;
        if (rotation > 0) {
            Matrix matrix = new Matrix();
            matrix.setRotate(rotation);
            rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                    bitmap.getHeight(), matrix, true);
            if (rotatedBitmap != null) {
                bitmap.recycle();
                bitmap = rotatedBitmap;
            }
        }

        return bitmap;
    }
}
