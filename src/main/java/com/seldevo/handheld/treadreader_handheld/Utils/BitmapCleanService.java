package com.seldevo.handheld.treadreader_handheld.Utils;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Environment;
import android.util.Log;

import com.seldevo.handheld.treadreader_handheld.R;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * IntentService runs onHandleIntent on a worker thread, one intent at a time, so the decode, pixel
 * loop and write stay off the main thread.
 */
public class BitmapCleanService extends IntentService {
    public BitmapCleanService() {
        super("BitmapCleanService");
    }

    /**
     * Loads the scan image from external storage, replaces its background colour
     * and writes the result back to the same file.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        final String scan = intent.getStringExtra("scan");
        Log.d("Service", scan);
        Log.d("Service", "Clean service starting");
        // The file is read from the external storage root as "<scan>.png".
        Bitmap map = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + "/" + scan + ".png");
        Log.d("Service", "/" + scan + ".png");
        // A missing or unreadable file decodes to null and leaves the scan as it is.
        if (map == null) return;
        // decodeFile returns an immutable bitmap, and setPixels in removeBackground throws on one,
        // so a mutable ARGB_8888 copy is made first; ARGB_8888 also keeps each pixel as one full
        // ARGB int for the colour comparison.
        map = map.copy(Bitmap.Config.ARGB_8888, true);

        map = removeBackground(map);


        Log.d("Service", "Clean service saving changes...");

        OutputStream fos = null;
        try {
            // Same path as the read above, so the cleaned image overwrites the original scan.
            fos = new FileOutputStream(Environment.getExternalStorageDirectory() + "/" + scan + ".png");
            // PNG is lossless, so the quality argument of 80 has no effect.
            map.compress(Bitmap.CompressFormat.PNG, 80, fos);
        } catch (IOException e) {
        } finally {
            if (fos != null) try {
                fos.close();
            } catch (IOException e) {
            }
            // Runs even when the write fails; the bitmap cannot be used after this.
            map.recycle();
        }

        Log.d("Service", scan + "Clean service done");
    }

    /**
     * Replaces every pixel of the primary colour with opaque white.
     *
     * @param pix mutable bitmap to modify
     * @return the same bitmap
     */
    public Bitmap removeBackground(Bitmap pix) {
        int[] pixels;
        // One int per pixel in row-major order with stride equal to the width, so pixel (x, y)
        // sits at y * width + x.
        pixels = new int[pix.getHeight() * pix.getWidth()];
        pix.getPixels(pixels, 0, pix.getWidth(), 0, 0, pix.getWidth(), pix.getHeight());

        for (int i = 0; i < pixels.length; i++) {
            // Exact ARGB match, alpha included; pixels only close to the primary colour are left
            // unchanged.
            if (pixels[i] == getResources().getColor(R.color.colorPrimary)) {
                pixels[i] = Color.WHITE;
            }
        }

        pix.setPixels(pixels, 0, pix.getWidth(), 0, 0, pix.getWidth(), pix.getHeight());
        return pix;
    }


    /**
     * Crops the bitmap to the bounds of its non-zero pixels.
     *
     * @param bmp input bitmap
     * @return cropped bitmap
     */
    public static Bitmap TrimImage(Bitmap bmp) {
        int imgHeight = bmp.getHeight();
        int imgWidth = bmp.getWidth();

        //FIND X MIN
        int smallX, smallY, bigX, bigY;
        // Minimums start at the size and maximums at 0, so the first content pixel sets both.
        smallX = imgWidth;
        bigX = 0;
        for (int i = 0; i < imgHeight; i++) {
            for (int j = imgWidth - 1; j >= 0; j--) {
                if (bmp.getPixel(j, i) != 0) {
                    if (j < smallX) smallX = j;
                }
                if (bmp.getPixel(j, i) != 0 && j > bigX) {
                    bigX = j;
                    break;
                }
            }
        }

        //FIND Y Min
        smallY = imgHeight;
        bigY = 0;
        for (int i = 0; i < imgWidth; i++) {
            for (int j = imgHeight - 1; j >= 0; j--) {
                if (bmp.getPixel(i, j) != 0) {
                    if (j < smallY) smallY = j;
                }
                if (bmp.getPixel(i, j) != 0 && j > bigY) {
                    bigY = j;
                    break;
                }
            }
        }

        // Expects at least one non-zero pixel. Otherwise smallX stays at the width and bigX at 0,
        // giving a negative width that createBitmap rejects.
        bmp = Bitmap.createBitmap(bmp, smallX, smallY, bigX - smallX, bigY - smallY);
        return bmp;
    }

