/*
 * Hosts one capture request. onCreate records the instance and calls MFAlbumManager.startCapture,
 * and onActivityResult forwards successful picker, camera and crop results to onAlbumResult, which
 * finishes this activity once an image is returned.
 */
package org.cocos2dx.lib.capture;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class MFCaptureActivity extends Activity
{
    /**
     * Points at the newest instance until that instance is destroyed.
     */
    private static MFCaptureActivity instance;

    public static MFCaptureActivity getInstance() {
        return instance;
    }

	@Override  
	protected void onCreate(Bundle savedInstanceState) 
	{  
		super.onCreate(savedInstanceState);
		
		instance = this;
		MFAlbumManager.startCapture(this);
	}

	@Override
	protected void onDestroy()
	{
		// Clears the reference only if it still points here, so a newer instance created before
		// this one is destroyed keeps its reference.
		if(instance == this)
		{
			instance = null;
		}
		super.onDestroy();
	}

	@Override  
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
        // A cancel finishes the activity without calling returnImage. Other result codes, and OK
        // results with unknown request codes, leave it open.
        if(resultCode == RESULT_OK)
        {  
            switch(requestCode)
            { 
	            case MFAlbumCapture.REQUEST_CODE_MFCAPTURE_ALBUMIMAGE:
	            case MFAlbumCapture.REQUEST_CODE_MFCAPTURE_ALBUMIMAGEURI:
	            case MFAlbumCapture.REQUEST_CODE_MFCAPTURE_CAMERAIMAGE:
	            case MFAlbumCapture.REQUEST_CODE_MFCAPTURE_CAMERAIMAGEURI:
	            	MFAlbumManager.onAlbumResult(this, requestCode, data);
	            break;  
           
            } 
        }
        else if(resultCode == RESULT_CANCELED)
    	{
        	finish();
    	}

        
		super.onActivityResult(requestCode, resultCode, data);
	}
}
