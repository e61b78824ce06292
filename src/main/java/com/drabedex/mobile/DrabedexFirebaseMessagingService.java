/*
 * Receives Firebase Cloud Messaging traffic and mirrors it into the system tray, the DBHandler
 * store and the launcher badge. Data messages either carry a control title that cancels one or all
 * recorded notifications, or are shown. Notification messages are shown too. Showing a
 * notification records its id, sets the badge to the stored count and posts it under that id
 * parsed as an int, so ids must be decimal strings. Token refreshes are sent to the server with
 * the saved user when Google Play services are present.
 */
package com.drabedex.mobile;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

public class DrabedexFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    /**
     * A message that carries both a data map and a notification block runs both branches, so
     * addNotification can run twice with the same id; the second notify with that id replaces the
     * first on screen.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            handleMessage(remoteMessage);
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            handleNotification(remoteMessage);
        }
    }

    /**
     * Title and body come from the notification block but the id comes from the data map. If the
     * id is missing or not a number, Integer.parseInt in sendNotification throws
     * NumberFormatException, and by then addNotification has already recorded the id.
     */
    private void handleNotification(RemoteMessage remoteMessage) {
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        addNotification(remoteMessage.getData().get("id"), notification.getTitle(), notification.getBody());
    }

    /**
     * Titles act as control words. 'mkj-dismiss-all' clears every recorded notification and
     * 'mkj-dismiss' cancels only the one named by id, and both return before anything is posted.
     * Any other title, null included, is shown as a normal notification.
     */
    private void handleMessage(RemoteMessage remoteMessage) {

       String title = remoteMessage.getData().get("title");
       String body = remoteMessage.getData().get("body");
       String id = remoteMessage.getData().get("id");

        if ("mkj-dismiss-all".equals(title)){
            dismissAllNotifications();
            return;
        }

        if ("mkj-dismiss".equals(title)){
            dismissNotification(id);
            return;
        }
        addNotification(id,title,body);

    }

    /**
     * The stored ids are read before removeAllNotifications, because clearing first would leave
     * nothing to cancel. Only ids recorded in the DBHandler store are cancelled from the tray, and
     * then the badge is cleared.
     */
    private void dismissAllNotifications() {
        DBHandler db = new DBHandler(getApplicationContext());
        ArrayList<Integer> notifications = db.getNotifications();
        for (Integer notificationId:notifications){
            NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(notificationId.intValue());
        }
        db.removeAllNotifications();
         ShortcutBadger.removeCount(getApplicationContext());
    }

    /**
     * The id must parse as a decimal int. It is removed from the store first, so the count read
     * afterwards excludes it: with three stored and one dismissed, the badge shows two. A count of
     * zero removes the badge.
     */
    private void dismissNotification(String id) {
        DBHandler db = new DBHandler(getApplicationContext());
        db.removeNotification(id);

        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        int notification_id = Integer.parseInt(id);
        notificationManager.cancel(notification_id);

        int notifCount = db.getNotificationsCount();
        if (notifCount == 0) {
            ShortcutBadger.removeCount(getApplicationContext());
            return;
        }
        ShortcutBadger.applyCount(getApplicationContext(), notifCount);
    }

    /**
     * The id is recorded before counting, so the badge includes this notification: two stored plus
     * this one shows three. Only then is it posted.
     */
    private void addNotification(String id, String title, String body) {
        DBHandler db = new DBHandler(getApplicationContext());
        db.addNotification(id);
        int notifCount = db.getNotificationsCount();
        if (notifCount == 0) {
            ShortcutBadger.removeCount(getApplicationContext());
        }else{
            ShortcutBadger.applyCount(getApplicationContext(), notifCount);
        }
        sendNotification(id,title,body);
    }

    /**
     * There are two scenarios when onNewToken is called:

     When a new token is generated on initial app startup
     Whenever an existing token is changed
     */
    @Override
    public void onNewToken(final String token) {
        sendRegistrationToServer(token);
    }

    /**
     * Nothing is sent when Google Play services are missing or no user is saved. The user is
     * uppercased, the same form the login check sends. Volley calls getParams to build a
     * form-encoded POST body. The response and any error are ignored, so a failed upload is not
     * retried here, and each call creates its own RequestQueue.
     */
    private void sendRegistrationToServer(final String token) {
        int hasGooglePlay = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(DrabedexFirebaseMessagingService.this);
        if ( hasGooglePlay != ConnectionResult.SUCCESS ) {
            return;
        }
        DBHandler db = new DBHandler(getApplicationContext());
        String user = db.getUser();
        if (user.isEmpty()){
            return;
        }
        RequestQueue queue = Volley.newRequestQueue(DrabedexFirebaseMessagingService.this);
        String url="https://cloud.portal.example/activite/updatefcmtoken";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }){
            @Override
            protected Map<String,String> getParams(){
                Map<String,String> params = new HashMap<String, String>();
                params.put("user",user.toUpperCase());
                params.put("token",token);
                return params;
            }
        };
        queue.add(stringRequest);
    }

    /**
     * Both PendingIntents carry the id as the 'notificationid' extra. Tapping the notification
     * opens MainActivity, which marks it read, and swiping it away fires
     * OnCancelBroadcastReceiver.
     */
    private void sendNotification(String gcmNotificationId, String messageTitle,String messageBody) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("notificationid",gcmNotificationId);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Each request code is the clock in milliseconds masked to 28 bits, which gives a
        // non-negative int: 0x123456789 & 0xfffffff = 0x23456789. Varying the codes stops
        // FLAG_UPDATE_CURRENT from rewriting the extras of an earlier notification's
        // PendingIntent, because intents that differ only in extras otherwise match.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) (System.currentTimeMillis() & 0xfffffff), intent,PendingIntent.FLAG_UPDATE_CURRENT);
        Intent cancelintent = new Intent(this, OnCancelBroadcastReceiver.class);
        cancelintent.putExtra("notificationid", gcmNotificationId);
        PendingIntent onDismisspendingIntent = PendingIntent.getBroadcast(this, (int) (System.currentTimeMillis() & 0xfffffff), cancelintent, PendingIntent.FLAG_UPDATE_CURRENT);
        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
                        .setContentTitle(messageTitle)
                        .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setLights(0xFF00FF00, 300, 500)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(messageBody))
                        .setContentText(messageBody)
                        .setContentIntent(pendingIntent)
                        .setDeleteIntent(onDismisspendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Re-creating an existing channel id keeps the importance it was first given, so
            // whichever of this code or MainActivity's high-importance channel runs first decides
            // it.
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }
       // The tray id is the parsed message id. A later message with the same id replaces this
       // notification, and dismiss messages cancel it by that number.
       int notification_id = Integer.parseInt(gcmNotificationId);
        notificationManager.notify(notification_id, notificationBuilder.build());

    }

}
