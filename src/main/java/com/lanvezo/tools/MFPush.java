/*
 * Starts the push service for the activity with the given channel, product and group ids. A fixed
 * address is passed as the last argument only when productID is 72.
 */
package com.lanvezo.tools;

import com.lanvezo.KingII2X;
import com.morefuntek.service.push.MFPushManager;

public class MFPush
{
    public static void startPushService(String channelID, int productID, int groupID)
    {
        String pkgName = "";

        if (productID == 72)
        {
            pkgName = "http://notify.example";
        }
        MFPushManager.startService(KingII2X.getInstance(), channelID, productID, groupID, pkgName);
    }
}
