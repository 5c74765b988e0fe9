/*
 * Works out a BitmapFactory inSampleSize from an image's decoded bounds: computeSampleSize limits
 * the factor by a pixel budget and a minimum side length, and calculateSampleSize rounds that
 * factor up to a power of two when it is 8 or less, or to a multiple of 8 above that.
 */
package com.fenbera.safephotopro.jutil;

import android.graphics.BitmapFactory;

public class BitmapSampler
{
  public static int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
  {
    int initialSize = computeSampleSize(options, reqWidth, reqHeight);

    int roundedSize;
    // Example: an initial size of 5 doubles through 1, 2, 4 and 8 and gives 8; an initial size of
    // 11 gives (11 + 7) / 8 * 8 = 16.
    if (initialSize <= 8) {
      roundedSize = 1;
      while (roundedSize < initialSize)
        roundedSize <<= 1;
    }
    else {
      roundedSize = (initialSize + 7) / 8 * 8;
    }

    return roundedSize;
  }

  private static int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels)
  {
    double w = options.outWidth;
    double h = options.outHeight;
    // A value of -1 turns a limit off. Example: a 4000x3000 image with a 1,000,000-pixel budget
    // gives ceil(sqrt(12)) = 4.
    int lowerBound = maxNumOfPixels == -1 ? 1 : (int)Math.ceil(Math.sqrt(w * h / maxNumOfPixels));

    int upperBound = minSideLength == -1 ? 128 : (int)Math.min(Math.floor(w / minSideLength), Math.floor(h / minSideLength));

    if (upperBound < lowerBound)
    {
      return lowerBound;
    }

    if ((maxNumOfPixels == -1) && (minSideLength == -1))
    {
      return 1;
    }

    if (minSideLength == -1) {
      return lowerBound;
    }

    return upperBound;
  }
}
