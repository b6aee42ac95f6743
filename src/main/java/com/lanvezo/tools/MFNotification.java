/*
 * Posts a status-bar notification that reopens the game activity. It posts only when
 * KingII2X.isAppBackground is true or style is nonzero, and returns whether it posted.
 */
package com.lanvezo.tools;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;

import com.lanvezo.KingII2X;
import com.lanvezo.R;

public class MFNotification
{

    public static boolean setNotification(String ticker,
                                          String title,
                                          String content,
                                          int iconId,
                                          int style)
    {
        boolean isBackground = KingII2X.getInstance().isAppBackground();
        if (isBackground || style != 0)
        {
            NotificationManager mNotificationManager =
                    (NotificationManager) KingII2X.getInstance().getSystemService(Service.NOTIFICATION_SERVICE);
            Notification notification =
                    new Notification(R.drawable.icon, ticker, System.currentTimeMillis());
            // Only the default lights are requested, so no default sound or vibration is added.
            notification.defaults = Notification.DEFAULT_LIGHTS;
            // The pending intent targets the running activity's own class, so tapping the
            // notification brings the game back.
            Intent i = new Intent(KingII2X.getInstance(), KingII2X.getInstance().getClass());
            PendingIntent pt =
                    PendingIntent.getActivity(KingII2X.getInstance(), 0, i, 0);
            notification.setLatestEventInfo(KingII2X.getInstance(), title,
                    content, pt);
            // Using the app uid as the id means each post replaces the previous one, and
            // KingII2X.onResume cancels it by the same id.
            mNotificationManager.notify(KingII2X.getInstance().getApplication().getApplicationInfo().uid,
                    notification);
            return true;
        }
         return false;
    }
}
