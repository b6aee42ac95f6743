/*
 * Contract for reporting a recording outcome: 0 or -1, the file path, the duration as text in
 * whole seconds, and a description.
 */
package org.cocos2dx.lib.voice;

public interface MFRecordingCallBack 
{
	static final int RECORD_CODE_SUCC = 0;
	static final int RECORD_CODE_FAILURE = -1;
	public void callBack(int result, String filePath,String recordTime,String desc);
}
