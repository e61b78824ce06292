/*
 * When a notification's delete intent arrives, removes that notification id from the database and
 * sets the launcher badge to the remaining count.
 */
package com.drabedex.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * A notification was swiped away: forget it and update the badge.
 */
public class OnCancelBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        DBHandler db = new DBHandler(context);
        db.removeNotification(intent.getStringExtra("notificationid"));
        int notifCount = db.getNotificationsCount();
        // No notifications left removes the badge instead of showing a count of zero.
        if (notifCount == 0) {
            ShortcutBadger.removeCount(context);
            return;
        }
        ShortcutBadger.applyCount(context, notifCount);
    }
}
