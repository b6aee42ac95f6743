/*
 * Exercises MFAssetsHelp, which reports storage figures to the engine and copies assets in the
 * background. Each test relaunches the game and resets Dev_MountInfo.VOLD_FSTAB to its default
 * path, because one test points it at a temporary mount table. StatFs is answered by ShadowStatFs,
 * fed either with this machine's real figures or with fixed block counts, and the expected
 * kilobyte values are derived from those. The copy test uses a named pipe so one file stays
 * unwritten until the test reads it, which holds the task between its two files.
 */
package org.cocos2dx.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;

import com.bridevan.v360.Game;
import com.bridevan.v360.KingIII_360;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** Storage figures and the background copy of assets. */
@RunWith(RobolectricTestRunner.class)
public class MFAssetsHelpTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private KingIII_360 game;
    /**
     * The card path comes from the EXTERNAL_STORAGE variable of the host running the tests.
     */
    private final String card = System.getenv("EXTERNAL_STORAGE");

    @Before
    public void launch() {
        game = Game.launch();
        Dev_MountInfo.VOLD_FSTAB = "/system/etc/vold.fstab";
    }

    /** The host's part: StatFs answers with this machine's figures for the path. */
    private static long registerRealFigures(String path) {
        File file = new File(path);
        file.mkdirs();
        // Block counts are cast to int for registerStats, and the returned free figure is rebuilt
        // from the rounded count, so it matches what StatFs will report rather than the raw byte
        // count.
        int total = (int) (file.getTotalSpace() / ShadowStatFs.BLOCK_SIZE);
        int free = (int) (file.getUsableSpace() / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(path, total, free, free);
        return (long) free * ShadowStatFs.BLOCK_SIZE;
    }

    @Test
    public void sdCardReportGivesThisMachinesFigures() {
        String files = game.getFilesDir().getPath();
        long cardFree = registerRealFigures(card);
        long filesFree = registerRealFigures(files);
        assertTrue(cardFree > 0);

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MFAssetsHelp.CheckSDCard();
        // Mounted: the engine gets true, the files dir, the card path, 0 and the card's free space
        // in KB; for example 10,485,760 free bytes give 10240.
        assertEquals("nativeCheckSDCard true " + files + " " + card + " 0 " + cardFree / 1024, Game.engine().get(1));
        // The check must leave no kingiisk directory behind on the card.
        assertFalse(new File(card, "kingiisk").exists());
        assertEquals(cardFree / 1024, MFAssetsHelp.getCurrentDirFreeMemKB());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        MFAssetsHelp.CheckSDCard();
        // With no card the path field is empty, hence two spaces, and free space falls back to the
        // files directory.
        assertEquals("nativeCheckSDCard false " + files + "  0 " + filesFree / 1024, Game.engine().get(2));
        assertEquals(filesFree / 1024, MFAssetsHelp.getCurrentDirFreeMemKB());
        // A null path gives 0 for both free and total rather than an exception.
        assertEquals(0, MFAssetsHelp.getDirFreeMemory(null));
        assertEquals(0, MFAssetsHelp.getDirTotalMemory(null));
    }

    @Test
    public void processIdIsTheAppsOwnProcess() {
        ActivityManager activityManager = (ActivityManager) game.getSystemService(Context.ACTIVITY_SERVICE);
        // getProcessId matches by package name: another app's process is skipped, and with only
        // that one listed the answer is 0.
        ActivityManager.RunningAppProcessInfo other = new ActivityManager.RunningAppProcessInfo("com.other", 17, null);
        ActivityManager.RunningAppProcessInfo own = new ActivityManager.RunningAppProcessInfo(game.getPackageName(), 4242, null);
        shadowOf(activityManager).setProcesses(Arrays.asList(other, own));
        assertEquals(4242, MFAssetsHelp.getProcessId());
        shadowOf(activityManager).setProcesses(Arrays.asList(other));
        assertEquals(0, MFAssetsHelp.getProcessId());
    }

    @Test
    public void externalStorageComesFromTheMountTableAndTheLargestCardWins() throws Exception {
        // With the default table path no external dir is found here.
        assertNull(MFAssetsHelp.getExternalStorageDir());
        File external = folder.newFolder("extSdCard");
        File fstab = folder.newFile("vold.fstab");
        Files.write(fstab.toPath(), ("# storage\n"
                + "dev_mount sdcard /mnt/sdcard auto /devices/platform/sdhci.0\n"
                + "dev_mount extsd " + external + " auto /devices/platform/sdhci.1\n").getBytes());
        // getExternalStorageDir returns the second entry's mount point, the temporary folder, not
        // /mnt/sdcard.
        Dev_MountInfo.VOLD_FSTAB = fstab.getPath();
        assertEquals(external.getPath(), MFAssetsHelp.getExternalStorageDir());

        // getSDCardName picks by total size: with only the card registered at 100 blocks it names
        // the card, and once the external dir has 200 blocks that dir wins.
        ShadowStatFs.registerStats(card, 100, 10, 10);
        assertEquals(card, MFAssetsHelp.getSDCardName());
        ShadowStatFs.registerStats(external, 200, 10, 10);
        assertEquals(external.getPath(), MFAssetsHelp.getSDCardName());
    }

    @Test
    public void assetsAreCopiedWithTheirBytesCounted() throws Exception {
        File target = folder.newFolder("copy");
        // The host's part: a slow disk, a pipe that takes b.txt only when read.
        assertEquals(0, new ProcessBuilder("mkfifo", new File(target, "b.txt").getPath()).start().waitFor());
        int task = MFAssetsHelp.copyAssetTask("a.txt|dir/b.txt", target.getPath());

        // Totals are known before copying: 50 bytes for both assets and 30 once a.txt is done, so
        // a.txt is 30 bytes, b.txt 20, and 30 of 50 gives the 0.6 checked next.
        assertEquals(50, MFAssetsHelp.getTaskTotalSize(task));
        Game.await(() -> MFAssetsHelp.getTaskCurrentSize(task) == 30, "a.txt to be copied");
        assertEquals(0.6f, MFAssetsHelp.getTaskPercent(task), 0.0001f);
        assertFalse(MFAssetsHelp.isFinishCopyTask(task));

        // Reading exactly 20 bytes from the pipe lets the writer finish b.txt, which ends the
        // task.
        byte[] b = new byte[20];
        try (FileInputStream pipe = new FileInputStream(new File(target, "b.txt"))) {
            assertEquals(20, pipe.readNBytes(b, 0, 20));
        }
        Game.await(() -> MFAssetsHelp.isFinishCopyTask(task), "the copy to finish");
        assertArrayEquals(game.getAssets().open("a.txt").readAllBytes(), Files.readAllBytes(new File(target, "a.txt").toPath()));
        assertArrayEquals(game.getAssets().open("dir/b.txt").readAllBytes(), b);
    }
}
