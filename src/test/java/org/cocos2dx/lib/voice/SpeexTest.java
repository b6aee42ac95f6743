/*
 * Records a live tone through SpeexRecorder into a temporary file, then plays it back with
 * SpeexPlayer on Robolectric's shadow audio devices. The setup feeds the shadow microphone and
 * counts what the shadow speaker receives, in shared atomic counters. Listener callbacks are
 * appended to one string, so each test can check both their order and their content. Each playback
 * test records first, through record(), which clears that string when it finishes.
 */
package org.cocos2dx.lib.voice;

import static org.junit.Assert.*;

import android.media.AudioRecord;

import com.bridevan.v360.Game;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import org.cocos2dx.lib.voice.speex.SpeexPlayerListener;
import org.cocos2dx.lib.voice.speex.SpeexRecorderListener;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

/** Speex voice: recording into an Ogg Speex file and playing it back. */
@RunWith(RobolectricTestRunner.class)
public class SpeexTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private File voice;
    /** Samples the host's microphone gave and the speaker took. */
    private final AtomicInteger captured = new AtomicInteger();
    /**
     * Counts 16-bit samples, so it counts bytes written divided by two.
     */
    private final AtomicInteger played = new AtomicInteger();
    /**
     * Largest absolute sample value sent to the speaker, which shows how much of the tone's level
     * survives encoding.
     */
    private final AtomicInteger loudest = new AtomicInteger();
    private final StringBuilder heard = new StringBuilder();
    private AudioRecord microphone;

    @Before
    public void launch() {
        Game.launch();
        voice = new File(folder.getRoot(), "v.spx");
        // The host's part: a microphone that gives a steady tone of amplitude 10000 in real time.
        ShadowAudioRecord.AudioRecordSource tone = new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
                // Pacing is 8 samples per millisecond, so a 160-sample read takes 20 ms, which is
                // 8000 samples a second.
                Game.sleep(size / 8);
                for (int i = 0; i < size; i++) {
                    // Alternating signs give a square wave whose every sample has magnitude 10000.
                    data[offset + i] = (short) (i % 2 == 0 ? 10000 : -10000);
                }
                captured.addAndGet(size);
                return size;
            }
        };
        ShadowAudioRecord.setSourceProvider(record -> {
            // Keeps the record that the recorder opened, so record() can check afterwards that it
            // was released.
            microphone = record;
            return tone;
        });
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            played.addAndGet(data.length / 2);
            for (int i = 0; i < data.length; i += 2) {
                // Rebuilds each little-endian sample: the low byte is masked to 0..255 and the
                // high byte keeps its sign. For example, bytes 0x10 and 0x27 give 10000.
                loudest.accumulateAndGet(Math.abs((short) (data[i] & 255 | data[i + 1] << 8)), Math::max);
            }
        });
    }

    private final SpeexRecorderListener recorded = new SpeexRecorderListener() {
        public void setRecordTime(long recordTime) {
            // Only whether the time passed 200 ms is kept, because the exact duration depends on
            // thread timing.
            heard.append("time ").append(recordTime > 200).append(';');
        }

        public void setNeedUpload(boolean needUpload) {
            heard.append("upload ").append(needUpload).append(';');
        }

        public void onRecordFinish(String fileName) {
            heard.append("recorded ").append(fileName).append(';');
        }
    };

    private final SpeexPlayerListener playing = fileName -> heard.append("played ").append(fileName).append(';');

    private void record() {
        SpeexRecorder recorder = new SpeexRecorder(voice.getPath(), recorded);
        new Thread(recorder).start();
        recorder.setRecording(true);
        Game.sleep(400);
        assertEquals(40, recorder.getVoicePercent());
        recorder.setUpload(true);
        recorder.setRecording(false);
        Game.await(() -> heard.toString().contains("recorded"), "the end of the file");
        // The expected order is: upload flag, then duration, then the finished file name.
        assertEquals("upload true;time true;recorded " + voice + ";", heard.toString());
        assertEquals(AudioRecord.STATE_UNINITIALIZED, microphone.getState());
        // Clears the log, so the playback tests see only the player's callbacks.
        heard.setLength(0);
    }

    @Test
    public void recordedSpeechPlaysBackWhole() {
        record();
        SpeexPlayer player = new SpeexPlayer(voice.getPath(), playing);
        player.startPlay();
        Game.await(() -> heard.length() > 0, "the end of playing");
        assertEquals("played " + voice + ";", heard.toString());
        assertTrue("the tone's level, 10000, played as " + loudest, loudest.get() > 8000);
        // The tolerance of 160 samples is one 20 ms block at 8000 samples a second.
        assertTrue(captured.get() + " captured, " + played.get() + " played", Math.abs(captured.get() - played.get()) <= 160);
    }

    @Test
    public void stopEndsPlayingEarly() {
        record();
        SpeexPlayer player = new SpeexPlayer(voice.getPath(), playing);
        // This listener runs after the counting one from launch(), so the first write is still
        // counted before stopPlay.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> player.stopPlay());
        player.startPlay();
        Game.await(() -> heard.length() > 0, "the end of playing");
        assertEquals(160, played.get());
    }

    @Test
    public void unreadableFileDoesNothing() {
        SpeexPlayer player = new SpeexPlayer(new File(folder.getRoot(), "none.spx").getPath(), playing);
        player.startPlay();
        player.stopPlay();
        // Allows time for a player thread to report, so an empty log shows that nothing was
        // played.
        Game.sleep(200);
        assertEquals("", heard.toString());
        assertEquals(0, played.get());
    }
}
