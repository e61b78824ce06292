/*
 * Checks that DBHandler stores each notification id once and in order as integers, and that
 * clearing notifications keeps the saved user and app-active flag.
 */
package com.drabedex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DBHandlerTest {
    DBHandler db = new DBHandler(RuntimeEnvironment.getApplication());

    @Test
    public void notificationsAreKeptOnceEachBesideTheSettings() {
        db.setUser("demouser");
        db.activateApp();
        db.addNotification("7");
        // The duplicate "7" is not stored again, so the count below is 2, not 3.
        db.addNotification("7");
        db.addNotification("8");
        assertEquals(2, db.getNotificationsCount());
        assertEquals(Arrays.asList(7, 8), db.getNotifications());

        db.removeNotification("7");
        assertEquals(Arrays.asList(8), db.getNotifications());

        db.addNotification("9");
        // Clears only the notification rows; the user and active flag checked after it stay set.
        db.removeAllNotifications();
        assertEquals(0, db.getNotificationsCount());
        assertEquals("demouser", db.getUser());
        assertTrue(db.isAppActive());
    }
}
