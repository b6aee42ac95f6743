/*
 * Plays a Speex file by running SpeexDecoder.decode on a new thread; stopPlay only clears the
 * decoder's playing flag.
 */
package org.cocos2dx.lib.voice;

import org.cocos2dx.lib.voice.speex.SpeexDecoder;
import org.cocos2dx.lib.voice.speex.SpeexPlayerListener;

public class SpeexPlayer 
{
	private String fileName = null;
	private SpeexDecoder speexdec = null;

	public SpeexPlayer(String fileName, SpeexPlayerListener _listener) 
	{
		this.fileName = fileName;
		System.out.println(this.fileName);
		try 
		{
			// A failing constructor leaves speexdec null, and startPlay then starts a thread that
			// does nothing.
			speexdec = new SpeexDecoder(this.fileName, _listener);
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	public void startPlay() 
	{
		RecordPlayThread rpt = new RecordPlayThread();
		
		if (speexdec != null)
			speexdec.setPlaying(true);
		
		// RecordPlayThread is used as a Runnable wrapped in a fresh Thread. setPlaying(true) is
		// called first, so the flag is set before decode begins.
		Thread th = new Thread(rpt);
		th.start();
	}

	public void stopPlay() 
	{
		if (speexdec != null)
			speexdec.setPlaying(false);
	}

	class RecordPlayThread extends Thread 
	{
		public void run() 
		{
			try 
			{
				if (speexdec != null)
					speexdec.decode();
			} 
			catch (Exception t) 
			{
				t.printStackTrace();
			}
		}
	};
}
