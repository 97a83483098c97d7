/*
 * Decodes an image file into a bitmap at reduced resolution. It first reads only the image bounds,
 * derives a sample size from the requested size, and then decodes. After an `OutOfMemoryError` it
 * retries with a larger sample size, and it returns a system placeholder icon when the file is
 * missing or no bitmap results.
 */
package com.brilevio.paperback.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.brilevio.paperback.Paperback;

import java.io.File;

public class BitmapUtils {
	/**
	 * Returns 1 when the image fits both bounds. For a wider-than-tall image the ratio of heights
	 * is used, and otherwise the ratio of widths. For example, 4000x3000 with a request of 800x600
	 * gives round(3000/600) = 5.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) { 
		final int imageHeight = options.outHeight;
		final int imageWidth = options.outWidth;
		int inSampleSize = 1;
        
		if (imageHeight > reqHeight || imageWidth > reqWidth) {
			if (imageWidth > imageHeight) {
				inSampleSize = Math.round((float) imageHeight / (float) reqHeight);
			} else {
				inSampleSize = Math.round((float) imageWidth / (float) reqWidth);
			}
		}
        
		return inSampleSize; 
	}
	
	public static Bitmap decodeSampledBitmap(String pathName, int reqWidth, int reqHeight) { 
		BitmapFactory.Options options = null;
		Bitmap realImage = null;
        
		// Four bytes per pixel at the requested size; the value only feeds the log line.
		final long requiredMemory = reqWidth * reqHeight * 4;

		final File imageFile = new File(pathName);
        
		if (!imageFile.exists()) {
			return BitmapFactory.decodeResource(Paperback.getInstance().getResources(), android.R.drawable.ic_menu_report_image);
		}

		options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
            
		BitmapFactory.decodeFile(pathName, options);
		Log.d("QUILLWORKS. FREE MEMORY ", "Free memory: " + Runtime.getRuntime().freeMemory() / 1024 + "KB Required Memory: " + (requiredMemory / 1024) + "KB Limited required memory: " + ((reqWidth * reqHeight * 4) / 1024) + "KB");

		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
            
		boolean needRetry = true;
		int optimizeCount = 2;
            
		// Allows at most eight decode attempts, since `optimizeCount` runs from 2 to 9. Each
		// failure requests garbage collection and raises `inSampleSize` by one. A null result
		// without an exception also stops the loop.
		while (needRetry && optimizeCount < 10) {
			try {
				realImage = BitmapFactory.decodeFile(pathName, options);
				needRetry = false;
			} catch (OutOfMemoryError e) {
				optimizeCount++;
				System.gc();
				options.inSampleSize++;
			}
		}
		
		/* Just in case fallback to default */
		if (realImage == null) {
			return BitmapFactory.decodeResource(Paperback.getInstance().getResources(), android.R.drawable.ic_menu_report_image);
		}

		return realImage;
	}
}
