package org.cocos2dx.lib.voice.speex;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads an Ogg Speex file, decodes it and plays the PCM through an AudioTrack until the end or until
 * playing is set false; then tells its listener.
 */
public class SpeexDecoder 
{
	private final String fileName;
	private final SpeexPlayerListener listener;
	private final DataInputStream input;
	/**
	 * Starts false, so decode() ends at once unless setPlaying(true) came first, and the listener
	 * is still told.
	 */
	private volatile boolean isPlaying = false;

	// Lacing values of the current Ogg page, and the next one to read.
	private byte[] segments = new byte[0];
	private int segmentIndex = 0;

	public SpeexDecoder(String fileName, SpeexPlayerListener listener) throws FileNotFoundException 
	{
		this.fileName = fileName;
		this.listener = listener;
		input = new DataInputStream(new BufferedInputStream(new FileInputStream(fileName)));
	}

	public void setPlaying(boolean isPlaying) 
	{
		this.isPlaying = isPlaying;
	}

	public void decode() throws IOException 
	{
		org.xiph.speex.SpeexDecoder codec = new org.xiph.speex.SpeexDecoder();
		AudioTrack track = null;
		try 
		{
			byte[] packet;
			// Packet 0 is the Speex header and packet 1 the comment; the audio follows.
			for (int packetNo = 0; isPlaying && (packet = readPacket()) != null; packetNo++) 
			{
				if (packetNo == 0) 
				{
					ByteBuffer header = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN);
					// Speex header fields are little-endian ints: the rate is at byte 36 and the
					// mode at byte 40.
					int sampleRate = header.getInt(36);
					codec.init(header.getInt(40), sampleRate, 1, false);
					// Mono 16-bit PCM at the file's own rate, with the smallest buffer the device
					// allows.
					track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
							AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
							AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT),
							AudioTrack.MODE_STREAM);
					track.play();
				} 
				else if (packetNo > 1) 
				{
					codec.processData(packet, 0, packet.length);
					byte[] pcm = new byte[codec.getProcessedDataByteSize()];
					codec.getProcessedData(pcm, 0);
					track.write(pcm, 0, pcm.length);
				}
			}
		} 
		finally 
		{
			// Runs on every exit, so the file and track are released even when decoding throws; in
			// that case the listener is not told.
			input.close();
			if (track != null) 
			{
				track.stop();
				track.release();
			}
		}

		if (listener != null) 
		{
			listener.onPlayFinish(fileName);
		}
	}

	/**
	 * The next packet of the Ogg stream, joined from its segments across pages; null at the end.
	 */
	private byte[] readPacket() throws IOException 
	{
		ByteArrayOutputStream packet = new ByteArrayOutputStream();
		while (true) 
		{
			if (segmentIndex == segments.length) 
			{
				byte[] pageHeader = new byte[27];
				try 
				{
					input.readFully(pageHeader);
				} 
				catch (EOFException e) 
				{
					// End of file before a page header ends the stream. End of file inside a page
					// throws EOFException instead.
					return null;
				}
				// Every Ogg page starts with "OggS"; byte 26 of its 27-byte header is the count of
				// lacing values that follow.
				if (!new String(pageHeader, 0, 4, "US-ASCII").equals("OggS")) 
				{
					throw new IOException("not an Ogg stream: " + fileName);
				}
				segments = new byte[pageHeader[26] & 0xff];
				input.readFully(segments);
				segmentIndex = 0;
				continue;
			}
			// Lacing values run from 0 to 255. For example, 255, 255, 10 make one 520-byte packet.
			int size = segments[segmentIndex++] & 0xff;
			byte[] data = new byte[size];
			input.readFully(data);
			packet.write(data);
			// A segment shorter than 255 bytes ends the packet.
			if (size < 255) 
			{
				return packet.toByteArray();
			}
		}
	}
}
