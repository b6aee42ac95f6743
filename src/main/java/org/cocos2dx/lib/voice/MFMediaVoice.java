/*
 * Static bridge that keeps at most one voice player and one recorder in shared fields and reports
 * outcomes to native code. Starting a recording stops any playing voice and drops an earlier
 * recorder, and playing is refused while recording. The recorder's callback hands the file and
 * duration to recordingFinish. When a successful stop asked for upload, it also reads the whole
 * file and passes its bytes to uploadVoiceData. The player's callback passes the bare file name to
 * playFinish.
 */
package org.cocos2dx.lib.voice;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Random;

public class MFMediaVoice {
	private static MFVoicePlayer mfPlayer	  ;
	private static MFVoiceRecorder mfRecorder ;
	
	static Random r = new Random();
	
	public static void startRecording(String saveFile)
	{
		System.out.println("MFMediaVoice startRecording path:" + saveFile);
		
		if(mfPlayer != null && mfPlayer.isPlaying()) 
		{
	    	mfPlayer.stopPlay();
	    	mfPlayer = null;
		}
		
		if(mfRecorder !=null)
		{
			if(mfRecorder.isRecording())
			{
				mfRecorder.stopRecording(false);
			}
			mfRecorder = null;
		}
    	
		// The callback can fire from the recorder's constructor on an empty path, while mfRecorder
		// is still null, or later from startRecording or stopRecording. recordingFinish runs for
		// every result; an upload follows only result 0 with needUpload set.
		mfRecorder = new MFVoiceRecorder(saveFile,new MFRecordingCallBack() 
		{
			@Override
			public void callBack(int result, String filePath,String recordTime,String desc) 
			{
				recordingFinish(filePath,recordTime);
				
				if(result == 0 && mfRecorder != null)
				{
					if(mfRecorder.needUpload )
					{
						readUploadVoiceFile(filePath);
					}
				}
			}
		});
		
		mfRecorder.startRecording();
	}
	
	
	
	public static void stopRecording(int upload)
	{
		System.out.println("MFMediaVoice stopRecording upload:" + upload);
		if(mfRecorder != null)
		{
			// Only 1 asks for upload; any other value stops without it.
			mfRecorder.stopRecording(upload == 1);
		}
	}
	
	
	public static void startPlayVoice(String filePath)
	{
		System.out.println("MFMediaVoice starPlayVoice path:" + filePath);
		if(mfRecorder != null && mfRecorder.isRecording())
		{
			System.out.println("is recording .............. ");
			return ;
		}
		
		if(mfPlayer != null && mfPlayer.isPlaying()) 
		{
	    	mfPlayer.stopPlay();
	    	mfPlayer = null;
		}
		
		mfPlayer = new MFVoicePlayer(filePath,new MFPlayingCallBack() 
		{
			@Override
			public void callBack(int result, String filePath ,String desc) 
			{
				System.out.println("voice player callback result:" + result + ",filepath:" + filePath + ",desc:"+desc);
				String tmpName = filePath;
				// Keeps only the part after the last slash, so /sdcard/v/a.amr reaches playFinish
				// as a.amr, and a path without a slash goes unchanged. playFinish runs on success
				// and failure alike.
				int dex = filePath.lastIndexOf("/");
				if(dex!=-1)
				{
					tmpName = filePath.substring(dex+1,filePath.length());
				}
				playFinish(tmpName);
			}
		});
		
		mfPlayer.startPlay();
	}

	public static void stopPlayVoice()
	{
		if(mfPlayer!= null)
		{
			mfPlayer.stopPlay();
		}
	}
	
	public static int getRecordingVoicePercent()
	{
		return r.nextInt(100);
	}

	/**
	 * 读取并且上传语音文件
	 */
	public static void readUploadVoiceFile(String filePath)
	{
		System.out.println("MFMediaVoice.readUploadVoiceFile file path:" + filePath);
		if(filePath == null || filePath.length() < 1)
		{
			return ;
		}
		
		byte[] vdata = null;
		try
		{
			FileInputStream fis = new FileInputStream(filePath);
			vdata = new byte[fis.available()];
			fis.read(vdata);
			fis.close();
		}
		catch (FileNotFoundException e){
			e.printStackTrace();
			
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		if(vdata != null && vdata.length > 0)
		{
			uploadVoiceData(vdata,vdata.length);
		}
	}
	
	//上传录音文件
	public static native void uploadVoiceData(byte[] data,int length);
	//录音结束
	public static native void recordingFinish(String filePath,String recordTime);
	//播放结束
	public static native void playFinish(String filePath);
}
