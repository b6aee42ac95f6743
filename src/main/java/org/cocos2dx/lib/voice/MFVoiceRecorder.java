/*
 * Records microphone audio to one AMR-NB file with Android's MediaRecorder and reports the result
 * through an MFRecordingCallBack. The constructor prepares the target path and configures the
 * recorder. startRecording prepares and starts it, and stopRecording stops it, releases it and
 * reports the duration. Each instance records at most once, because both a failed start and a stop
 * drop the MediaRecorder.
 */
package org.cocos2dx.lib.voice;

import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;

public class MFVoiceRecorder 
{
	private static int audioSource = MediaRecorder.AudioSource.MIC;
	
	private MediaRecorder   mRecorder = null;
	private String 		  	filePath  = "";
	private boolean 	  	isRecording = false;
	private MFRecordingCallBack callback = null;
	public  boolean 		needUpload   = false;
	private long 			stime ;
	
	public MFVoiceRecorder(String _filePath,MFRecordingCallBack cb) 
	{
		callback = cb;
		
		if(_filePath == null || _filePath.length() < 1)
		{
			System.out.println("MFMediaVoice.startRecording path is null.....");
			
			if(cb != null)
			{
				cb.callBack(MFRecordingCallBack.RECORD_CODE_FAILURE, _filePath,"0","path is null...");
			}
			return;
		}
		
		// An existing file is deleted; otherwise the parent directories are created, so for
		// /a/b/c.amr the directory /a/b is made.
		File tmp_file = new File(_filePath);
		if(tmp_file.exists())
		{
			tmp_file.delete();
		}
		else
		{
			int dex = _filePath.lastIndexOf("/");
    		if(dex!=-1)
    		{
    			String path = _filePath.substring(0,dex);
    			
    			File cpath = new File(path);
    			cpath.mkdirs();
    		}
		}
    	
    	filePath = _filePath;
    	
    	//录制语音
		mRecorder = new MediaRecorder();
		// MediaRecorder needs the source before the output format and the encoder after it, so
		// this order has to be kept.
		mRecorder.setAudioSource(audioSource);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		mRecorder.setOutputFile(filePath);
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		// Duration is measured from construction, not from startRecording, so any delay between
		// the two counts toward it.
		stime = System.currentTimeMillis();
		isRecording = false;
	}
	
	public boolean startRecording()
	{
		if(mRecorder!=null)
		{
			try
			{
				mRecorder.prepare();
				mRecorder.start();
				isRecording = true;
				return true;
			} 
			catch (IllegalStateException e) 
			{
				e.printStackTrace();
				if(callback!= null)
				{
					callback.callBack(MFRecordingCallBack.RECORD_CODE_FAILURE,filePath,"0","path is null...");
				}
				
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
				if(callback!= null)
				{
					callback.callBack(MFRecordingCallBack.RECORD_CODE_FAILURE,filePath,"0","path is null...");
				}
				
			}
			// Only a failed prepare or start gets here; the recorder is released.
			mRecorder.release();
			mRecorder = null;
		}
		
		return false;
	}
	
	public boolean stopRecording(boolean _needUpLoad)
	{
		if(mRecorder != null && isRecording)
		{
			boolean stopped = true;
			try
			{
				mRecorder.stop();
			}
			catch (RuntimeException e)
			{
				// stop() throws when no audio was captured yet; the file then holds no recording.
				e.printStackTrace();
				stopped = false;
			}
			mRecorder.release();
			isRecording = false;
			// needUpload is set before the callback so that MFMediaVoice's handler sees the
			// caller's choice.
			needUpload = _needUpLoad;
			
			if(callback != null)
			{
				// Elapsed milliseconds become whole seconds as text, so 2500 ms is reported as
				// "2".
				long time = System.currentTimeMillis() - stime;
				callback.callBack(stopped ? MFRecordingCallBack.RECORD_CODE_SUCC : MFRecordingCallBack.RECORD_CODE_FAILURE, filePath,time/1000 + "" ,stopped ? "stop success" : "stop failure");
			}

			mRecorder = null;
			
			return true;
		}
		
		return false;
	}
	
	public boolean isRecording()
	{
		return isRecording;
	}
}
