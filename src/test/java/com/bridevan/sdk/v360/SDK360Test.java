/*
 * Calls the game's login, pay and exit entry points on a launched KingIII_360, then checks the SDK
 * screen each call starts, the toasts and the engine log. Matrix.setNextReply queues the answer
 * that screen returns; calls with none queued end cancelled, unpaid or not left. The engine log
 * starts with one startup line, so a size of 1 means nothing else arrived.
 */
package com.bridevan.sdk.v360;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.bridevan.v360.Game;
import com.bridevan.v360.KingIII_360;
import com.qihoo.gamecenter.sdk.activity.ContainerActivity;
import com.qihoo.gamecenter.sdk.matrix.Matrix;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** 360 login, pay and exit, through the SDK stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SDK360Test {
    private KingIII_360 game;

    @Before
    public void launch() {
        game = Game.launch();
    }

    /**
     * Runs queued UI work, then takes the next started activity, which must be the container
     * screen with the expected function code; each call consumes one started intent.
     */
    private Intent sdkScreen(int functionCode) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent screen = shadowOf(game).getNextStartedActivity();
        assertEquals(ContainerActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals(functionCode, screen.getIntExtra("function_code", 0));
        return screen;
    }

    private void login(String token) {
        // The token is spliced into a successful reply, and the call passes once the engine has
        // the line carrying that token.
        Matrix.setNextReply("{\"errno\":0,\"data\":{\"access_token\":\"" + token + "\",\"expires_in\":3600}}");
        SDK360.login360SDK();
        sdkScreen(257);
        Game.await("req360Login " + token);
    }

    @Test
    public void loginHandsTheTokenToTheEngine() {
        // Standard output is captured during login and restored in finally even if login fails, so
        // the token can be checked as never printed.
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            login("tok-1");
        } finally {
            System.setOut(console);
        }
        assertFalse(printed.toString().contains("tok-1"));
    }

    @Test
    public void loginCancelledFailedOrWithoutTokenReachesNoEngine() {
        SDK360.login360SDK();
        sdkScreen(257);
        assertEquals("登录取消", ShadowToast.getTextOfLatestToast());

        Matrix.setNextReply("{\"errno\":4009911,\"data\":{\"error\":\"denied\"}}");
        SDK360.login360SDK();
        sdkScreen(257);
        assertEquals("登录失败", ShadowToast.getTextOfLatestToast());

        Matrix.setNextReply("{\"errno\":0,\"data\":{}}");
        SDK360.login360SDK();
        sdkScreen(257);
        // The sleep gives other threads time to deliver before asserting that no third toast and
        // no engine line arrived.
        Game.sleep(100);
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(1, Game.engine().size());
    }

    @Test
    public void payCarriesTheLoginTokenAndOrderAndTheUnpaidAnswerReachesNoEngine() {
        login("tok-2");
        int lines = Game.engine().size();

        SDK360.pay360SDK("10086.360", "order-7", "server-token", "http://pay.example/notify", 6);
        Bundle pay = sdkScreen(1025).getExtras();
        assertEquals("tok-2", pay.getString("access_token"));
        // The user id keeps the part before the dot, the amount is the price times 100, and the
        // order id fills both app_order_id and app_ext_1.
        assertEquals("10086", pay.getString("qihoo_user_id"));
        assertEquals("600", pay.getString("amount"));
        assertEquals("order-7", pay.getString("app_order_id"));
        assertEquals("order-7", pay.getString("app_ext_1"));
        assertEquals("http://pay.example/notify", pay.getString("notify_uri"));

        SDK360.pay360SDK("10086", "order-9", "", "", 1);
        // An id with no dot is sent as error_id.
        assertEquals("error_id", sdkScreen(1025).getStringExtra("qihoo_user_id"));
        Game.sleep(100);
        assertEquals(lines, Game.engine().size());
    }

    @Test
    public void exitReachesTheEngineOnlyWhenThePlayerLeaves() {
        SDK360.exit360SDK();
        sdkScreen(2050);
        Game.sleep(100);
        assertEquals(1, Game.engine().size());

        Matrix.setNextReply("{\"which\":2}");
        SDK360.exit360SDK();
        sdkScreen(2050);
        Game.await("req360Exit");
    }
}
