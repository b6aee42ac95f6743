package org.cocos2dx.lib.capture;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * Shrinks captured pictures and encodes them as JPEG.
 */
public class MFBitmapCompress
{
	/**
	 * Scales to fit inside w x h, keeping the ratio.
	 */
	public static Bitmap scaleImage(Bitmap bitmap, int w, int h)
	{
		// Small bitmaps are enlarged as well. For example, 1000x500 into 200x200 gives a scale of
		// 0.2 and a 200x100 result.
		float scale = Math.min((float) w / bitmap.getWidth(), (float) h / bitmap.getHeight());
		return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
				Math.round(bitmap.getHeight() * scale), true);
	}

	/**
	 * The JPEG bytes at that quality; null for a null bitmap.
	 */
	public static byte[] compressImageWithQuality(Bitmap bitmap, int quality)
	{
		if (bitmap == null)
		{
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// quality runs from 0 to 100.
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		return out.toByteArray();
	}
}
