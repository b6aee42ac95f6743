package org.cocos2dx.lib.voice.speex;

/**
 * Hears the end of a Speex file's playing, whether it ran out or was stopped.
 */
public interface SpeexPlayerListener 
{
	/**
	 * Called from decode(), on its thread, once the track is released.
	 */
	public void onPlayFinish(String fileName);
}
