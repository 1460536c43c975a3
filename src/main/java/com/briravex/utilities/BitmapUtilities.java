/*
 * Loads images from disk downsampled to fit requested bounds, saves bitmaps or downloaded images
 * to files, and makes grayscale or scaled copies. getBitmap reads only the image header through
 * getBitmapSize and fits a Size to the bounds. It uses the value returned by resize as the
 * decoder's sample size, then upscales with scaleBitmap when the decode came out smaller than the
 * fitted size. createScaledBitmapCopy and createTemporalScaledBitmap chain getBitmap with
 * setBitmap. Failures are logged through LogUtilities and reported as null or false rather than
 * thrown, and intermediate bitmaps go through finalizeBitmap once they are no longer needed.
 */
package com.briravex.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BitmapUtilities {
	/**
	 * Mutable width and height pair; resize changes it in place, so later checks on the same
	 * object see the fitted dimensions.
	 */
	public static class Size {
		private int iWidth, iHeight;
		
		Size(int width, int height) {
			iWidth = width;
			iHeight = height;
		}
		
		// Shrinks or grows this size to fit the given bounds keeping its aspect ratio and returns the original/new width factor
		public int resize(int width, int height) {
			// Each ratio is a bound divided by the current side, and taking the smaller keeps both
			// sides inside the bounds. Example: 4000x3000 into 1000x1000 gives ratios 0.25 and
			// 0.333, so the size becomes 1000x750 and the method returns 4000/1000 = 4.
			float ratio, ratio_width = ((float) width) / this.iWidth, ratio_height = ((float) height) / this.iHeight;
			int result;
			
			ratio = Math.min(ratio_width, ratio_height);
			result = this.iWidth;
			this.iWidth = Math.round(this.iWidth * ratio);
			this.iHeight = Math.round(this.iHeight * ratio);
			// The division is between ints, so the factor is the truncated quotient, e.g. 3000
			// over 1000 gives 3 and 2500 over 1000 gives 2.
			return Math.round(result / this.iWidth);
		}
		
		/**
		 * True when either side exceeds the bounds, which is when getBitmap shrinks the image.
		 */
		public boolean isGreater(int width, int height) {
			return (this.iWidth > width) || (this.iHeight > height);
		}
		
		/**
		 * True only when both sides are below the given ones.
		 */
		public boolean isLess(int width, int height) {
			return (this.iWidth < width) && (this.iHeight < height);
		}
		
		public boolean isEqual(int width, int height) {
			return (this.iWidth == width) && (this.iHeight == height);
		}
		
		public int getWidth() { return iWidth; }
		public int getHeight() { return iHeight; }
	}
	
	/**
	 * Used only for the log line in getBitmap; File.length yields 0 for a missing file, and any
	 * exception also leaves 0.
	 */
	private static long getFileSize(String pathname) {
		long result = 0l;
		
		try { result = new File(pathname).length(); }
		catch (Exception e) { LogUtilities.show(BitmapUtilities.class, e); }
		return result;
	}
	
	public static Size getBitmapSize(Context context, String pathname) {
		Size result = null;
		
		LogUtilities.show(BitmapUtilities.class, String.format("Getting bitmap size from file '%s'", pathname));
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Only the header is parsed, so no pixel memory is allocated; decodeFile returns null
			// here while filling outWidth and outHeight.
			options.inJustDecodeBounds = true;
	        BitmapFactory.decodeFile(pathname, options);
	        // The decoder leaves outWidth at -1 when it cannot read the file, and throwing turns
	        // that into a null result.
	        if (options.outWidth == -1) throw new Exception("Can't decode bitmap file");
	        LogUtilities.show(BitmapUtilities.class, String.format("Bitmap from file '%s' has an original size of %dx%d pixels", pathname, options.outWidth, options.outHeight));
			result = new Size(options.outWidth, options.outHeight);
		} catch (Exception e) { LogUtilities.show(BitmapUtilities.class, e); }
		return result;
	}

	public static Bitmap getBitmap(Context context, String pathname, int width, int height) {
		Bitmap result = null;
		
		LogUtilities.show(BitmapUtilities.class, String.format("Getting bitmap from file '%s' and size %d", pathname, getFileSize(pathname)));
		try {
			Size size;
			int sample_size;
			
			if ((size = getBitmapSize(context, pathname)) != null) {
				// A zero bound means no limit on that side, so the image's own dimension is used.
				if (width == 0) width = size.getWidth();
				if (height == 0) height = size.getHeight();
				// resize also shrinks size to the fitted dimensions, which the isLess check below
				// compares against.
				if (size.isGreater(width, height)) sample_size = size.resize(width, height);
				else sample_size = 1;
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = sample_size;
				result = BitmapFactory.decodeFile(pathname, options);
				// When sampling left the decoded bitmap smaller than the fitted size on both
				// sides, it is scaled up to that size and the sampled bitmap is released.
				if ((result != null) && size.isLess(result.getWidth(), result.getHeight())) {
					Bitmap bitmap = scaleBitmap(context, result, size.getWidth(), size.getHeight());
					finalizeBitmap(result);
					result = bitmap;
				}
			}
		} catch (Exception e) { LogUtilities.show(BitmapUtilities.class, e); }
		// The byte count logged is row bytes times height.
		if (result == null) LogUtilities.show(BitmapUtilities.class, String.format("Get bitmap from file '%s' returns null", pathname));
		else LogUtilities.show(BitmapUtilities.class, String.format("Get bitmap from file '%s' returns a %dx%d sized bitmap that ocupes %d bytes",
					pathname, result.getWidth(), result.getHeight(), (result.getRowBytes() * result.getHeight())));
    	return result;
	}
		
	public static boolean setBitmap(Context context, Bitmap bitmap, String filename, CompressFormat compress_format) {
		boolean result = false;
		
		FileOutputStream file_output_stream = null;
		try {
			file_output_stream = new FileOutputStream(new File(filename));
			bitmap.compress(compress_format, 100, file_output_stream);
			file_output_stream.flush();
			file_output_stream.close();
			result = true;
		} catch (Exception e) {
			LogUtilities.show(BitmapUtilities.class, e);
			// On failure the stream is closed here so the file is not left open, and result stays
			// false.
			if (file_output_stream != null) try { file_output_stream.close(); } catch (Exception close_exception) { LogUtilities.show(BitmapUtilities.class, close_exception); }
		}
		return result;
	}
	
	/**
	 * Downloads the image at url, decodes it and writes it through the other setBitmap; a null url
	 * or a connection, decode or write failure gives false.
	 */
	public static boolean setBitmap(Context context, String url, String pathname, CompressFormat compress_format) {
		boolean result = false;
		
		if (url != null) {
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
				connection.connect();
				try {
					InputStream input = connection.getInputStream();
					if (input != null) {
						try {
							Bitmap bitmap = BitmapFactory.decodeStream(input);
							if (bitmap != null) {
								result = setBitmap(context, bitmap, pathname, compress_format);
								finalizeBitmap(bitmap);
							}
						} catch (Exception e) { LogUtilities.show(BitmapUtilities.class, e); }
						input.close();
					}
				} catch (Exception e) { LogUtilities.show(BitmapUtilities.class, e); }
				// Reached even when reading or decoding failed, since the inner catches absorb
				// those errors.
				connection.disconnect();
			} catch (Exception e) { LogUtilities.show(BitmapUtilities.class, e); }
		}
		return result;
	}

	public static void removeBitmap(String pathname) {
		try {
			File file = new File(pathname);
			if (file.exists()) file.delete();
		} catch (Exception e) { LogUtilities.show(BitmapUtilities.class, e); }
	}
	
	/**
	 * Draws the input onto a new RGB_565 bitmap through a color matrix with zero saturation, which
	 * removes color and drops any alpha. The input is left untouched, and null input or a failure
	 * returns null.
	 */
	public static Bitmap toGrayScale(Bitmap bitmap) {
		Bitmap result = null;
	    
	    if (bitmap != null) {
	    	try {
	    		int width = bitmap.getWidth(), height = bitmap.getHeight();
    		    result = Bitmap.createBitmap(width, height, Config.RGB_565);
	    		Canvas canvas = new Canvas(result);
	    	    Paint paint = new Paint();
	    	    ColorMatrix color_matrix = new ColorMatrix();
	    	    color_matrix.setSaturation(0);
	    	    ColorMatrixColorFilter color_matrix_filter = new ColorMatrixColorFilter(color_matrix);
	    	    paint.setColorFilter(color_matrix_filter);
	    	    canvas.drawBitmap(bitmap, 0, 0, paint);
	    	} catch (Exception e) { LogUtilities.show(BitmapUtilities.class, e); }
	    }
		return result;
	}

	/**
	 * Fits the bitmap inside width by height keeping its aspect ratio, enlarging or shrinking with
	 * filtering; on null input or failure the input itself is returned.
	 */
	public static Bitmap scaleBitmap(Context context, Bitmap bitmap, int width, int height) {
		if (bitmap != null) {
	    	try {
				Size size = new Size(bitmap.getWidth(), bitmap.getHeight());
				size.resize(width, height);
				bitmap = Bitmap.createScaledBitmap(bitmap, size.getWidth(), size.getHeight(), true);
	    	} catch (Exception e) { LogUtilities.show(BitmapUtilities.class, e); }
	    }
		return bitmap;
	}
	
	/**
	 * Decodes the source fitted to the bounds, writes it to the destination and releases the
	 * decoded bitmap whether or not the write worked.
	 */
	public static boolean createScaledBitmapCopy(Context context, String source_pathname, String destination_pathname, int width, int height, CompressFormat compress_format) {
		boolean correct = false;
		
		try {
			Bitmap bitmap = getBitmap(context, source_pathname, width, height);
			if (bitmap != null) {
				if (setBitmap(context, bitmap, destination_pathname, compress_format)) correct = true;
				finalizeBitmap(bitmap);
			}
		} catch (Exception e) { LogUtilities.show(BitmapUtilities.class, e); }
		return correct;
	}
	
	/**
	 * The temporary file goes in the app's files directory with an "image-" prefix; removeBitmap
	 * can delete it once the caller is done with it.
	 */
	public static String createTemporalScaledBitmap(Context context, String source_pathname, int width, int height, CompressFormat compress_format) {
		String result = null;
		
		try {
			// A null suffix gives the file the ".tmp" extension. Returns its path only when the
			// copy succeeded, and deletes the file otherwise.
			File file = File.createTempFile("image-", null, context.getFilesDir());
			if (createScaledBitmapCopy(context, source_pathname, file.getAbsolutePath(), width, height, compress_format)) result = file.getAbsolutePath();
			else file.delete();
		} catch (Exception e) { LogUtilities.show(BitmapUtilities.class, e); }
		return result;
	}
	
	// Explicit recycling is only done on old API levels
	public static void finalizeBitmap(Bitmap bitmap) {
		// Null is ignored, and on newer API levels this does nothing.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) if (bitmap != null) bitmap.recycle();
	}
}
