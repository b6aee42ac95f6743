/*
 * Stand-in for the 360 game-centre SDK (sign-in and payment service), which can't be had here.
 * It opens the SDK's screen (ContainerActivity) and answers the callback once: with the reply that
 * a test set for the next call, else with the answer of a screen the player backs out of.
 */
package com.qihoo.gamecenter.sdk.matrix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;

public class Matrix {
    private static String nextReply = null;

    /** Only a test's own call sets a reply; it answers the next call alone. */
    public static void setNextReply(String reply) {
        nextReply = reply;
    }

    public static void init(Activity activity) {
    }

    public static void destroy(Activity activity) {
    }

    public static void execute(Context context, Intent intent, IDispatcherCallback callback) {
        invokeActivity(context, intent, callback);
    }

    public static void invokeActivity(Context context, Intent intent, IDispatcherCallback callback) {
        context.startActivity(intent);
        String reply = nextReply;
        nextReply = null;
        if (reply == null) {
            switch (intent.getIntExtra("function_code", 0)) {
            case 257: // login
                reply = "{\"errno\":-1}";
                break;
            case 1025: // pay: unpaid
                reply = "{\"error_code\":-1,\"error_msg\":\"支付取消\"}";
                break;
            case 2050: // exit: back to the game
                reply = "{\"which\":0}";
                break;
            }
        }
        callback.onFinished(reply);
    }
}
