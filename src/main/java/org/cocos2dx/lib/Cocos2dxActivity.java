/*
 * Hosts the engine. onCreate stores this activity and a new GL view in statics, calls
 * Cocos2dxThreadJNI.init with itself, gives the view a new renderer and makes the view the whole
 * content. Pause and resume are passed on to the view, and runOnGLThread queues work on its render
 * thread.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

/**
 * Hosts the engine: its content is the GL view, whose renderer hands the frames to native code.
 */
public class Cocos2dxActivity extends Activity {
	private static Cocos2dxActivity sInstance = null;
	private static Cocos2dxGLSurfaceView sGLSurfaceView = null;
	private Cocos2dxRenderer mRenderer;

	public static Cocos2dxActivity getInstance() {
		return sInstance;
	}

	public static Cocos2dxGLSurfaceView getGLView() {
		return sGLSurfaceView;
	}

	public Cocos2dxRenderer getRenderer() {
		return mRenderer;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Static callers, such as the view's keyboard methods, reach this activity and its view
		// only through these fields.
		sInstance = this;
		Cocos2dxThreadJNI.init(this);

		mRenderer = new Cocos2dxRenderer();
		sGLSurfaceView = new Cocos2dxGLSurfaceView(this);
		sGLSurfaceView.setRenderer(mRenderer);
		setContentView(sGLSurfaceView);
	}

	@Override
	protected void onResume() {
		super.onResume();
		sGLSurfaceView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		sGLSurfaceView.onPause();
	}

	public void runOnGLThread(final Runnable runnable) {
		sGLSurfaceView.queueEvent(runnable);
	}
}
