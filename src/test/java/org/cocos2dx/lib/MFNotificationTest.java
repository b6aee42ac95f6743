/*
 * Posts local notifications through MFNotification's static calls and watches the notification
 * manager's shadow. A push with 1 as its second argument is still absent after 500 ms and appears
 * only later, so posting is not immediate. Pushing id 7 again replaces the entry, while cancel,
 * remove-all and clear-bar take effect at once.
 */
package org.cocos2dx.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.bridevan.sdk.v360.R;
import com.bridevan.v360.Game;
import com.bridevan.v360.KingIII_360;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

/** Local notifications: posted after their delay, replaced by id, cancelled and cleared. */
@RunWith(RobolectricTestRunner.class)
public class MFNotificationTest {
    @Test
    public void notificationsArePostedReplacedAndRemoved() {
        KingIII_360 game = Game.launch();
        ShadowNotificationManager posted = shadowOf((NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE));

        MFNotification.pushNotification(7, 1, "体力已满", "君王3", "快来战斗");
        Game.sleep(500);
        assertEquals(0, posted.size());
        Game.await(() -> posted.size() == 1, "the notification after its delay");
        Notification notification = posted.getNotification(7);
        // With no icon argument the app's R.drawable.icon is used; the three strings become
        // ticker, title and body text.
        assertEquals(R.drawable.icon, notification.icon);
        assertEquals("体力已满", notification.tickerText.toString());
        assertEquals("君王3", shadowOf(notification).getContentTitle().toString());
        assertEquals("快来战斗", shadowOf(notification).getContentText().toString());

        // The extra last argument sets the icon; pushing id 7 again replaces the entry instead of
        // adding one.
        MFNotification.pushNotification(7, 0, "新消息", "君王3", "info", android.R.drawable.star_on);
        Game.await(() -> posted.getNotification(7).icon == android.R.drawable.star_on, "the replacement");
        MFNotification.pushNotification(8, 0, "m", "t", "i");
        Game.await(() -> posted.size() == 2, "a second notification");

        // Cancel, remove-all and clear are checked with no wait, so each must act synchronously.
        MFNotification.cancelLocalNotification(7);
        assertEquals(1, posted.size());
        MFNotification.removeAllLocalNotification();
        assertEquals(0, posted.size());
        MFNotification.pushNotification(9, 0, "m", "t", "i");
        Game.await(() -> posted.size() == 1, "a third notification");
        // clearNotificationBar also removes a notification posted after
        // removeAllLocalNotification.
        MFNotification.clearNotificationBar();
        assertEquals(0, posted.size());
    }
}
