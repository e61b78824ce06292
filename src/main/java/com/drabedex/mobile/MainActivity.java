/*
 * Gates a web app shown in a GeckoView behind a drawn pattern. On first use the login form
 * collects a login, a password and a pattern. The server checks the credentials, and on success
 * they are saved through DBHandler, the FCM token is uploaded and the web session opens. On later
 * launches the drawn pattern is compared with the saved one, and a match opens the session with
 * the saved credentials. A launch from a notification marks that notification read locally and on
 * the server. Unless a file prompt is open, pausing ends the process.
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
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;

import com.andrognito.patternlockview.PatternLockView;
import com.andrognito.patternlockview.listener.PatternLockViewListener;
import com.andrognito.patternlockview.utils.PatternLockUtils;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.mozilla.geckoview.GeckoRuntime;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoSessionSettings;
import org.mozilla.geckoview.GeckoView;
import org.mozilla.geckoview.WebExtensionController;

public class MainActivity extends AppCompatActivity implements WebExtensionController.PromptDelegate  {

    /**
     * Request code for file picks started by the GeckoView prompt; onActivityResult sends results
     * with this code back to that prompt.
     */
    private static final int REQUEST_FILE_PICKER = 1;

    final String CHANNEL_ID = "drabedex";
    final String TAG = "mikajymobile";
    /**
     * The saved user, password and pattern, loaded from DBHandler by getSavedValues.
     */
    String mikajyuser;
    String mikajypwd;
    String mikajypattern;
    /**
     * Pattern from the most recent drawing, as a string from PatternLockUtils. It is reset to
     * empty when login mode opens, so a fresh pattern must be drawn.
     */
    String drawnPattern;

    boolean isGooglePlayAvailable=false;

    /**
     * Id of the notification that launched the activity, or null when there was none.
     * postConnectItem also sends it to the server when the web session opens.
     */
    String notification_id="";

    /**
     * While true, onPause and a long back press leave the app running and back does not navigate
     * the page. It starts false.
     */
    boolean isFilePrompt = false;

    /**
     * Counts page-stop events of the web session; the login container is hidden at the second one.
     */
    int pageStopCounter = 0;


    Button button_view;
    TextView message_view ;
    EditText login_view ;
    EditText password_view ;
    LinearLayout connection_view;
    PatternLockView mPatternLockView;
    ProgressBar progressBar;
    GeckoView geckoView;
    ImageView image_view;
    GeckoRuntime geckoRuntime;
    GeckoSession geckoSession;
    RequestQueue requestQueue;

    /**
     * The Volley queue is created first because setNotificationAsRead uses it. registerViews must
     * run before checkPattern, which changes the visibility of those views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestQueue = Volley.newRequestQueue(this);

        Intent intent = getIntent();

        if (intent != null) {
            // mark the notification that opened the app as read
            notification_id = intent.getStringExtra("notificationid");
            if (notification_id!=null && !notification_id.isEmpty()){
                setNotificationAsRead(notification_id);
            }
        }

        setContentView(R.layout.activity_main);
        DBHandler db = new DBHandler(getApplicationContext());
        db.activateApp();
        registerViews();
        checkPattern();
    }

    /**
     * File-picker results go to the prompt installed by loadDrabedex. The cast assumes
     * geckoSession exists and that its delegate is that BasicGeckoViewPrompt.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == REQUEST_FILE_PICKER) {
            final BasicGeckoViewPrompt prompt = (BasicGeckoViewPrompt) geckoSession.getPromptDelegate();
            prompt.onFileCallbackResult(resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Removes the id from the local store, sets the badge to the remaining count, then tells the
     * server the notification was read. The server's response and any error are ignored.
     */
    private void setNotificationAsRead(final String notificationid) {
        DBHandler db = new DBHandler(MainActivity.this);
        db.removeNotification(notificationid);
        int notifCount = db.getNotificationsCount();
        if (notifCount == 0) {
            ShortcutBadger.removeCount(MainActivity.this);
        } else {
            ShortcutBadger.applyCount(MainActivity.this, notifCount);
        }

        String url="https://cloud.portal.example/activite/notifread";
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
                params.put("notificationid",notificationid);
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * Records whether Google Play services are usable and warns with a toast when they are not.
     */
    private void checkGooglePlayServices() {
        if ( GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(MainActivity.this) != ConnectionResult.SUCCESS ) {
            Toast.makeText(MainActivity.this, "Google play service is absent. Notifications will be deactivated.", Toast.LENGTH_LONG).show();
            isGooglePlayAvailable = false;
        }else{
            isGooglePlayAvailable = true;
        }
    }

    private final PatternLockViewListener mPatternLockViewListener = new PatternLockViewListener() {
        @Override
        public void onStarted() {
        }

        @Override
        public void onProgress(List<PatternLockView.Dot> progressPattern) {
            message_view.setText("");
        }

        // In login mode, shown by the visible button, the pattern is only kept for the button
        // handler. Otherwise it must equal the saved pattern string exactly. A match opens the web
        // session with the saved credentials; a mismatch marks the drawing wrong and stays on the
        // pattern view.
        @Override
        public void onComplete(List<PatternLockView.Dot> pattern) {
            drawnPattern = PatternLockUtils.patternToString(mPatternLockView, pattern);
            if (button_view.getVisibility()==View.VISIBLE) { // button view is visible means we are in login mode
                return;
            }
            boolean verified = (drawnPattern.equals(mikajypattern));

            if (verified) {
                mPatternLockView.setViewMode(PatternLockView.PatternViewMode.CORRECT);
                message_view.setText(R.string.pattern_found);
                showLoginView(LoginView.LOADING);
                loadDrabedex(mikajyuser,mikajypwd);
            } else {
                mPatternLockView.setViewMode(PatternLockView.PatternViewMode.WRONG);
                message_view.setText(R.string.wrong_pattern);
                showLoginView(LoginView.PATTERN);
            }
        }

        @Override
        public void onCleared() {
        }
    };



    /**
     * Wires the views and their handlers. Tapping the image switches to login mode. The button
     * checks login, password and pattern in that order, stops at the first empty one with a toast,
     * and otherwise sends the credentials for checking.
     */
    private void registerViews(){
        drawnPattern = "";
        message_view = findViewById(R.id.message_view);
        login_view = findViewById(R.id.login_view);
        password_view = findViewById(R.id.password_view);
        connection_view = findViewById(R.id.connection_view);
        geckoView = findViewById(R.id.geckoview);
        geckoView.setVisibility(View.INVISIBLE);
        progressBar = findViewById(R.id.progressBar);
        progressBar.setVisibility(View.INVISIBLE);

        mPatternLockView = findViewById(R.id.pattern_lock_view);
        mPatternLockView.setTactileFeedbackEnabled(false);
        mPatternLockView.addPatternLockListener(mPatternLockViewListener);

        image_view = findViewById(R.id.imageView);
        image_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the stored drawing forces a new pattern to be drawn before the login
                // button will proceed.
                drawnPattern = "";
                showLoginView(LoginView.INPUT);
                message_view.setText(R.string.additional_view_string);
            }
        });
        button_view = findViewById(R.id.button_view);
        button_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (String.valueOf(login_view.getText()).isEmpty()){
                    Toast.makeText(getApplicationContext(),"Please provide your login" , Toast.LENGTH_SHORT).show();
                    return;
                }
                if (String.valueOf(password_view.getText()).isEmpty()){
                    Toast.makeText(getApplicationContext(),"Please provide your password" , Toast.LENGTH_SHORT).show();
                    return;
                }
                if (drawnPattern.isEmpty()){
                    Toast.makeText(getApplicationContext(),"Please draw your pattern" , Toast.LENGTH_SHORT).show();
                    return;
                }
                showLoginView(LoginView.LOADING);
                connectAndUpdatePreferences();
            }
        });

    }

    /**
     * LOADING, PATTERN and INPUT set the visibility of each control. HIDDEN only collapses the
     * whole connection container and leaves the child states as they were.
     */
    private void showLoginView(final LoginView view) {
        switch (view){
            case LOADING:
                progressBar.setVisibility(View.VISIBLE);
                login_view.setVisibility(View.GONE);
                password_view.setVisibility(View.GONE);
                mPatternLockView.setVisibility(View.INVISIBLE);
                button_view.setVisibility(View.GONE);
                break;
            case PATTERN:
                progressBar.setVisibility(View.INVISIBLE);
                login_view.setVisibility(View.GONE);
                password_view.setVisibility(View.GONE);
                mPatternLockView.setVisibility(View.VISIBLE);
                button_view.setVisibility(View.GONE);
                break;
            case INPUT:
                progressBar.setVisibility(View.INVISIBLE);
                login_view.setVisibility(View.VISIBLE);
                password_view.setVisibility(View.VISIBLE);
                mPatternLockView.setVisibility(View.VISIBLE);
                button_view.setVisibility(View.VISIBLE);
                break;
            case HIDDEN:
                connection_view.setVisibility(View.GONE);
                break;
        }
    }

    enum LoginView{
        LOADING,INPUT,PATTERN,HIDDEN
    }
    /**
     * Function to connect to drabedex service online authentication.
     * Call backs will be in charge for storing the received credentials in database and trigger the drabedex app
     */
    private void connectAndUpdatePreferences() {
        // The server check sends the login uppercased, while the success callback saves and uses
        // it as typed.
        String user = String.valueOf(login_view.getText()).toUpperCase();
        String pwd = String.valueOf(password_view.getText());
        String url="https://cloud.portal.example/activite/checkuser";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Only the exact body 'OK' counts as success. savePreferences must run before
                // updateFcmDeviceToken, which reads the user back from the database and returns
                // early if none is saved.
                if ("OK".equals(response)){
                    String user = String.valueOf(login_view.getText());
                    String pwd = String.valueOf(password_view.getText());
                    savePreferences();
                    updateFcmDeviceToken();
                    ShortcutBadger.removeCount(getApplicationContext());
                    Toast.makeText(getApplicationContext(),"Your new pattern is set" , Toast.LENGTH_SHORT).show();
                    loadDrabedex(user,pwd);
                }else{
                    Toast.makeText(getApplicationContext(),"Unrecognized login or password" , Toast.LENGTH_SHORT).show();
                    showLoginView(LoginView.INPUT);
                }
            }
        }, new Response.ErrorListener() {
            // Network or HTTP errors return to the login form with the entered text kept.
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getApplicationContext(),"Could not contact DRABEDEX server" , Toast.LENGTH_SHORT).show();
                showLoginView(LoginView.INPUT);
            }
        }){
            @Override
            protected Map<String,String> getParams(){
                Map<String,String> params = new HashMap<String, String>();
                params.put("user",user);
                params.put("pwd",pwd);
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * Runs only when a user is saved and Google Play services are present. It fetches the current
     * FCM token asynchronously and posts it with the uppercased user, ignoring the reply. A failed
     * task or an empty token sends nothing.
     */
    private void updateFcmDeviceToken() {
        DBHandler db = new DBHandler(getApplicationContext());
        String user = db.getUser();
        if (user.isEmpty()){
            return;
        }
        int hasGooglePlay = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(MainActivity.this);
        if ( hasGooglePlay != ConnectionResult.SUCCESS ) {
            return;
        }
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (!task.isSuccessful()) {
                            return;
                        }

                        String token = task.getResult();
                        if (token.isEmpty()){
                            return;
                        }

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
                        requestQueue.add(stringRequest);
                    }
                });
    }

    /**
     * Check if a user is saved in db.
     * If no user is saved, show awaiting login view, otherwise the pattern view.
     */
    private void checkPattern(){
        // The saved fields are filled first, and the branch relies on getUser returning a non-null
        // string. An empty user leads to the login form; otherwise the pattern view is shown.
        getSavedValues();
        if (mikajyuser.isEmpty()){
            showLoginView(LoginView.INPUT);
            message_view.setText(R.string.additional_view_string);
        }else{
            showLoginView(LoginView.PATTERN);
            message_view.setText(R.string.draw_patter_msg);
        }
    }

    /**
     * Cancels the summary notification whose id comes from the notification_id string resource,
     * which must hold a decimal int, and clears its flag in the database.
     */
    private void clearNotifications() {
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        int notification_id = Integer.parseInt(getString(R.string.notification_id));
        notificationManager.cancel(notification_id);
        DBHandler db = new DBHandler(getApplicationContext());
        db.deactivateNotification();
    }

    /**
     * Overwrites the saved user, password and pattern with fixed values.
     */
    private void setTestPreferences() {
        DBHandler db = new DBHandler(getApplicationContext());
        db.setUser("DEMOUSER");
        db.setPassword("<password>");
        db.setPattern("3458");
    }

    /**
     * Stores the login exactly as typed, not uppercased, together with the password and the
     * pattern drawn in login mode.
     */
    private void savePreferences() {
        DBHandler db = new DBHandler(getApplicationContext());
        db.setUser(String.valueOf(login_view.getText()));
        db.setPassword(String.valueOf(password_view.getText()));
        db.setPattern(drawnPattern);
    }

    private void getSavedValues() {
        DBHandler db = new DBHandler(getApplicationContext());
        mikajyuser = db.getUser();
        mikajypwd = db.getPassword();
        mikajypattern = db.getPattern();
    }

    /**
     * Posts one summary notification under the resource id, so repeated calls replace it. The tap
     * intent is immutable and uses request code 0, and the call sets the database flag that
     * clearNotifications resets.
     */
    private void showNotification(){

        int notification_id = Integer.parseInt(getString(R.string.notification_id));
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle("Drabedex")
                        .setContentText("Tap to check all new notifications")
                        .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setLights(0xFF00FF00, 300, 500)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // High importance here differs from the default importance the messaging service uses;
            // the channel keeps whichever was set first.
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Drabedex notification channel",
                    NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
        }

        notificationManager.notify(notification_id, notificationBuilder.build());
        DBHandler db = new DBHandler(this);
        db.activateNotification();
    }

    /**
     * A count of zero removes the badge; any other count is shown as it is.
     */
    private void updateBadge(final Context context , int count){
        if (count==0){
            ShortcutBadger.removeCount(context);
        }else{
            ShortcutBadger.applyCount(context, count);
        }
    }

    /**
     * Super is never called, so back never leaves the activity. It navigates the web page back
     * only when a session exists and no file prompt is open.
     */
    @Override
    public void onBackPressed() {
        if (geckoSession==null){
            return;
        }
        if (!isFilePrompt) {
            geckoSession.goBack();
        }
    }

    /**
     * A long back press closes the app unless a file prompt is open. Returning true consumes the
     * event in every case.
     */
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!isFilePrompt) {
                closeApp();
            }
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Closes the web session, clears the active flag set in onCreate, then ends the whole process
     * with System.exit. The next launch therefore starts again from onCreate.
     */
    private void closeApp(){
        if (geckoSession != null) {
            geckoSession.close();
        }
        DBHandler db = new DBHandler(getApplicationContext());
        db.deactivateApp();
        finish();
        System.exit(0);
    }
    /**
     * Any pause, such as switching apps, ends the process unless a file prompt is open. The flag
     * lets a file-picker activity cover this one without killing the app.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (!isFilePrompt) {
           closeApp();
        }
    }

    /**
     * Builds a private-mode session with JavaScript enabled and a fixed user-agent string. It
     * opens the session on a new runtime and attaches it to the view.
     */
    private void loadDrabedex(String user, String pwd) {
        GeckoSessionSettings.Builder ss = new GeckoSessionSettings.Builder();
        ss.userAgentMode(GeckoSessionSettings.USER_AGENT_MODE_MOBILE);
        ss.usePrivateMode(true);
        ss.useTrackingProtection(true);
        ss.allowJavascript(true);
        ss.userAgentOverride("mikajymobile");
        final GeckoSessionSettings gss = ss.build();
       geckoSession = new GeckoSession(gss);
        // The first page stop is ignored. At the second, the login container is hidden and the
        // delegate is removed, so later page loads no longer touch it.
        geckoSession.setProgressDelegate(new GeckoSession.ProgressDelegate() {
            @Override
            public void onPageStop(GeckoSession session, boolean success) {
                GeckoSession.ProgressDelegate.super.onPageStop(session, success);
                pageStopCounter++;
                if (pageStopCounter >1) {
                    showLoginView(LoginView.HIDDEN);
                    geckoSession.setProgressDelegate(null);
                }
            }
        });
        // The prompt starts file pickers with REQUEST_FILE_PICKER, which matches the check in
        // onActivityResult.
        final BasicGeckoViewPrompt prompt = new BasicGeckoViewPrompt(this);
        prompt.filePickerRequestCode = REQUEST_FILE_PICKER;
        geckoSession.setPromptDelegate(prompt);

        geckoRuntime = GeckoRuntime.create(this);
        geckoSession.open(geckoRuntime);
        geckoView.setSession(geckoSession);

        // When the app was launched from a notification, the server is told which item was opened.
        // That request is queued without waiting, so nothing orders it against the page load that
        // follows.
        if (notification_id!=null && !notification_id.isEmpty()) {
            postConnectItem(user,this.notification_id);
        }

        // User and password become path segments escaped by Uri.encode: a login 'a/b' becomes
        // 'a%2Fb', so it stays one segment.
        geckoSession.loadUri("https://cloud.portal.example/app/connect/mikajymobilex/"+Uri.encode(user) +"/" + Uri.encode(pwd));
        geckoView.setVisibility(View.VISIBLE);
    }

    /**
     * Posts the user as given and the notification id; the reply and any error are ignored.
     */
    private void postConnectItem(final String user,final String notificationid) {
        String url="https://cloud.portal.example/activite/setconnectitem";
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
                params.put("user",user);
                params.put("notificationid",notificationid);
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    enum GeckoLoadingStep{
        PAGEHIDE
        ,PAGEHIDEIDLE
        ,PAGESHOW
        ,PAGESHOWIDLE
    }
}
