/*
 * Full-screen dialog that plays a video from the app's assets on a SurfaceView through
 * MediaPlayer, reporting events to native callbacks with the current asset path. The player is
 * created when the surface is first created and is prepared asynchronously. Playback starts once
 * the player is prepared and a nonzero video size is known, whichever of onPrepared and
 * onVideoSizeChanged comes second. playVideo(String) reuses the player for a new asset. Touches,
 * the back key, completion, load errors and onStop each go to native code.
 */
package com.lanvezo.tools;

import android.app.Dialog;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;

import com.lanvezo.KingII2X;
import com.lanvezo.R;

import java.io.IOException;

public class VideoDialog extends Dialog implements
        OnBufferingUpdateListener,
        OnCompletionListener,
        MediaPlayer.OnPreparedListener,
        OnTouchListener,
        SurfaceHolder.Callback,
        OnVideoSizeChangedListener{

    /**
     * Zero in either dimension means the size is not known yet. Both are reset to 0 for each new
     * source.
     */
    private int videoWidth;
    private int videoHeight;
    private MediaPlayer mediaPlayer;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private int mPositionWhenPaused = -1;
    /**
     * Becomes true in onPrepared, so onVideoSizeChanged starts playback only once the player is
     * prepared.
     */
    private boolean isPrepared;
    private AssetFileDescriptor afd;
    /**
     * Asset path handed to openFd, and the string passed to every native callback.
     */
    private String path ;
    
    public VideoDialog(Context context){
       super(context, R.style.Dialog_Fullscreen);
    }

    public VideoDialog(Context context,String res){
       super(context, R.style.Dialog_Fullscreen);
       path = res ;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, or the window feature request throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE) ;
        setContentView(R.layout.playdemo);
        surfaceView = findViewById(R.id.surface);
        surfaceView.setOnTouchListener(this);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        // Push-buffer surfaces are what MediaPlayer needs on older Android versions; newer
        // versions ignore this setting.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        Log.v("cat",">>>create ok.");
    }

    private void playVideo() throws
            IllegalArgumentException,
            IllegalStateException,
            IOException {

        mediaPlayer = new MediaPlayer();

        // openFd gives the asset's descriptor with an offset and length, which setDataSource takes
        // before the descriptor is closed.
        afd = KingII2X.instance.getAssets().openFd(path);
        mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),afd.getLength());  
        afd.close();
        
        mediaPlayer.setDisplay(surfaceHolder);
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnVideoSizeChangedListener(this);
        Log.i("mplayer",">>>play video");
        // prepareAsync returns at once, and onPrepared fires later. The size fields are cleared so
        // the new source's dimensions are read.
        mediaPlayer.prepareAsync();
        isPrepared =false ;
        videoWidth = 0;
        videoHeight = 0;
    }
    
    public void playVideoPath(String res) throws
    IllegalArgumentException,
    IllegalStateException,
    IOException {
		this.path =res ;
		// reset returns the existing player to the idle state so a new data source can be set.
		// This requires a player, so the surface must have been created and onStop not yet run.
		mediaPlayer.reset();
		
		afd = KingII2X.instance.getAssets().openFd(path);
		mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),afd.getLength());  
		afd.close();
		
		mediaPlayer.setOnBufferingUpdateListener(this);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnVideoSizeChangedListener(this);
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.prepareAsync();
		isPrepared =false ;
		videoWidth = 0;
		videoHeight = 0;
    }
    
    public void playVideo(String res)
    {
    	try{
    		playVideoPath(res);
    	}
    	catch (Exception e) {
            Log.i("cat",">>>error", e);
            // Any load failure is logged and reported to native code as a completion of the
            // current path.
            onCompletionCallBack(path);
        }
    }
    
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                                    int height) {
        Log.i("cat",">>>surface changed");
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            surfaceHolder = holder;
            // On the first surface a player is built from path. When a surface is created again,
            // the existing player is attached to the new holder and its listeners are set again.
            if(mediaPlayer==null)
            {
               playVideo();
            }
            else
            {
            	mediaPlayer.setDisplay(holder);
            	mediaPlayer.setOnBufferingUpdateListener(this);
                mediaPlayer.setOnPreparedListener(this);
                mediaPlayer.setOnCompletionListener(this);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            }
        } catch (Exception e) {
            Log.i("cat",">>>error", e);
            onCompletionCallBack(path);
        }
        Log.i("cat",">>>surface created");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    	Log.v("mplayer", ">>>surface destroyed");
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
    	onCompletionCallBack(path);
    }
    

    /**
     * Runs when the dialog is dismissed: the player is stopped, released and cleared before
     * onStopCallBack is sent.
     */
    protected void onStop() {
        super.onStop();
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        onStopCallBack(path);
    }

    /**
     * onPause and onResume only pause or start an existing player and do nothing once it has been
     * released.
     */
    public void onPause() {
        if (mediaPlayer != null) {
            mediaPlayer.pause();
        }
    }
    
    public void onResume() {

        if (mediaPlayer != null) {
            mediaPlayer.start();
        }
    }
    
    public void videoPlayClose() {
        dismiss() ;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {

    }

    @Override
    public void onPrepared(MediaPlayer mp) {
    	isPrepared = true ;
    	// The size is read here only if onVideoSizeChanged has not set it. Example: a 640x360
    	// video sets the fixed size and starts, while a 0x0 report waits for onVideoSizeChanged.
    	if (videoWidth == 0 || videoHeight == 0) {
            videoWidth = mediaPlayer.getVideoWidth();
            videoHeight = mediaPlayer.getVideoHeight();
        }

        if (videoWidth != 0 && videoHeight != 0) {
            surfaceHolder.setFixedSize(videoWidth, videoHeight);
            mediaPlayer.start();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
    	onTouchCallBack(path);
        // Returning false leaves the touch unconsumed.
        return false;
    }



    @Override
    public boolean onKeyDown(int keyCode,KeyEvent event) {
        boolean handled = false;
        // 事件捕获
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
        	onTouchCallBack(path);
            handled = true;
        } else {

            handled = super.onKeyDown(keyCode, event);

        }
        return handled;
    }

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		// A nonzero size that is already known is kept. If the size is still zero afterwards, the
		// video is reported as completed and not started.
		if (videoWidth == 0 || videoHeight == 0) { 
			videoWidth = width; 
			videoHeight = height; 
		}
		if(videoWidth==0 || videoHeight==0){
			onCompletionCallBack(path);
			return ;
		}
        surfaceHolder.setFixedSize(videoWidth, videoHeight);
        if(isPrepared){
        	mediaPlayer.start();
        }
	}

    //动画播放完毕
    public static native void onCompletionCallBack(String msg);
    //触摸动画播放屏幕
    public static native void onTouchCallBack(String msg);
    //停止动画播放
    public static native void onStopCallBack(String msg);

}