    /**
     * Removes the margins of the given colour around the image.
     *
     * @return Image without the margins.
     */
    private static Bitmap removeMargins2(Bitmap bmp, int color) {
        long start = System.currentTimeMillis();

        final int[] pix = new int[bmp.getWidth() * bmp.getHeight()];
        // Indexed [x][y], so pixels.length is the width and pixels[0].length is the height.
        int[][] pixels = new int[bmp.getWidth()][bmp.getHeight()];
        bmp.getPixels(pix, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        int x = 0, y = 0;

        for (int i = 0; i < pix.length; i++) {
            pixels[x][y] = pix[i];
            x++;
            if (x >= bmp.getWidth()) {
                x = 0;
                y++;
            }
            if (y >= bmp.getHeight()) {
                break;
            }
        }

        int top = 0;
        boolean foundPixel = false;
        for (int h = 0; h < pixels[0].length && !foundPixel; h++) {
            for (int w = 0; w < pixels.length && !foundPixel; w++) {
                if (pixels[w][h] != color) {
                    Log.e("Service", "Pixel found @" + h);
                    top = h;
                    foundPixel = true;
                    break;
                }
            }
        }

        int bottom = 0;
        foundPixel = false;
        for (int h = pixels[0].length - 1; h >= 0 && !foundPixel; h--) {
            for (int w = 0; w < pixels.length && !foundPixel; w++) {
                if (pixels[w][h] != color) {
                    Log.e("Service", "Pixel found @" + h);
                    // Stores how many rows to cut from the bottom, not a coordinate: with height
                    // 100 and last content row 89, bottom is 11 and the crop height is 100 - 11 -
                    // top.
                    bottom = bmp.getHeight() - h;
                    foundPixel = true;
                    break;
                }
            }
        }

        int left = 0;
        foundPixel = false;
        for (int w = 0; w < pixels.length && !foundPixel; w++) {
            for (int h = 0; h < pixels[0].length && !foundPixel; h++) {
                if (pixels[w][h] != color) {
                    Log.e("Service", "Pixel found @" + w);
                    left = w;
                    foundPixel = true;
                    break;
                }
            }
        }

        int right = 0;
        foundPixel = false;
        for (int w = pixels.length - 1; w >= 0 && !foundPixel; w--) {
            for (int h = 0; h < pixels[0].length && !foundPixel; h++) {
                if (pixels[w][h] != color) {
                    Log.e("Service", "Pixel found @" + w);
                    // Like bottom, a count of columns to cut from the right edge.
                    right = bmp.getWidth() - w;
                    foundPixel = true;
                    break;
                }
            }
        }

        Bitmap trimmed = Bitmap.createBitmap(bmp, left, top, bmp.getWidth() - right - left, bmp.getHeight() - bottom - top);

        Log.e("Service", "Time needed " + (System.currentTimeMillis() - start) + "mSec\n"
                + "h:" + bmp.getWidth() + "w:" + bmp.getHeight() + "\n"
                + "array x:" + pixels.length + "y:" + pixels[0].length);

        return trimmed;
    }

    /**
     * Crops away the border around all pixels that differ from the given colour.
     *
     * @param bitmap this will be the bitmap to trim.
     * @param color  the border colour.
     * @return the trimmed bitmap.
     */
    public static Bitmap createTrimmedBitmap(Bitmap bitmap, int color) {
        final int maxWidth = bitmap.getWidth(), maxHeight = bitmap.getHeight();
        // largeX and largeY count pixels to cut from the right and bottom. They start at the full
        // size so any content pixel lowers them: with width 100 and rightmost content at x = 89,
        // largeX becomes 11.
        int smallY = maxHeight, largeY = maxHeight, smallX = maxWidth, largeX = maxWidth;

        for (int x = 0; x < maxWidth; x++) {
            for (int y = 0; y < maxHeight; y++) {
                if (bitmap.getPixel(x, y) != color) {
                    if (x < smallX) {
                        smallX = x;
                    }
                    //how many to remove, not where to
                    if (maxWidth - x < largeX) {
                        largeX = maxWidth - x;
                    }
                    if (y < smallY) {
                        smallY = y;
                    }
                    if (maxHeight - y < largeY) {
                        largeY = maxHeight - y;
                    }
                }
            }
        }

        Log.d("Service", "left:" + smallX + " right:" + largeX + " top:" + smallY + " bottom:" + largeY);
        //finally crop bitmap
        return Bitmap.createBitmap(bitmap, smallX, smallY, maxWidth - smallX - largeX, maxHeight - smallY - largeY);
    }

    /**
     * Scales the image to fit the given size while keeping its aspect ratio.
     *
     * @param image     Image to rescale
     * @param maxHeight Desired height
     * @param maxWidth  Desired width
     * @return Rescaled image
     */
    public static Bitmap scaleBitmapAndKeepRation(Bitmap image, int maxHeight, int maxWidth) {
        Matrix m = new Matrix();
        // CENTER uses the smaller of the two scale factors, so the aspect ratio is kept. For
        // example, 200x100 into 100x100 scales by 0.5 to 100x50.
        m.setRectToRect(new RectF(0, 0, image.getWidth(), image.getHeight()), new RectF(0, 0, maxWidth, maxHeight), Matrix.ScaleToFit.CENTER);
        // true turns on filtering, which smooths the scaled pixels.
        Bitmap scaledBitmap = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), m, true);
        return scaledBitmap;
    }
}
