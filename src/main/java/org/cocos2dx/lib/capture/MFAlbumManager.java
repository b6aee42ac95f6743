/*
 * Bridges native calls for picking a photo, taking one, or saving a screenshot. openAlbums and
 * openCamera store their request in static fields and launch MFCaptureActivity, whose onCreate
 * calls startCapture to run the chosen MFAlbumCapture path. Results come back through
 * onAlbumResult, which passes the compressed bytes to native returnImage on the GL thread and
 * closes the capture activity. Only one request can be pending, because a second call overwrites
 * the fields.
 */
package org.cocos2dx.lib.capture;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

import org.cocos2dx.lib.Cocos2dxActivity;

public class MFAlbumManager 
{
	private static final byte API_TYPE_OPENALBUMS = 0;
	private static final byte API_TYPE_OPENCAMERA = 1;

	private static byte apiType;
	private static int outImgW;
	private static int outImgH;
	private static int compressQuality;

	public static void openAlbums(int outImgW, int outImgH, int compressQuality)
	{
		// The fields are set before startActivity, so the new activity's onCreate reads this request.
		MFAlbumManager.apiType = API_TYPE_OPENALBUMS;
		MFAlbumManager.outImgW = outImgW;
		MFAlbumManager.outImgH = outImgH;
		MFAlbumManager.compressQuality = compressQuality;

		Intent intent = new Intent(Cocos2dxActivity.getInstance(), MFCaptureActivity.class);
		Cocos2dxActivity.getInstance().startActivity(intent);
	}
	
	public static void openCamera(int outImgW, int outImgH, int compressQuality)
	{
		MFAlbumManager.apiType = API_TYPE_OPENCAMERA;
		MFAlbumManager.outImgW = outImgW;
		MFAlbumManager.outImgH = outImgH;
		MFAlbumManager.compressQuality = compressQuality;

		Intent intent = new Intent(Cocos2dxActivity.getInstance(), MFCaptureActivity.class);
		Cocos2dxActivity.getInstance().startActivity(intent);
	}
	
	/**
	 * An apiType other than the two constants starts nothing and leaves the capture activity open.
	 */
	protected static void startCapture(Activity activity)
	{
		if(MFAlbumManager.apiType == API_TYPE_OPENALBUMS)
		{
			MFAlbumCapture.openLocalAlbums(activity, MFAlbumManager.outImgW, MFAlbumManager.outImgH, MFAlbumManager.compressQuality);
		}
		else if (MFAlbumManager.apiType == API_TYPE_OPENCAMERA)
		{
			MFAlbumCapture.openCamera(activity, MFAlbumManager.outImgW, MFAlbumManager.outImgH, MFAlbumManager.compressQuality);
		}
	}
	
	protected static void onAlbumResult(Activity activity, int requestCode, Intent data)
	{
		final byte[] imageData = MFAlbumCapture.getResultByteArray(activity, requestCode, data);
		// The camera result only starts the crop step; the image arrives with the next result.
		if(requestCode != MFAlbumCapture.REQUEST_CODE_MFCAPTURE_CAMERAIMAGEURI) {

			// Activity results are delivered on the UI thread, so the native returnImage call is
			// queued to run on the GL thread instead.
			Cocos2dxActivity.getInstance().runOnGLThread(new Runnable() {
				@Override
				public void run() {
					returnImage(imageData);
				}
			});
			
			if(MFCaptureActivity.getInstance() != null) {
				MFCaptureActivity.getInstance().finish();
			}
		}
	}
	
	/**
	 * Reads the current frame from GL at the display's width and height and inserts it into the
	 * media store. It then broadcasts a media-mounted intent for the external storage root on the
	 * UI thread; errors from that broadcast are printed and ignored.
	 */
	public static void saveScreenToAlbums() {
		GL10 gl = Cocos2dxActivity.getInstance().getRenderer().getCurGL10(); 
		int width = Cocos2dxActivity.getInstance().getWindowManager().getDefaultDisplay().getWidth();
		int height = Cocos2dxActivity.getInstance().getWindowManager().getDefaultDisplay().getHeight();
		Bitmap bmp = SavePixels(0, 0, width, height, gl);
		MediaStore.Images.Media.insertImage(Cocos2dxActivity.getInstance().getContentResolver(), bmp, "King3_ScreenShot", "King3_ScreenShot");
		Cocos2dxActivity.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {	
					Cocos2dxActivity.getInstance().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
				}
				catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * GL rows start at the bottom and Bitmap rows start at the top, so source row i is written to
	 * row h-1-i. The read covers y+h rows from row 0 into a buffer sized to match, and only the
	 * first h rows are copied; the caller shown passes y as 0.
	 */
	public static Bitmap SavePixels(int x, int y, int w, int h, GL10 gl){ 
	    int b[]=new int[(y+h)*w];   
	    int bt[]=new int[w*h];   
	    IntBuffer ib=IntBuffer.wrap(b);   
	    ib.position(0);   
	    gl.glReadPixels(x, 0, w, y + h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, ib);   
	     
	    // Swap red and blue channels and flip the rows vertically
	    for(int i=0, k=0; i<h; i++, k++)    
	    {
	        for(int j=0; j<w; j++)    
	        {    
	        	int pix=b[i*w+j];    
	        	int pb=(pix>>16)&0xff;    
	        	int pr=(pix<<16)&0x00ff0000;    
	        	// Keeps the bits under 0xff00ff00 and swaps the lowest and third bytes, so
	        	// 0xAABBCCDD becomes 0xAADDCCBB.
	        	int pix1=(pix&0xff00ff00) | pr | pb;    
	        	bt[(h-k-1)*w+j]=pix1;    
	        }    
	    } 
	    Bitmap sb = Bitmap.createBitmap(bt, w, h, Bitmap.Config.ARGB_8888);   
	    return sb;   
	}  
	
	public static native void returnImage(byte[] imageData);
}
