package com.alnora.zjzj.newmodule.util;

import android.graphics.BitmapFactory;

public class BitmapSizeCalcUtil {

    /**
     * The power of two to decode the image of options' bounds with, so that it holds at most
     * maxNumOfPixels and keeps at least minSideLength on its short side; -1 sets no limit.
     */
    public static int computeSampleSize(BitmapFactory.Options options, int minSideLength,
                                        int maxNumOfPixels) {
        // The product is taken as a long so that large images cannot overflow an int.
        long pixels = (long) options.outWidth * options.outHeight;
        int shortSide = Math.min(options.outWidth, options.outHeight);
        int sampleSize = 1;
        // Doubling stops once the pixel limit is met or the next step would cut the short side
        // below minSideLength. With no side limit, 128x128 at a limit of 3600 pixels gives 4,
        // which decodes to 32x32.
        while (maxNumOfPixels > 0 && pixels > (long) maxNumOfPixels * sampleSize * sampleSize
                && (minSideLength < 0 || shortSide / (sampleSize * 2) >= minSideLength)) {
            sampleSize *= 2;
        }
        return sampleSize;
    }
}
