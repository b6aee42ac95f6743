/*
 * Opens the gallery picker or the camera from a host activity, asks for a crop to a target size,
 * and later turns the activity result into a Bitmap or compressed bytes. All settings live in
 * static fields: openLocalAlbums or openCamera must run first, storing the clip size, aspect ratio
 * and quality that getResultBitmap and getResultByteArray read afterward. Each path prefers
 * writing to a fixed file on external storage and falls back to returning the image inside the
 * Intent when that file cannot be prepared. The camera file result is not an image yet: it
 * launches a crop on the same file, whose result comes back under the album file request code.
 */
package org.cocos2dx.lib.capture;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.InputStream;

public class MFAlbumCapture
{
	public static final String TAG = "ALBUNS_DEMO";

	public static final int REQUEST_CODE_MFCAPTURE_ALBUMIMAGE = 1601;
	public static final int REQUEST_CODE_MFCAPTURE_ALBUMIMAGEURI = 1602;

	public static final int REQUEST_CODE_MFCAPTURE_CAMERAIMAGE = 1603;
	public static final int REQUEST_CODE_MFCAPTURE_CAMERAIMAGEURI = 1604;

	/**
	 * Upper bound in pixels on either side of a crop returned inside the Intent; it is also the
	 * default clip width and height.
	 */
	private static final float clipImageInMemorySize = 350f;
	
	private static Uri tempImageUri = null;
	
	private static int ASPECT_X = 1;
	private static int ASPECT_Y = 1;
	private static int CLIPIMAGE_W = (int) clipImageInMemorySize;
	private static int CLIPIMAGE_H = (int) clipImageInMemorySize;
	
	private static int compress_quality = 50;
	
	/**
	 * Returns false when the external storage root is missing or the mftmp folder cannot be
	 * created. On success tempImageUri points at one fixed file name, so every capture overwrites
	 * the previous temp image.
	 */
	private static boolean initOutputImagePath(Activity activity)
	{
		boolean bPathExists = true;
		String TEMP_IMAGE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
		String TEMP_fileSubPath = "/mftmp/";
		String TEMP_IMAGE_NAME = "mfcmrtmpimg.jpg";
		File fi = new File(TEMP_IMAGE_PATH);
		if (fi.exists()) 
		{
			fi = new File(TEMP_IMAGE_PATH + TEMP_fileSubPath);
			if (!fi.exists()) 
			{
				if(!fi.mkdirs())
				{
					bPathExists = false;
				}
			}
		} 
		else 
		{
			bPathExists = false;
		}
		
		if(!bPathExists)
		{
			return false;
		}
		else
		{
		    File out = new File(TEMP_IMAGE_PATH + TEMP_fileSubPath, TEMP_IMAGE_NAME);
		    tempImageUri = Uri.fromFile(out);
			return true;
		}
	}

    /**
     * Shrinks the clip size, keeping its ratio, so that its larger side equals
     * clipImageInMemorySize. Example: 700x500 gives scalar 0.5, so the clip becomes 350x250 and
     * the aspect 350:250. Only the in-memory album path calls this.
     */
    private static void checkSupportLimit()
    {
        if(CLIPIMAGE_W > clipImageInMemorySize || CLIPIMAGE_H > clipImageInMemorySize)
        {
            float scalar;
            if(CLIPIMAGE_W > CLIPIMAGE_H)
            {
                scalar = clipImageInMemorySize / CLIPIMAGE_W;
            }
            else
            {
                scalar = clipImageInMemorySize / CLIPIMAGE_H;
            }
            CLIPIMAGE_W = (int) (CLIPIMAGE_W * scalar);
            CLIPIMAGE_H = (int) (CLIPIMAGE_H * scalar);
            setAspectXY(CLIPIMAGE_W, CLIPIMAGE_H);
        }
    }

	/**
	 * With return-data true, the crop comes back in the result Intent's "data" extra, which
	 * getResultBitmap reads under REQUEST_CODE_MFCAPTURE_ALBUMIMAGE.
	 */
	private static void openLocalAlbumsInMemory(Activity activity)
	{
        checkSupportLimit();
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
    	intent.setType("image/*");
    	intent.putExtra("crop", "true");
    	intent.putExtra("aspectX", ASPECT_X);
    	intent.putExtra("aspectY", ASPECT_Y);
    	intent.putExtra("outputX", CLIPIMAGE_W);
    	intent.putExtra("outputY", CLIPIMAGE_H);
    	intent.putExtra("scale", true);
    	intent.putExtra("return-data", true);
    	intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
    	intent.putExtra("noFaceDetection", true);
    	activity.startActivityForResult(intent, REQUEST_CODE_MFCAPTURE_ALBUMIMAGE);
	}

