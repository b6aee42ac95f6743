/*
 * Captures 16-bit mono microphone audio at 8 kHz on its own thread and feeds it to a SpeexEncoder
 * running on a second thread. run blocks until setRecording(true) is called, then reads fixed
 * blocks while isRecording stays true and updates a rough volume level every 100 ms. Calling
 * setRecording(false) ends the loop. The recording length then goes to the listener and the
 * encoder's recording flag is cleared.
 */
package org.cocos2dx.lib.voice;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import org.cocos2dx.lib.voice.speex.SpeexEncoder;
import org.cocos2dx.lib.voice.speex.SpeexRecorderListener;

public class SpeexRecorder implements Runnable {

	private volatile boolean isRecording;
	private boolean started;
	private int voicepercent;
	private final Object mutex = new Object();
	private static final int frequency = 8000;
	private static final int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
	/**
	 * 160 samples at 8000 Hz is 20 ms of audio per read.
	 */
	public static int packagesize = 160;		// for audiorecord block size one time
	private long recordingTime;
	private String fileName = null;
	private SpeexRecorderListener listener;

	public SpeexRecorder(String fileName, SpeexRecorderListener _listener) 
	{
		this.fileName = fileName;
		this.listener = _listener;
	}
	
	public void run() 
	{
		SpeexEncoder encoder = new SpeexEncoder(fileName, listener);
		Thread encodeThread = new Thread(encoder);
		// The encoder's recording flag is set before its thread starts, and is cleared only after
		// capture ends.
		encoder.setRecording(true);
		encodeThread.start();
		synchronized (mutex) 
		{
			while (!this.started)
			{
				try
				{
					mutex.wait();
				} 
				catch (InterruptedException e)
				{
					// An interrupt while waiting becomes an unchecked exception that ends run.
					throw new IllegalStateException("Wait() interrupted!", e);
				}
			}
		}
		
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		final int bufferSize = AudioRecord.getMinBufferSize(frequency,AudioFormat.CHANNEL_IN_MONO, audioEncoding);
		short[] tempBuffer = new short[packagesize];
		/* reading from the device's audio input, at 8KHz, via the AudioRecord instance. */
		AudioRecord recordInstance = new AudioRecord(MediaRecorder.AudioSource.MIC,frequency,AudioFormat.CHANNEL_IN_MONO,audioEncoding,bufferSize);
		recordInstance.startRecording();
		long stime = System.currentTimeMillis();
		long r_stime = stime;
		
		while (this.isRecording) 
		{
			// read returns the sample count or a negative error code; the count, not the block
			// size, is what goes to putData.
			int bufferRead = recordInstance.read(tempBuffer, 0, packagesize);
			if (bufferRead == AudioRecord.ERROR_INVALID_OPERATION) 
			{
				throw new IllegalStateException("read() returned AudioRecord.ERROR_INVALID_OPERATION");
			} 
			else if (bufferRead == AudioRecord.ERROR_BAD_VALUE) 
			{
				throw new IllegalStateException("read() returned AudioRecord.ERROR_BAD_VALUE");
			} 
			else if (bufferRead == AudioRecord.ERROR_INVALID_OPERATION) 
			{
				throw new IllegalStateException("read() returned AudioRecord.ERROR_INVALID_OPERATION");
			}
			long ctime = System.currentTimeMillis();

			if(ctime - stime > 100)
			{
				double volume =  calculateVolume(tempBuffer);
				Log.e("SpeexRecorder","put data into encoder collector....volume:" + volume);
				
				// The cast applies to 9 + 10·volume before the integer division, so a volume of
				// 30.5 gives 314 / 10 = 31, and a volume of 0 gives 0.
				voicepercent = (int) (9 + 10.0*volume)/10;
				stime = ctime;
			}

			encoder.putData(tempBuffer, bufferRead);
		}
		
		recordInstance.stop();
		recordInstance.release();
		// Length runs from the start of capture, not from when run was called.
		recordingTime = System.currentTimeMillis() - r_stime;
		
		if (listener != null) 
		{
			listener.setRecordTime(recordingTime);
		}
		
		// The encoder flag is cleared last, after the listener already has the recording time.
		encoder.setRecording(false);
	}

	public void setRecording(boolean isRecording) 
	{
		synchronized (this.mutex) 
		{
			this.isRecording = isRecording;
			if (this.isRecording) 
			{
				// Only a true value wakes the waiting thread; setting false just ends the capture
				// loop, or skips it when it comes before the thread has woken.
				this.started = true;
				this.mutex.notify();
			}
		}
	}

	/**
	 * Mean absolute sample over the whole buffer, scaled as 10·log10(1 + mean), so a mean of 999
	 * gives 30.
	 */
	private double calculateVolume(short[] buffer) 
	{
	  	double sumVolume = 0.0;  
        double avgVolume = 0.0;  
    	for (short b: buffer) 
    	{  
            sumVolume += Math.abs(b);
        }  
        avgVolume = sumVolume / buffer.length; 
        return Math.log10(1+avgVolume)*10;
	}
	
	public boolean isRecording() 
	{
		synchronized (this.mutex) 
		{
			return isRecording;
		}
	}
	
	public void setUpload(boolean v)
	{
		if(this.listener != null)
		{
			this.listener.setNeedUpload(v);
		}
	}
	
	public int getVoicePercent() 
	{
		return voicepercent;
	}
}
