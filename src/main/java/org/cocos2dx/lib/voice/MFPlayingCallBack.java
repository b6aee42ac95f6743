/*
 * Contract for reporting a play outcome: result 0 on success, -1 on failure, with the path and a
 * description.
 */
package org.cocos2dx.lib.voice;

public interface MFPlayingCallBack 
{
	static final int PLAY_CODE_SUCC = 0;
	static final int PLAY_CODE_FAILURE = -1;
	public void callBack(int result, String filePath,String desc);
}
