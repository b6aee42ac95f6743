/*
 * Plays one audio file through an Android MediaPlayer and reports the outcome through an
 * MFPlayingCallBack. The constructor only stores the path, and reports failure at once if the path
 * is empty. startPlay builds, prepares and starts the player, and stopPlay stops and releases it.
 * The isPlaying flag decides whether startPlay's finally block or stopPlay releases the player.
 */
package org.cocos2dx.lib.voice;

import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class MFVoicePlayer 
{
	private MediaPlayer mPlayer = null;
	private String		voiceFilePath = "" ;
	private boolean 	isPlaying = false;
	private MFPlayingCallBack callback;

	public MFVoicePlayer(String filePath,MFPlayingCallBack _callback) 
	{
		callback = _callback;
		isPlaying = false;
		
		// An empty or null path only triggers the failure callback; the constructor still
		// completes and stores the path, so startPlay can still be called afterwards.
		if(filePath == null || filePath.length() < 1)
		{
			System.out.println("MFMediaVoice.starPlayVoice path is null.....");
			
			if(callback != null)
			{
				callback.callBack(MFPlayingCallBack.PLAY_CODE_FAILURE, filePath," path is null");
			}
		}
    	
    	voiceFilePath = filePath;
	}

	public void startPlay() 
	{
		mPlayer = new MediaPlayer();
	    try 
	    {
	    	File tfile = new File(voiceFilePath);
	    	// A missing file is reported here, once.
	    	if(!tfile.exists())
	    	{
	    		System.out.println("MFMediaVoice.starPlayVoice voice file is where ? ");
	    		if(callback != null)
				{
					callback.callBack(MFPlayingCallBack.PLAY_CODE_FAILURE,voiceFilePath," file is null");
				}
	    		return;
	    	}
	    	
	    	mPlayer.setVolume(1.0f, 1.0f);
	    	FileInputStream fis = new FileInputStream(tfile);
			mPlayer.setAudioStreamType(AudioManager.STREAM_SYSTEM);
			mPlayer.setDataSource(fis.getFD());
			// The player keeps its own copy of the descriptor, so the stream is closed now.
			fis.close();
			// The listener reports success with the stored path. isPlaying stays true after
			// completion, so a later stopPlay still stops and releases the player.
			mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() 
			{	
				@Override
				public void onCompletion(MediaPlayer mp) 
				{
					System.out.println("播放完成.........");
					if(callback != null)
					{
						callback.callBack(MFPlayingCallBack.PLAY_CODE_SUCC, voiceFilePath,"play finish");
					}
				}
			});
			// prepare is synchronous, so an unreadable file throws here and lands in the catch
			// blocks below, and each of them reports failure.
			mPlayer.prepare();
			mPlayer.start();
			isPlaying = true;	
	    } 
	    catch (IllegalArgumentException e) 
	    {
			e.printStackTrace();
			if(callback != null)
			{
				callback.callBack(MFPlayingCallBack.PLAY_CODE_FAILURE, voiceFilePath, "play finish");
			}
		}
	    catch (SecurityException e) 
		{
			e.printStackTrace();
			if(callback != null)
			{
				callback.callBack(MFPlayingCallBack.PLAY_CODE_FAILURE, voiceFilePath, "play finish");
			}
		} catch (IllegalStateException e) 
		{
			e.printStackTrace();
			if(callback != null)
			{
				callback.callBack(MFPlayingCallBack.PLAY_CODE_FAILURE, voiceFilePath, "play finish");
			}
		} catch (IOException e) 
		{
			e.printStackTrace();
			if(callback != null)
			{
				callback.callBack(MFPlayingCallBack.PLAY_CODE_FAILURE, voiceFilePath, "play finish");
			}
		}
	    finally
	    {
	    	// A player that did not start is released here; stopPlay only releases a started one.
	    	if(!isPlaying)
	    	{
	    		// This also runs after the missing-file return, because finally executes on return
	    		// too.
	    		mPlayer.release();
	    		mPlayer = null;
	    	}
	    }
	}
	
	public void stopPlay()
	{
		// Does nothing when playback never started, since startPlay already released that player.
		if(mPlayer!=null && isPlaying)
		{
			isPlaying = false;
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
		}
	}
	
	public boolean isPlaying() 
	{
		return isPlaying;
	}
	
	
}
