/*
 * Checks the task queue behind Cocos2dxThreadJNI.executeTask, which takes an id, a name, a flag
 * and a number and returns a handle for cancelTask. The log stream hook holds task 1 inside the
 * engine until the rest are queued, so the test decides exactly what is still waiting when it
 * cancels. The expected order is the cancelled task reported first with its last token true, then
 * task 1, then task 3 ahead of task 2 although it was queued later.
 */
package org.cocos2dx.lib;

import static org.junit.Assert.*;

import com.bridevan.v360.Game;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Background tasks on the GLLoadingThread. */
@RunWith(RobolectricTestRunner.class)
public class Cocos2dxThreadJNITest {
    @Test
    public void tasksRunOnceHighPriorityFirstAndWaitingOnesCancel() throws Exception {
        Game.launch();
        CountDownLatch running = new CountDownLatch(1);
        CountDownLatch queued = new CountDownLatch(1);
        // Holds the first task in the engine until the others are queued.
        ShadowLog.stream = new PrintStream(OutputStream.nullOutputStream()) {
            @Override
            public void println(String line) {
                if (line.contains("nativeRun 1 ")) {
                    running.countDown();
                    try {
                        queued.await();
                    } catch (InterruptedException e) {
                        throw new AssertionError(e);
                    }
                }
            }
        };
        try {
            int first = Cocos2dxThreadJNI.executeTask(1, "a", true, 0);
            running.await();
            Cocos2dxThreadJNI.executeTask(2, "b", false, 0);
            Cocos2dxThreadJNI.executeTask(3, "c", false, 5);
            int waiting = Cocos2dxThreadJNI.executeTask(4, "d", false, 0);
            // A waiting task cancels once; a second cancel, an unknown handle and, later, a task
            // that already ran all give false.
            assertTrue(Cocos2dxThreadJNI.cancelTask(waiting));
            assertFalse(Cocos2dxThreadJNI.cancelTask(waiting));
            assertFalse(Cocos2dxThreadJNI.cancelTask(-1));
            queued.countDown();
            // Task 2 is expected last, so once it is reported the queue is drained; the short
            // sleep gives any extra run time to appear before the size check.
            Game.await("nativeRun 2 b false false");
            Game.sleep(300);
            assertFalse(Cocos2dxThreadJNI.cancelTask(first));
        } finally {
            // Restoring the stream in finally keeps the blocking hook from catching log lines in
            // later tests.
            ShadowLog.stream = null;
        }

        List<String> lines = Game.engine();
        assertEquals(List.of("nativeRun 4 d false true", "nativeRun 1 a true false",
                "nativeRun 3 c false false", "nativeRun 2 b false false"), lines.subList(1, 5));
        assertEquals(5, lines.size());
    }
}