	/**
	 * With return-data false, the crop is written to tempImageUri instead, so no size cap is
	 * applied on this path.
	 */
	private static void openLocalAlbumsWithUri(Activity activity)
	{
		if(!initOutputImagePath(activity))
		{
			openLocalAlbumsInMemory(activity);
			return;
		}
		
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", ASPECT_X);
		intent.putExtra("aspectY", ASPECT_Y);
		intent.putExtra("outputX", CLIPIMAGE_W);
		intent.putExtra("outputY", CLIPIMAGE_H);
		intent.putExtra("scale", true);
		intent.putExtra("return-data", false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, tempImageUri);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true);
		activity.startActivityForResult(intent, REQUEST_CODE_MFCAPTURE_ALBUMIMAGEURI);
	}

	/**
	 * Exceptions while storing settings or starting the picker are printed and dropped, and the
	 * caller then gets no result.
	 */
	public static void openLocalAlbums(Activity activity, int onImgW, int onImgH, int compressQuality)
	{
		try 
		{
			setClipWH(onImgW, onImgH);
			setCompressQuality(compressQuality);
			openLocalAlbumsWithUri(activity);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Without EXTRA_OUTPUT, the camera returns its image in the result extras, which
	 * getResultBitmap scales down to the clip size.
	 */
	private static void openCameraInMemory(Activity activity)
	{
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra("noFaceDetection", true);
		activity.startActivityForResult(intent, REQUEST_CODE_MFCAPTURE_CAMERAIMAGE);
	}

	private static void openCameraWithUri(Activity activity)
    {
        if(!initOutputImagePath(activity))
        {
            openCameraInMemory(activity);
            return;
        }

        initOutputImagePath(activity);
        
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, tempImageUri);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);
        activity.startActivityForResult(intent, REQUEST_CODE_MFCAPTURE_CAMERAIMAGEURI);
	}

	public static void openCamera(Activity activity, int outImgW, int outImgH, int compressQuality)
	{
		try 
		{
			setClipWH(outImgW, outImgH);
			setCompressQuality(compressQuality);
			openCameraWithUri(activity);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public static Bitmap getResultBitmap(Activity activity, int requestCode, Intent data)
	{
		Bitmap imgBitmap = null;
		try 
		{
			if(requestCode == REQUEST_CODE_MFCAPTURE_ALBUMIMAGE)
			{
				if (data == null)
				{
			        return null;
				}

				imgBitmap = data.getParcelableExtra("data");
			}
			else if(requestCode == REQUEST_CODE_MFCAPTURE_CAMERAIMAGE)
			{
				if (data == null)
				{
					return null;
				}

				Bundle bundle = data.getExtras();

				if (bundle != null)
				{
					imgBitmap = (Bitmap)bundle.get("data");
					if(imgBitmap != null)
					{
						int bitmapW = imgBitmap.getWidth();
						int bitmapH = imgBitmap.getHeight();
						// Scales only when the image exceeds the clip box in either dimension.
						// With a 350x350 clip, a 640x480 capture is rescaled and a 300x200 one is
						// kept as is.
						if(bitmapW > CLIPIMAGE_W || bitmapH > CLIPIMAGE_H)
						{
							imgBitmap = MFBitmapCompress.scaleImage(imgBitmap, CLIPIMAGE_W, CLIPIMAGE_H);
						}
					}
				}
			}
			else if(requestCode == REQUEST_CODE_MFCAPTURE_ALBUMIMAGEURI)
			{
				if(tempImageUri == null)
				{
					return null;
				}

				ContentResolver resolver = activity.getContentResolver();
				// Decodes the whole file written by the crop at its stored resolution.
				InputStream input = resolver.openInputStream(tempImageUri);
				imgBitmap = BitmapFactory.decodeStream(input);
				input.close();
			}
			else if(requestCode == REQUEST_CODE_MFCAPTURE_CAMERAIMAGEURI)
			{
				if(tempImageUri == null)
				{
					return null;
				}
				
				System.gc();
				
				// This branch returns null. The crop writes back to tempImageUri, and its result
				// arrives under REQUEST_CODE_MFCAPTURE_ALBUMIMAGEURI, which decodes that file.
				Intent intent = new Intent("com.android.camera.action.CROP");
				intent.setDataAndType(tempImageUri, "image/*");
				intent.putExtra("crop", "true");
				intent.putExtra("aspectX", ASPECT_X);
				intent.putExtra("aspectY", ASPECT_Y);
				intent.putExtra("outputX", CLIPIMAGE_W);
				intent.putExtra("outputY", CLIPIMAGE_H);

				intent.putExtra("scale", true);
				intent.putExtra("return-data", false);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, tempImageUri);
				intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
				intent.putExtra("noFaceDetection", true);
				activity.startActivityForResult(intent, REQUEST_CODE_MFCAPTURE_ALBUMIMAGEURI);
			}

		}
		catch (Exception e) 
		{
			// Any failure, including an unreadable temp file, yields null; an unknown request code
			// also falls through to null.
			e.printStackTrace();
			return null;
		}
		return imgBitmap;
	}
	public static byte[] getResultByteArray(Activity activity, int requestCode, Intent data)
	{
		Bitmap imgBitmap = getResultBitmap(activity, requestCode, data);
		// Uses the quality stored by the most recent openLocalAlbums or openCamera call.
		byte[] imgByte = MFBitmapCompress.compressImageWithQuality(imgBitmap, compress_quality);
		return imgByte;
	}

	private static void setAspectXY(int x, int y)
	{
		ASPECT_X = x;
		ASPECT_Y = y;
	}

	/**
	 * The aspect ratio is set to the clip size itself, so a 200x100 clip crops at 200:100.
	 */
	private static void setClipWH(int clipW, int clipH)
	{
		CLIPIMAGE_W = clipW;
		CLIPIMAGE_H = clipH;
		setAspectXY(clipW, clipH);
	}
	
	private static void setCompressQuality(int quality)
	{
		compress_quality = quality;
	}
	
}
