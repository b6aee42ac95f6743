package org.cocos2dx.lib;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Hands the surface size and each frame to native code, and keeps the GL10 of the latest call for
 * screenshots.
 */
public class Cocos2dxRenderer implements GLSurfaceView.Renderer {
	/**
	 * Null until the surface is first created. After that it holds the GL10 of the latest create
	 * or frame call.
	 */
	private GL10 mCurGL10 = null;

	public GL10 getCurGL10() {
		return mCurGL10;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		mCurGL10 = gl;
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// The size is not kept here; only native code holds it.
		nativeOnSurfaceChanged(width, height);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		mCurGL10 = gl;
		nativeRender();
	}

	private static native void nativeOnSurfaceChanged(int width, int height);
	private static native void nativeRender();
}
