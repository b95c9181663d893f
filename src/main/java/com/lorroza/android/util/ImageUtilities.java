/*
 * Loads, scales, rotates and frames bitmaps. The loaders decode a file, read its EXIF orientation,
 * and pass the bitmap to rotateBitmapFromExif or scaleRotateBitmapFromExif. Those turn the
 * orientation into an angle and make a transformed copy through rotateBitmap. The size-limited
 * loader decodes a subsampled bitmap and retries with smaller targets after failures, including
 * out-of-memory errors.
 */
package com.lorroza.android.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Random;

public class ImageUtilities {

    private static final int PHOTO_BORDER_COLOR = Color.WHITE;
    private static final float PHOTO_BORDER_WIDTH = 3f;
    private static final float ROTATION_ANGLE_EXTRA = 5.5f;
    private static final float ROTATION_ANGLE_MIN = 2.5f;

    private static final Random sRandom = new Random();
    private static final Paint sPaint = new Paint(3);
    private static final Paint sStrokePaint =
            new Paint(Paint.ANTI_ALIAS_FLAG);

    static {
        sStrokePaint.setStrokeWidth(3f);
        sStrokePaint.setStyle(Paint.Style.STROKE);
        sStrokePaint.setColor(Color.WHITE);
    }

    /**
     * Applies the scale first and then the rotation. createBitmap shifts the result so the whole
     * transformed image fits, and filtering smooths the resampling.
     */
    private static Bitmap rotateBitmap(Bitmap rough, float sx, float sy, float rotate) {
        // createa matrix for the manipulation
        Matrix matrix = new Matrix();
        // resize the bit map
        matrix.postScale(sx, sy);
        // rotate the Bitmap

        matrix.postRotate(rotate);

        // recreate the new Bitmap
        Bitmap resizedBitmap = Bitmap.createBitmap(rough, 0, 0, rough.getWidth(),
                rough.getHeight(), matrix, true);

        return resizedBitmap;
    }
    
    public static Bitmap scaleAndFrame(Bitmap bm, int boundW, int boundH) {
        int bmW = bm.getWidth();
        int bmH = bm.getHeight();
        
        // The smaller ratio keeps the aspect ratio and fits within both bounds. For example,
        // 400x300 into 200x200 gives factors 0.5 and about 0.67, so 0.5 is used and the result is
        // 200x150.
        float factor = Math.min(((float) boundW) / bmW, ((float) boundH) / bmH);
        int newW = (int) (bmW * factor);
        int newH = (int) (bmH * factor);
        Bitmap dest = Bitmap.createScaledBitmap(bm, newW, newH, true);
        
        Canvas canvas = new Canvas(dest);
        // Anti-aliasing is turned off for the inset border and back on afterwards, because the
        // paint is a shared static.
        sStrokePaint.setAntiAlias(false);
        canvas.drawRect(1, 1, newW - 1 - 1, newH - 1 - 1, sStrokePaint);
        sStrokePaint.setAntiAlias(true);
        
        
        return dest;
    }

    public static Bitmap loadLocalImage(String path) {
        Bitmap bmp = null;
        try {
            Bitmap rough = decodeFile(path);
            ExifInterface exif = null;
            
            try {
                exif = new ExifInterface(path);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                // If the EXIF data cannot be read, the decoded bitmap is returned unrotated; a
                // missing file makes the method return null.
                return rough;
            }
            
            bmp = rotateBitmapFromExif(rough, exif);
        } catch (FileNotFoundException e) {
        }
        return bmp;
    }
    
    public static Bitmap loadLocalImage(String path, int maxDim) {
        Bitmap bmp = null;
        // A missing file ends the loop with null. Any other failure halves maxDim and retries
        // while the value is still above 200. Starting at 1000, the tries use 1000, 500 and 250;
        // after a failure at 250 the value drops to 125 and null is returned.
        while(true) {
            try {
                Bitmap rough = decodeFile(path, maxDim);
                ExifInterface exif = new ExifInterface(path);
                bmp = scaleRotateBitmapFromExif(rough, exif, maxDim);
                break;
            } catch (FileNotFoundException e) {
            } catch (Exception | OutOfMemoryError e) {
                // retry with a smaller target size
                maxDim /= 2;
                if(maxDim > 200) {
                    continue;
                }
            }
            break;
        }
        return bmp;
    }

    public static Bitmap rotateBitmapFromExif(Bitmap rough, ExifInterface exif) {
        float rotate = findRotationForOrientation(exif);
        
        float sx = 1.0f;
        float sy = 1.0f;
        return rotateBitmap(rough, sx, sy, rotate);
    }
    
    public static Bitmap scaleRotateBitmapFromExif(Bitmap rough, ExifInterface exif, int maxDim) {
        float rotate = findRotationForOrientation(exif);
        
        // Scales the longer side to maxDim. A 1600x1200 bitmap with maxDim 800 gets a scale of 0.5
        // and becomes 800x600 before rotation.
        int maxDimRough = Math.max(rough.getWidth(), rough.getHeight());
        
        float scale = (float)maxDim / (float)maxDimRough;
        
        return rotateBitmap(rough, scale, scale, rotate);
    }

    public static float findRotationForOrientation(ExifInterface exif) {
        // Only the three rotation orientations map to angles. A missing tag and every other value,
        // including normal and mirrored ones, give 0.
        String ori = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
        float rotate = 0.0f;
        if (ori != null) {
            if (ori.equals(String.valueOf(ExifInterface.ORIENTATION_ROTATE_270))) {
                rotate = 270.0f;
            } else if (ori.equals(String.valueOf(ExifInterface.ORIENTATION_ROTATE_180))) {
                rotate = 180.0f;
            } else if (ori.equals(String.valueOf(ExifInterface.ORIENTATION_ROTATE_90))) {
                rotate = 90.0f;
            }
        }
        return rotate;
    }

    private static Bitmap decodeFile(String file) throws FileNotFoundException {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        return BitmapFactory.decodeStream(new FileInputStream(file), null, options);
    }
    
    private static Bitmap decodeFile(String file, int desiredSize) throws FileNotFoundException {
        
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass reads only the dimensions, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(new FileInputStream(file), null, options);
        
        int width_tmp = options.outWidth;
        int height_tmp = options.outHeight;
        int scale = 1;
        while (true) {
            // Halves both dimensions while each half is still at least desiredSize, raising scale
            // by one per halving; the second decode uses scale as its sample size.
            if (width_tmp / 2 >= desiredSize && height_tmp / 2 >= desiredSize) {
                width_tmp /= 2;
                height_tmp /= 2;
                scale++;
            } else {
                break;
            }
        }
        
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = scale;
        return BitmapFactory.decodeStream(new FileInputStream(file), null, o2);
    }

}
