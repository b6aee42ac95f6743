/*
 * Holds a text field and an OK button side by side in a layout that starts hidden. openIME fades
 * the layout in and raises it, while closeIME fades it out and hands focus and front position back
 * to the GL surface view. The OK button, the back key on this layout, and the back key in the
 * inner field (both before and after the input method) all lead to
 * Cocos2dxGLSurfaceView.closeIMEKeyboard. Two of these paths go through the GL view's queueEvent.
 * setCocos2dxGLSurfaceView must be called before closeIME or any back-key handling, because those
 * paths dereference the stored view.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.inputmethodservice.ExtractEditText;
import android.media.AudioManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class Cocos2dxEditView extends LinearLayout implements
		View.OnClickListener {
	private MyEditText mEditText;
	private Cocos2dxGLSurfaceView mCocos2dxGLSurfaceView;
	
	/**
	 * Static and read once by the constructor, so a text set with setOkButtonText only reaches
	 * buttons built afterwards.
	 */
	private static String sOkButtonText = "OK";
	public static void setOkButtonText(final String text){
		sOkButtonText = text;
	}
	
	private Button mEditOK;
	
	public Cocos2dxEditView(Context context) {			
		super(context);		
		
		mEditText = new MyEditText(context);
		// Weight 0.80 lets the field take most of the spare width, while the button is added
		// without a weight and keeps its wrapped size.
		mEditText.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT, 
				0.80f));
	
		addView(mEditText); 
		
		mEditOK = new Button(context);
		mEditOK.setOnClickListener(this);
		mEditOK.setText(sOkButtonText);
		addView(mEditOK);
		
		// The layout stays invisible until openIME shows it.
		setVisibility(View.INVISIBLE);
	}

	@Override
	public void onClick(View v) {
		Cocos2dxGLSurfaceView.closeIMEKeyboard();
	}
	@Override
	public boolean onKeyDown(int pKeyCode, KeyEvent pKeyEvent) {
		boolean ret = false;

		switch (pKeyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back is reported as handled by returning true, and the close is handed to the GL
			// view's queueEvent instead of being called directly here.
			mCocos2dxGLSurfaceView.queueEvent(new Runnable() {

				@Override
				public void run() {
					Cocos2dxGLSurfaceView.closeIMEKeyboard();
				}

			});
			ret = true;
			break;
		default:
			ret = super.onKeyDown(pKeyCode, pKeyEvent);
			break;
		}

		return ret;
	}

	public void openIME() {
		AlphaAnimation show = new AlphaAnimation(0.0f ,1.0f);
		this.startAnimation(show);
		setVisibility(View.VISIBLE);
		bringToFront();
	}

	public void closeIME() {
		AlphaAnimation hide = new AlphaAnimation(1.0f , 0.0f);
		this.startAnimation(hide);
		setVisibility(View.INVISIBLE);
		// Focus and front position return to the GL view as this layout hides.
		mCocos2dxGLSurfaceView.requestFocus();
		mCocos2dxGLSurfaceView.bringToFront();
	}
	
	public void setCocos2dxGLSurfaceView(Cocos2dxGLSurfaceView pCocos2dxGLSurfaceView){
		this.mCocos2dxGLSurfaceView = pCocos2dxGLSurfaceView;
	}
	
	public EditText getEditText(){
		return mEditText;
	}

	private class MyEditText extends ExtractEditText {

		public MyEditText(Context context) {
			super(context);
		}

		@Override
		public void onScreenStateChanged(int screenState) {
			try {
				super.onScreenStateChanged(screenState);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public boolean onKeyPreIme(int keyCode, KeyEvent event) {
			boolean ret = false;

			switch (keyCode) {
			// Back is caught before the input method sees it and returns true, so the input method
			// does not act on it; the close is queued on the GL view.
			case KeyEvent.KEYCODE_BACK:
				mCocos2dxGLSurfaceView.queueEvent(new Runnable() {
					@Override
					public void run() {
						Cocos2dxGLSurfaceView.closeIMEKeyboard();
					}
				});
				ret = true;
				break;
			default:
				// Other keys go on to the input method, then to onKeyDown and onKeyUp.
				ret = super.onKeyPreIme(keyCode, event);
				break;
			}

			return ret;
		}

		@Override
		public boolean onKeyDown(int pKeyCode, KeyEvent pKeyEvent) {
			// The base handler runs first for every key but its result is dropped, and this method
			// always reports the key as handled.
			super.onKeyDown(pKeyCode, pKeyEvent);

			Log.d("Cocos2dxEditText", "onKeyDown " + pKeyCode + "  "
					+ pKeyEvent.toString());

			if (pKeyCode == KeyEvent.KEYCODE_BACK) {
				Cocos2dxGLSurfaceView.closeIMEKeyboard();
			} else if (pKeyCode == KeyEvent.KEYCODE_VOLUME_UP) {
				// Because every key is reported as handled here, volume keys adjust the music
				// stream through the audio service and show the system volume UI.
				AudioManager am = (AudioManager) Cocos2dxActivity.getInstance().getSystemService(Context.AUDIO_SERVICE);
				am.adjustStreamVolume(AudioManager.STREAM_MUSIC,
						AudioManager.ADJUST_RAISE,
						AudioManager.FLAG_SHOW_UI);
			} else if (pKeyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
				AudioManager am = (AudioManager) Cocos2dxActivity.getInstance().getSystemService(Context.AUDIO_SERVICE);
				am.adjustStreamVolume(AudioManager.STREAM_MUSIC,
						AudioManager.ADJUST_LOWER,
						AudioManager.FLAG_SHOW_UI);
			}

			return true;
		}
	}
}
