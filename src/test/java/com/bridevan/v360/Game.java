package com.bridevan.v360;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/** Launches the game as Android does and reads what the engine stand-in received. */
public final class Game {
    public static KingIII_360 launch() {
        // setup() takes the activity through create, start and resume, as a real launch does.
        return Robolectric.buildActivity(KingIII_360.class).setup().get();
    }

    /** The engine stand-in's lines, in order. */
    public static List<String> engine() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("game")) {
            lines.add(item.msg);
        }
        return lines;
    }

    /** Runs the UI thread until the engine has received the line, for up to 5 s. */
    public static void await(String line) {
        await(() -> engine().contains(line), "the engine to get " + line);
    }

    /** Runs the UI thread until done, for up to 5 s, as other threads hand it their work. */
    public static void await(BooleanSupplier done, String what) {
        // 500 rounds of 10 ms make the 5 s. Idling first runs the work other threads posted to the
        // UI thread.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            sleep(10);
        }
        fail("waited in vain for " + what + "; the engine got " + engine());
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Turns an interrupt into a test failure rather than a checked exception.
            throw new AssertionError(e);
        }
    }
}
