package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.View;
import android.view.ViewGroup;

/**
 * The engine's GL view. It also opens and closes the text input panel, whose text goes to native
 * code on the GL thread.
 */
public class Cocos2dxGLSurfaceView extends GLSurfaceView {
	private Cocos2dxEditView mEditView = null;

	public Cocos2dxGLSurfaceView(Context context) {
		super(context);
		// Must come before setRenderer, which the activity calls next.
		setEGLContextClientVersion(2);
		setFocusableInTouchMode(true);
	}

	/**
	 * The panel is created on first open, so its OK button carries the label set by then.
	 */
	public static void openIMEKeyboard() {
		final Cocos2dxActivity activity = Cocos2dxActivity.getInstance();
		// View work is posted to the UI thread, so this may be called from any thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final Cocos2dxGLSurfaceView view = Cocos2dxActivity.getGLView();
				if (view.mEditView == null) {
					// Created once and kept; later opens reuse the same panel.
					view.mEditView = new Cocos2dxEditView(activity);
					view.mEditView.setCocos2dxGLSurfaceView(view);
					activity.addContentView(view.mEditView, new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
				}
				view.mEditView.openIME();
				view.mEditView.getEditText().requestFocus();
			}
		});
	}

	/**
	 * Called from the UI thread (OK button) and from the GL thread (back key); does nothing while
	 * no panel is showing.
	 */
	public static void closeIMEKeyboard() {
		Cocos2dxActivity.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final Cocos2dxGLSurfaceView view = Cocos2dxActivity.getGLView();
				if (view.mEditView == null || view.mEditView.getVisibility() != View.VISIBLE) {
					return;
				}
				// The text is taken here on the UI thread, which owns the view. It is then passed
				// to native code on the GL thread.
				final String text = view.mEditView.getEditText().getText().toString();
				view.mEditView.closeIME();
				view.queueEvent(new Runnable() {
					@Override
					public void run() {
						nativeInsertText(text);
					}
				});
			}
		});
	}

	private static native void nativeInsertText(String text);
}
