/*
 * Launches KingIII_360 with external storage reported mounted, then checks the content view and
 * the single line the engine log gets at start.
 */
package com.bridevan.v360;

import static org.junit.Assert.*;

import android.os.Environment;
import android.view.ViewGroup;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** The start: KingIII_360 launched as Android launches it. */
@RunWith(RobolectricTestRunner.class)
public class KingIII_360Test {
    @Test
    public void startsWithTheGLViewAndReportsTheSDCard() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        KingIII_360 game = Game.launch();

        ViewGroup content = game.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof Cocos2dxGLSurfaceView);
        String report = Game.engine().get(0);
        // The report gives the mounted flag, the app's files directory and the EXTERNAL_STORAGE
        // environment value, then whatever follows.
        assertTrue(report, report.startsWith("nativeCheckSDCard true " + game.getFilesDir().getPath()
                + " " + System.getenv("EXTERNAL_STORAGE") + " "));

        // Printing only helps a reader of the test output; the count below is what is checked.
        System.out.println("The engine stand-in received:");
        for (String line : Game.engine()) {
            System.out.println("  " + line);
        }
        assertEquals(1, Game.engine().size());
    }
}
