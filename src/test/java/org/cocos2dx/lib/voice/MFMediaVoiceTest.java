/*
 * Drives MFMediaVoice's static record, upload and play calls under Robolectric's media shadows and
 * reads the results from the engine log. record() starts recording into a nested path under a
 * temporary folder, writes the given bytes to that file as the microphone's output, then stops
 * with an upload flag. play() starts playback and advances the main looper past the one-second
 * length every source gets in setUp, so playback always reaches its end.
 */
package org.cocos2dx.lib.voice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaRecorder;
import android.os.Looper;

import com.bridevan.v360.Game;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaRecorder;

/** AMR voice: recording, upload and playing. */
@RunWith(RobolectricTestRunner.class)
public class MFMediaVoiceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private File voice;

    @Before
    public void launch() {
        Game.launch();
        voice = new File(folder.getRoot(), "chat/7/v1.amr");
        // Every source is given a 1000 ms duration, so two seconds of looper time always reach the
        // end of playback.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
    }

    /**
     * Reaches the MediaRecorder through two private fields, the static MFMediaVoice.mfRecorder and
     * MFVoiceRecorder.mRecorder, so renaming either breaks this helper.
     */
    private static ShadowMediaRecorder microphone() throws Exception {
        Field recorder = MFMediaVoice.class.getDeclaredField("mfRecorder");
        recorder.setAccessible(true);
        Field media = MFVoiceRecorder.class.getDeclaredField("mRecorder");
        media.setAccessible(true);
        return shadowOf((MediaRecorder) media.get(recorder.get(null)));
    }

    /** Records; the host's microphone writes the given bytes into the file. */
    private void record(byte[] sound, int upload) throws Exception {
        MFMediaVoice.startRecording(voice.getPath());
        // The file does not exist yet after startRecording.
        assertFalse(voice.exists());
        ShadowMediaRecorder microphone = microphone();
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, microphone.getState());
        assertEquals(voice.getPath(), microphone.getOutputPath());
        Files.write(voice.toPath(), sound);
        MFMediaVoice.stopRecording(upload);
    }

    private static void play(String path) {
        MFMediaVoice.startPlayVoice(path);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void recordingFinishesAndUploadsOnlyWhenAsked() throws Exception {
        record("AMR data".getBytes(), 1);
        List<String> lines = Game.engine();
        // Flag 1 adds uploadVoiceData after recordingFinish; "AMR data" is 8 bytes, hence 8 8.
        assertEquals(Arrays.asList("recordingFinish " + voice + " 0", "uploadVoiceData 8 8"), lines.subList(1, 3));

        // Flag 0 sends only recordingFinish.
        record("AMR again".getBytes(), 0);
        assertEquals(Arrays.asList("recordingFinish " + voice + " 0"), Game.engine().subList(3, 4));

        // An empty path ends at once with a recordingFinish whose path is empty, hence the double
        // space.
        MFMediaVoice.startRecording("");
        assertEquals("recordingFinish  0", Game.engine().get(4));
        assertEquals(5, Game.engine().size());
    }

    @Test
    public void emptyOrMissingFilesUploadNothing() throws Exception {
        File empty = folder.newFile("empty.amr");
        // An empty file, a missing file and an empty path each send nothing, leaving only the
        // launch entry.
        MFMediaVoice.readUploadVoiceFile(empty.getPath());
        MFMediaVoice.readUploadVoiceFile(new File(folder.getRoot(), "none.amr").getPath());
        MFMediaVoice.readUploadVoiceFile("");
        assertEquals(1, Game.engine().size());
    }

    @Test
    public void playingEndsWithTheFileNameAndStopsOnRequest() throws Exception {
        record("AMR data".getBytes(), 0);
        play(voice.getPath());
        // The end of playback reports the file name only, not the full path.
        assertEquals("playFinish v1.amr", Game.engine().get(2));

        MFMediaVoice.startPlayVoice(voice.getPath());
        // Stopping before the end suppresses playFinish, so the count stays at 3: launch,
        // recordingFinish and the first playFinish.
        MFMediaVoice.stopPlayVoice();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(3, Game.engine().size());
    }

    @Test
    public void recordingStopsPlayingAndRefusesIt() throws Exception {
        record("AMR data".getBytes(), 0);
        // Starting a recording while a voice plays stops it without playFinish, and a play request
        // during recording is ignored, so only the launch entry and recordingFinish are logged.
        MFMediaVoice.startPlayVoice(voice.getPath());
        MFMediaVoice.startRecording(new File(folder.getRoot(), "v2.amr").getPath());
        play(voice.getPath());
        assertEquals(2, Game.engine().size());
        MFMediaVoice.stopRecording(0);
        assertTrue(Game.engine().get(2).startsWith("recordingFinish "));
    }

    @Test
    public void missingFileIsReportedOnce() {
        // A missing file still yields exactly one playFinish with its name.
        play(new File(folder.getRoot(), "gone.amr").getPath());
        assertEquals(Arrays.asList("playFinish gone.amr"), Game.engine().subList(1, Game.engine().size()));
    }
}
