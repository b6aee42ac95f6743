/*
 * Posts delayed local notifications for the running Cocos2dx activity and cancels them by id or
 * all together. The five-argument pushNotification fills in the app's own icon and delegates to
 * the six-argument form. That form builds the notification at call time but hands it to the
 * NotificationManager only when a per-call Timer fires. Tapping a posted notification reopens the
 * activity's class, and the id passed in is the same key cancelLocalNotification uses, so reusing
 * an id replaces or removes that notification.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class MFNotification {


    public static void pushNotification(int id, int timeInterval, String message, String title, String info){
        Activity activity = Cocos2dxActivity.getInstance();
        int icon = activity.getApplicationInfo().icon;
        pushNotification(id, timeInterval, message, title, info, icon);
    }

    /**
     * timeInterval is in seconds and is multiplied by 1000L as a long, so 60 gives a fire time
     * 60000 ms after now and large values do not overflow int.
     */
    public static void pushNotification(int id, int timeInterval, String message, String title, String info, int icon)
    {
        Activity activity = Cocos2dxActivity.getInstance();
        Notification mNotification = new Notification();

        mNotification.icon = icon;
        mNotification.tickerText= message;
        mNotification.defaults=Notification.DEFAULT_LIGHTS;
        mNotification.flags=Notification.FLAG_AUTO_CANCEL;
        mNotification.when = System.currentTimeMillis();

        Intent intent = new Intent(activity, activity.getClass());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one PendingIntent
        // that is updated to the newest intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        mNotification.setLatestEventInfo(activity, title, info, pendingIntent);
        final NotificationManager mNotificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

        // Each call starts its own Timer thread, which ends once it has posted.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                mNotificationManager.notify(id, mNotification);
                timer.cancel();

            }
        }, new Date(System.currentTimeMillis() + timeInterval * 1000L));
    }

    public static void cancelLocalNotification(int id) {
        final NotificationManager mNotificationManager = (NotificationManager) Cocos2dxActivity.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(id);
    }

    public static void removeAllLocalNotification()
    {
        final NotificationManager mNotificationManager = (NotificationManager) Cocos2dxActivity.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        // This and clearNotificationBar both call cancelAll, so each removes every notification
        // the app has shown, not only those from pushNotification.
        mNotificationManager.cancelAll();
    }

    public static void clearNotificationBar()
    {
        final NotificationManager mNotificationManager = (NotificationManager) Cocos2dxActivity.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancelAll();
    }
}
