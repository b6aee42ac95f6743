/*
 * Stand-in for the push-service client, which can't be had here (there is no push server): it
 * logs the values it is started with, under the tag MFPushManager.
 */
package com.morefuntek.service.push;

import android.content.Context;
import android.util.Log;

public class MFPushManager {
    public static void startService(Context context, String channelID, int productID, int groupID, String pkgName) {
        Log.i("MFPushManager", "startService " + channelID + " " + productID + " " + groupID + " " + pkgName);
    }
}
