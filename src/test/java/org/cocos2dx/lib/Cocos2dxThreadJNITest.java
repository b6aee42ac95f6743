package org.cocos2dx.lib;

import static org.junit.Assert.*;

import com.bridevan.v360.Game;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Background tasks on the GLLoadingThread. */
@RunWith(RobolectricTestRunner.class)
public class Cocos2dxThreadJNITest {
    @Test
    public void tasksRunOnceHighPriorityFirstAndWaitingOnesCancel() {
        Game.launch();
        int first = Cocos2dxThreadJNI.executeTask(1, "a", true, 0);
        Cocos2dxThreadJNI.executeTask(2, "b", false, 0);
        Cocos2dxThreadJNI.executeTask(3, "c", false, 5);
        int waiting = Cocos2dxThreadJNI.executeTask(4, "d", false, 0);

        assertTrue(Cocos2dxThreadJNI.cancelTask(waiting));
        assertFalse(Cocos2dxThreadJNI.cancelTask(waiting));
        assertFalse(Cocos2dxThreadJNI.cancelTask(-1));
        Game.await("nativeRun 2 b false false");
        Game.sleep(300);
        assertFalse(Cocos2dxThreadJNI.cancelTask(first));

        List<String> lines = Game.engine();
        assertTrue(lines.contains("nativeRun 1 a true false"));
        assertTrue(lines.indexOf("nativeRun 3 c false false") < lines.indexOf("nativeRun 2 b false false"));
        assertTrue(lines.contains("nativeRun 4 d false true"));
        assertFalse(lines.contains("nativeRun 4 d false false"));
        assertEquals(5, lines.size());
    }
}
