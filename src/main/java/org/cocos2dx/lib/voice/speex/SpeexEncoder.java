package org.cocos2dx.lib.voice.speex;

import org.xiph.speex.OggSpeexWriter;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Encodes the 8 kHz mono blocks it is given into an Ogg Speex file on its own thread, until
 * recording stops and the queue is drained; then tells its listener the file is done.
 */
public class SpeexEncoder implements Runnable 
{
	private static final int MODE = 0;	// narrowband, 8 kHz
	private static final int QUALITY = 8;
	private static final int SAMPLE_RATE = 8000;

	private final String fileName;
	private final SpeexRecorderListener listener;
	private final org.xiph.speex.SpeexEncoder codec = new org.xiph.speex.SpeexEncoder();
	private final LinkedBlockingQueue<short[]> blocks = new LinkedBlockingQueue<short[]>();
	/**
	 * Starts false, so run() ends at once on an empty queue unless setRecording(true) came first.
	 */
	private volatile boolean isRecording;

	public SpeexEncoder(String fileName, SpeexRecorderListener listener) 
	{
		this.fileName = fileName;
		this.listener = listener;
		codec.init(MODE, QUALITY, SAMPLE_RATE, 1);
	}

	public void run() 
	{
		OggSpeexWriter writer = new OggSpeexWriter(MODE, SAMPLE_RATE, 1, 1, false);
		try 
		{
			writer.open(fileName);
			writer.writeHeader("Encoded with: " + org.xiph.speex.SpeexEncoder.VERSION);
			// Blocks put before recording stops are still encoded.
			while (isRecording || !blocks.isEmpty()) 
			{
				// The timeout lets a stop be noticed even when no block arrives.
				short[] block = blocks.poll(100, TimeUnit.MILLISECONDS);
				if (block != null) 
				{
					codec.processData(block, 0, block.length);
					byte[] packet = new byte[codec.getProcessedDataByteSize()];
					codec.getProcessedData(packet, 0);
					writer.writePacket(packet, 0, packet.length);
				}
			}
			writer.close();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}

		// Told even when encoding failed, since the exception is caught above.
		if (listener != null) 
		{
			listener.onRecordFinish(fileName);
		}
	}

	/**
	 * A block shorter than the codec's frame is padded with silence.
	 */
	public void putData(short[] data, int size) 
	{
		short[] block = new short[codec.getFrameSize()];
		// Only the first frame's worth of samples is kept.
		System.arraycopy(data, 0, block, 0, Math.min(size, block.length));
		blocks.offer(block);
	}

	public void setRecording(boolean isRecording) 
	{
		this.isRecording = isRecording;
	}
}
