package com.lanvezo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.bridevan.v360.Game;
import com.bridevan.v360.KingIII_360;
import com.lanvezo.tools.VideoDialog;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;
import org.robolectric.util.ReflectionHelpers;

/** The game activity's own jobs: video, message, background and running tasks. */
@RunWith(RobolectricTestRunner.class)
public class KingII2XTest {
    private KingIII_360 game;

    @Before
    public void launch() {
        game = Game.launch();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
    }

    /** The host's part: the dialog's surface appears. */
    private VideoDialog showVideo(String path) {
        KingII2X.videoPlayStart(path);
        VideoDialog dialog = game.videoDialog;
        assertTrue(dialog.isShowing());
        SurfaceView surface = dialog.findViewById(R.id.surface);
        FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // Robolectric's fake holder creates no surface by itself, so every registered callback is
        // told one was created.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        return dialog;
    }

    /** The media framework's part: the player tells its listener the video's size. */
    private static void sizeKnown(VideoDialog dialog) {
        // Both fields are private, so reflection fetches the dialog's player and the size listener
        // set on it; 640 x 360 is just a size to report.
        MediaPlayer player = ReflectionHelpers.getField(dialog, "mediaPlayer");
        MediaPlayer.OnVideoSizeChangedListener listener = ReflectionHelpers.getField(player, "mOnVideoSizeChangedListener");
        listener.onVideoSizeChanged(player, 640, 360);
    }

    @Test
    public void videoPlaysAnswersTouchAndBackAndReportsItsEndAndClose() {
        VideoDialog dialog = showVideo("intro.mp4");
        shadowOf(Looper.getMainLooper()).idle();
        sizeKnown(dialog);
        SurfaceView surface = dialog.findViewById(R.id.surface);
        surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals("onTouchCallBack intro.mp4", Game.engine().get(1));
        // The back key sends the same touch line as the tap.
        dialog.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("onTouchCallBack intro.mp4", Game.engine().get(2));

        KingII2X.videoPlayPause();
        // While paused, 2 s of looper time bring no completion; after resuming, the 1000 ms video
        // completes within the next 2 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(3, Game.engine().size());
        KingII2X.videoPlayResume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("onCompletionCallBack intro.mp4", Game.engine().get(3));

        // A second start reuses the showing dialog rather than making a new one, and the size is
        // reported again for the new video.
        KingII2X.videoPlayStart("outro.mp4");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(dialog, game.videoDialog);
        sizeKnown(dialog);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("onCompletionCallBack outro.mp4", Game.engine().get(4));

        // Closing dismisses the dialog, clears the activity's field and reports a stop for the
        // last video.
        KingII2X.videoPlayClose();
        assertFalse(dialog.isShowing());
        assertNull(game.videoDialog);
        assertEquals("onStopCallBack outro.mp4", Game.engine().get(5));
    }

    @Test
    public void videoThatIsNoAssetEndsAtOnce() {
        showVideo("missing.mp4");
        // With no asset of that name the completion arrives at once, without idling the looper.
        assertEquals("onCompletionCallBack missing.mp4", Game.engine().get(1));
    }

    @Test
    public void messageSkipReachesTheEngineAndCancelOnlyCloses() {
        // showMessage is called from a worker thread, and await idles the main looper until the
        // dialog shows.
        new Thread(() -> KingII2X.showMessage("提示", "是否跳过动画?")).start();
        Game.await(() -> ShadowAlertDialog.getLatestDialog() != null, "the message");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("提示", shadowOf(dialog).getTitle().toString());
        assertEquals("是否跳过动画?", shadowOf(dialog).getMessage().toString());
        // The negative button closes the dialog and sends nothing, so the engine log still holds
        // only the startup line.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(1, Game.engine().size());

        // Called on the test thread this time, the dialog is there without waiting; the positive
        // button sends messageCallBack 0.
        KingII2X.showMessage("提示", "是否跳过动画?");
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("messageCallBack 0", Game.engine().get(1));
    }

    @Test
    public void backgroundIsTheAppsOwnImportanceAndTasksFindProcessesAndServices() {
        ActivityManager activityManager = (ActivityManager) game.getSystemService(Context.ACTIVITY_SERVICE);
        // Another package sits at 400, ActivityManager's background importance, yet the answer
        // follows the app's own process: not background at its constructed importance, background
        // once raised to 400.
        ActivityManager.RunningAppProcessInfo other = new ActivityManager.RunningAppProcessInfo("com.other", 2, new String[] {"com.other"});
        other.importance = 400;
        ActivityManager.RunningAppProcessInfo own = new ActivityManager.RunningAppProcessInfo(game.getPackageName(), 1, new String[] {""});
        shadowOf(activityManager).setProcesses(Arrays.asList(other, own));
        assertFalse(game.isAppBackground());
        own.importance = 400;
        assertTrue(game.isAppBackground());

        // Names match process names case-insensitively, and a running service's process name
        // counts too.
        assertTrue(KingII2X.getTasks(new String[] {"com.nothing", "COM.OTHER"}));
        assertFalse(KingII2X.getTasks(new String[] {"com.nothing"}));
        ActivityManager.RunningServiceInfo service = new ActivityManager.RunningServiceInfo();
        service.process = "com.pusher:remote";
        shadowOf(activityManager).setServices(Arrays.asList(service));
        assertTrue(KingII2X.getTasks(new String[] {"com.pusher:remote"}));
    }
}
