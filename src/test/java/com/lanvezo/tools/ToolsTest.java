/*
 * Checks the download notice, the notification helper, the push start and the APK update from a
 * launched KingIII_360. The controller is kept so the test can pause and resume the activity, and
 * setBackground fakes the app's state through ActivityManager. The update tests serve the file
 * from a local HttpServer on a free port and watch the started activities and dialogs.
 */
package com.lanvezo.tools;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.bridevan.v360.Game;
import com.bridevan.v360.KingIII_360;
import com.lanvezo.R;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowStatFs;

/** Download state, notification, push and update. */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest {
    private ActivityController<KingIII_360> controller;
    private KingIII_360 game;
    private ShadowNotificationManager notifications;

    @Before
    public void launch() {
        controller = Robolectric.buildActivity(KingIII_360.class).setup();
        game = controller.get();
        notifications = shadowOf((NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private void setBackground(boolean background) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(game.getPackageName(), 1, null);
        // 400 and 100 are ActivityManager's background and foreground importance values; the list
        // holds only the app's own process.
        process.importance = background ? 400 : 100;
        shadowOf((ActivityManager) game.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(process));
    }

    @Test
    public void finishedDownloadIsNotifiedInTheBackground() {
        setBackground(true);
        // The notice comes later, so await idles the main looper until one notification is posted;
        // the engine also gets getDownLoadState after its startup line.
        DownLoadResources.startCheckDownLoadState();
        Game.await(() -> notifications.size() == 1, "the notification");
        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals("君王3", shadowOf(notification).getContentTitle().toString());
        assertEquals("资源下载完毕,点击开始游戏!", shadowOf(notification).getContentText().toString());
        assertEquals("getDownLoadState", Game.engine().get(1));
    }

    @Test
    public void notificationIsPostedInTheBackgroundOrWithStyleAndResumingCancelsIt() {
        setBackground(false);
        // In the foreground with the last argument 0, nothing is posted and false comes back; with
        // 1 it is posted anyway.
        assertFalse(MFNotification.setNotification("t", "title", "content", 0, 0));
        assertEquals(0, notifications.size());

        assertTrue(MFNotification.setNotification("ticker", "title", "content", 0, 1));
        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals(R.drawable.icon, notification.icon);
        // The notification's pending intent reopens the game activity.
        Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(KingIII_360.class.getName(), reopen.getComponent().getClassName());

        // Pausing and resuming the activity cancels the posted notification; back in the
        // background, argument 0 posts again.
        controller.pause().resume();
        assertEquals(0, notifications.size());
        setBackground(true);
        assertTrue(MFNotification.setNotification("ticker", "title", "content", 0, 0));
        assertEquals(1, notifications.size());
    }

    @Test
    public void pushServiceGetsTheGivenValues() {
        // The second argument decides the last field: 72 carries the notify address and 71 leaves
        // it empty; both logs go to the MFPushManager tag.
        MFPush.startPushService("channel-9", 72, 3);
        MFPush.startPushService("channel-9", 71, 3);
        assertEquals("startService channel-9 72 3 http://notify.example", ShadowLog.getLogsForTag("MFPushManager").get(0).msg);
        assertEquals("startService channel-9 71 3 ", ShadowLog.getLogsForTag("MFPushManager").get(1).msg);
    }

    @Test
    public void updateDownloadsTheApkAndHandsItToTheInstaller() throws Exception {
        // 5000 bytes of 7 make a body whose copy on disk can be compared byte for byte.
        byte[] apk = new byte[5000];
        Arrays.fill(apk, (byte) 7);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/king.apk", exchange -> {
            exchange.sendResponseHeaders(200, apk.length);
            exchange.getResponseBody().write(apk);
            exchange.close();
        });
        server.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String download = Environment.getExternalStorageDirectory().getAbsolutePath() + "/download/";
        // The card is full, so the package goes to the game's own files.
        ShadowStatFs.registerStats(download, 100, 0, 0);
        // registerStats gives total, free and available blocks, so the files directory has all 100
        // free.
        ShadowStatFs.registerStats(game.getFilesDir().getPath() + "/", 100, 100, 100);
        try {
            MFUpdate.updateApk("http://127.0.0.1:" + server.getAddress().getPort() + "/king.apk");
            // Polls until the installer is started without taking the intent off the queue, since
            // it is read below.
            Game.await(() -> shadowOf(game).peekNextStartedActivity() != null, "the installer");
        } finally {
            server.stop(0);
        }
        // By then the progress dialog has been dismissed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        Intent install = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File saved = new File(install.getData().getPath());
        assertEquals(new File(game.getFilesDir(), "king2_update.apk"), saved);
        assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
        // The sleep leaves time for the file's mode to be set; 0100644 is octal for a regular file
        // readable by all and writable by its owner.
        Game.sleep(300);
        assertEquals(0100644, Files.getAttribute(saved.toPath(), "unix:mode"));
        // Handing over to the installer also finishes the game activity.
        assertTrue(game.isFinishing());
    }

    @Test
    public void failedUpdateShowsTheAlert() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        String missing = "http://127.0.0.1:" + server.getAddress().getPort() + "/king.apk";
        // Not found, then no server at all.
        for (int i = 0; i < 2; i++) {
            MFUpdate.updateApk(missing);
            // The progress dialog shows while downloading, so the wait ends when the latest alert
            // is some other dialog, the failure alert.
            Game.await(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), "the alert");
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("版本更新", shadowOf(alert).getTitle().toString());
            assertEquals("下载失败！", shadowOf(alert).getMessage().toString());
            // Stopping at the end of the first pass is what leaves the second with no server.
            server.stop(0);
        }
        // A failed update leaves the game running, unlike the successful one.
        assertFalse(game.isFinishing());
    }
}
