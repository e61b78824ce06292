/*
 * Feeds hand-built RemoteMessages to the messaging service and checks which notifications get
 * posted, cancelled and recorded, through Robolectric's NotificationManager shadow and DBHandler.
 * Data messages carry title, body and id, and the titles mkj-dismiss and mkj-dismiss-all act as
 * commands. A local CloudServer runs around each test, so token uploads show up in its received
 * list. A shadow of GoogleApiAvailability decides whether Play Services look present.
 */
package com.drabedex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.messaging.RemoteMessage;

import example.portal.cloud.CloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DrabedexFirebaseMessagingServiceTest {
    Context context = RuntimeEnvironment.getApplication();
    DBHandler db = new DBHandler(context);
    NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
    DrabedexFirebaseMessagingService service =
            Robolectric.buildService(DrabedexFirebaseMessagingService.class).create().get();
    /**
     * Started fresh before each test and stopped after it, so received holds only that test's
     * calls.
     */
    CloudServer server;

    @Before
    public void startServer() throws Exception {
        server = new CloudServer("stubs/accounts.properties");
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Builds a data-only message; the id string is also the posted notification's int id, as
     * posted(7) shows for "7".
     */
    void receive(String title, String body, String id) {
        Bundle data = new Bundle();
        data.putString("title", title);
        data.putString("body", body);
        data.putString("id", id);
        service.onMessageReceived(new RemoteMessage(data));
    }

    /**
     * Gives null when no notification with that id is currently showing, which the dismiss tests
     * rely on.
     */
    Notification posted(int id) {
        return shadowOf(notificationManager).getNotification(id);
    }

    /**
     * The intent saved inside a PendingIntent, so the tests can read its target class and extras
     * without firing it.
     */
    static Intent intentOf(PendingIntent pendingIntent) {
        return shadowOf(pendingIntent).getSavedIntent();
    }

    @Test
    public void dataMessagePostsNotification() {
        receive("Invoice", "Invoice 42 is paid", "7");
        assertEquals(Arrays.asList(7), db.getNotifications());
        Notification notification = posted(7);
        assertEquals("Invoice", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Invoice 42 is paid", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        // Tapping opens MainActivity, while swiping away reaches OnCancelBroadcastReceiver; both
        // carry the same notification id.
        Intent tap = intentOf(notification.contentIntent);
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("7", tap.getStringExtra("notificationid"));
        Intent dismiss = intentOf(notification.deleteIntent);
        assertEquals(OnCancelBroadcastReceiver.class.getName(), dismiss.getComponent().getClassName());
        assertEquals("7", dismiss.getStringExtra("notificationid"));
    }

    @Test
    public void dismissCancelsThatNotification() {
        receive("First", "one", "7");
        receive("Second", "two", "8");
        // A dismiss command names the id to cancel; here only 7 goes away, while 8 stays both
        // posted and stored.
        receive("mkj-dismiss", "", "7");
        assertNull(posted(7));
        assertNotNull(posted(8));
        assertEquals(Arrays.asList(8), db.getNotifications());
    }

    @Test
    public void dismissAllCancelsEveryNotification() {
        receive("First", "one", "7");
        receive("Second", "two", "8");
        // Dismiss-all needs no id and empties both the shown notifications and the database.
        receive("mkj-dismiss-all", "", "");
        assertNull(posted(7));
        assertNull(posted(8));
        assertEquals(0, db.getNotificationsCount());
    }

    @Test
    public void notificationPayloadIsShown() {
        Bundle message = new Bundle();
        // The gcm.n keys make RemoteMessage present a notification payload rather than plain data;
        // its body is checked as EXTRA_TEXT, not EXTRA_BIG_TEXT.
        message.putString("gcm.n.e", "1");
        message.putString("gcm.n.title", "Meeting");
        message.putString("gcm.n.body", "Room 4 at ten");
        message.putString("id", "9");
        service.onMessageReceived(new RemoteMessage(message));
        assertEquals("Meeting", posted(9).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Room 4 at ten", posted(9).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(Arrays.asList(9), db.getNotifications());
    }

    @Test
    public void swipedAwayNotificationIsForgotten() throws Exception {
        receive("First", "one", "7");
        receive("Second", "two", "8");
        // Firing the delete intent only queues the broadcast; idling the main looper delivers it
        // to the receiver before the check.
        posted(7).deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(8), db.getNotifications());
    }

    @Test
    public void newTokenNeedsPlayServices() throws Exception {
        // Here no Play Services shadow applies, so even with a user saved the token must not reach
        // the server; the sleep and idle give any background upload time to arrive before the
        // check.
        db.setUser("demouser");
        service.onNewToken("token-1");
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(server.received.isEmpty());
    }

    @Implements(GoogleApiAvailability.class)
    public static class ShadowPlayServicesPresent {
        @Implementation
        public int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    @Test
    @Config(shadows = ShadowPlayServicesPresent.class)
    public void newTokenReachesServerWithPlayServices() throws Exception {
        // token-1 comes before any user is saved and never appears on the server; only token-2
        // does, with the user upper-cased as DEMOUSER.
        service.onNewToken("token-1");
        db.setUser("demouser");
        service.onNewToken("token-2");
        MainActivityTest.await(() -> !server.received.isEmpty());
        assertEquals(Arrays.asList("/activite/updatefcmtoken {token=token-2, user=DEMOUSER}"), server.received);
    }
}
