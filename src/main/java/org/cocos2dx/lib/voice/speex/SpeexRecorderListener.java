package org.cocos2dx.lib.voice.speex;

/**
 * Hears a Speex recording: its length and upload flag while it stops, then the end of its file.
 */
public interface SpeexRecorderListener 
{
	public void setRecordTime(long recordTime);
	public void setNeedUpload(boolean needUpload);
	/**
	 * Called from run() on the encoding thread, after the file is closed or encoding has failed.
	 */
	public void onRecordFinish(String fileName);
}
