/*
 * Runs MainActivity under Robolectric against a local CloudServer and uses it as a person would.
 * Tests type into the login form, draw the pattern with touch events, and idle the main looper
 * until server answers and toasts arrive. They cover the first login that saves the account and
 * pattern, unlocking with a saved pattern, and the GeckoSession and its settings. They also cover
 * file prompts, a notification opened from the launch intent, and closing on a long back press.
 * Calls that end in System.exit run under a temporary security manager, so the test JVM survives
 * them.
 */
package com.drabedex.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.andrognito.patternlockview.PatternLockView;

import example.portal.cloud.CloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoSessionSettings;
import org.mozilla.geckoview.GeckoSession.PromptDelegate.FilePrompt;
import org.mozilla.geckoview.GeckoSession.PromptDelegate.PromptResponse;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The web app is loaded at this prefix plus user/password, with the password URL-encoded:
     * se/cr?t becomes se%2Fcr%3Ft.
     */
    static final String CONNECT_URL = "https://cloud.portal.example/app/connect/mikajymobilex/";

    CloudServer server;
    DBHandler db = new DBHandler(RuntimeEnvironment.getApplication());
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void startServer() throws Exception {
        server = new CloudServer("stubs/accounts.properties");
        server.start();
    }

    @After
    public void stopServer() {
        // A test may stop the server itself and set it to null, so it is not stopped twice.
        if (server != null) {
            server.stop();
        }
    }

    /** Runs the main looper until done, as the app waits for the server. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Fails after 10 seconds; each round runs queued main-looper tasks, then sleeps 20 ms so
        // server and network threads can progress.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    void start(Intent intent) {
        // setup() takes the activity through create, start and resume; idling afterwards runs
        // whatever those steps posted.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Pattern "3458" is the string draw(3, 4, 5, 8) produces, so that drawing unlocks a saved
     * user.
     */
    void saveUser() {
        db.setUser("demouser");
        db.setPassword("secret");
        db.setPattern("3458");
    }

    /** Draws the dots (row times 3 plus column) by touch, as a finger does. */
    void draw(int... dots) {
        View view = activity.findViewById(R.id.pattern_lock_view);
        // Dot 5 lies at column 5 % 3 = 2 and row 5 / 3 = 1, so it is touched at x = 2.5 cell
        // widths and y = 1.5 cell heights.
        float cellWidth = view.getWidth() / 3f;
        float cellHeight = view.getHeight() / 3f;
        long time = SystemClock.uptimeMillis();
        // Runs one step past the last dot: draw(3, 4, 5, 8) sends DOWN at 3, MOVE at 4, 5 and 8,
        // then UP at 8, because the index is clamped.
        for (int i = 0; i <= dots.length; i++) {
            int dot = dots[Math.min(i, dots.length - 1)];
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == dots.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, action,
                    (dot % 3 + 0.5f) * cellWidth, (dot / 3 + 0.5f) * cellHeight, 0));
        }
    }

    int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    String message() {
        return ((TextView) activity.findViewById(R.id.message_view)).getText().toString();
    }

    void login(String user, String pwd) {
        ((TextView) activity.findViewById(R.id.login_view)).setText(user);
        ((TextView) activity.findViewById(R.id.password_view)).setText(pwd);
        activity.findViewById(R.id.button_view).performClick();
    }

    void awaitToast(String text) throws InterruptedException {
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void startShowsLoginFormOrPattern() {
        // With no saved user, the login form and the pattern show together.
        start(null);
        assertTrue(db.isAppActive());
        assertEquals(View.VISIBLE, visibility(R.id.login_view));
        assertEquals(View.VISIBLE, visibility(R.id.password_view));
        assertEquals(View.VISIBLE, visibility(R.id.pattern_lock_view));
        assertEquals(View.VISIBLE, visibility(R.id.button_view));
        assertEquals(activity.getString(R.string.additional_view_string), message());

        saveUser();
        start(null);
        assertEquals(View.GONE, visibility(R.id.login_view));
        assertEquals(View.GONE, visibility(R.id.password_view));
        assertEquals(View.GONE, visibility(R.id.button_view));
        assertEquals(View.VISIBLE, visibility(R.id.pattern_lock_view));
        assertEquals(activity.getString(R.string.draw_patter_msg), message());
    }

    @Test
    public void firstLoginSavesAccountAndLoadsWebApp() throws Exception {
        start(null);
        // The pattern is drawn first because the form refuses to log in without one.
        draw(3, 4, 5, 8);
        login("demouser", "secret");
        awaitToast("Your new pattern is set");
        // The server sees the user upper-cased, while the database keeps it as typed.
        assertTrue(server.received.contains("/activite/checkuser {pwd=secret, user=DEMOUSER}"));
        assertEquals("demouser", db.getUser());
        assertEquals("secret", db.getPassword());
        assertEquals("3458", db.getPattern());
        assertEquals(CONNECT_URL + "demouser/secret", activity.geckoSession.getCurrentUri());
        GeckoSessionSettings settings = activity.geckoSession.getSettings();
        assertTrue(settings.getUsePrivateMode());
        assertTrue(settings.getUseTrackingProtection());
        assertEquals("mikajymobile", settings.getUserAgentOverride());
    }

    @Test
    public void loginErrorsGoBackToTheForm() throws Exception {
        start(null);
        // The three toasts are checked without waiting, since login, password and pattern are
        // validated in that order before any request.
        login("", "secret");
        assertEquals("Please provide your login", ShadowToast.getTextOfLatestToast());
        login("demouser", "");
        assertEquals("Please provide your password", ShadowToast.getTextOfLatestToast());
        login("demouser", "secret");
        assertEquals("Please draw your pattern", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, visibility(R.id.button_view));
        draw(3, 4, 5, 8);

        // The server answers KO for a wrong password, and the form stays open.
        login("demouser", "wrong");
        awaitToast("Unrecognized login or password");
        assertEquals(View.VISIBLE, visibility(R.id.button_view));

        // With the server gone, the request fails; setting server to null skips the stop in
        // @After, and the failed attempt saves no user.
        server.stop();
        server = null;
        login("demouser", "secret");
        awaitToast("Could not contact DRABEDEX server");
        assertEquals(View.VISIBLE, visibility(R.id.button_view));
        assertEquals("", db.getUser());
    }

    @Test
    public void unlockWithSavedPatternOnly() {
        saveUser();
        // The slash and question mark show that the password is encoded in the connect URL.
        db.setPassword("se/cr?t");
        start(null);
        PatternLockView patternView = activity.findViewById(R.id.pattern_lock_view);
        // A wrong pattern marks the view WRONG and opens no session.
        draw(0, 1, 2);
        assertEquals(PatternLockView.PatternViewMode.WRONG, patternView.getPatternViewMode());
        assertEquals(activity.getString(R.string.wrong_pattern), message());
        assertNull(activity.geckoSession);

        draw(3, 4, 5, 8);
        assertEquals(PatternLockView.PatternViewMode.CORRECT, patternView.getPatternViewMode());
        assertEquals(activity.getString(R.string.pattern_found), message());
        assertEquals(CONNECT_URL + "demouser/se%2Fcr%3Ft", activity.geckoSession.getCurrentUri());
    }

    @Test
    public void imageBringsLoginFormBack() {
        saveUser();
        start(null);
        // Tapping the image brings the login form back even though a user is saved.
        activity.findViewById(R.id.imageView).performClick();
        assertEquals(View.VISIBLE, visibility(R.id.login_view));
        assertEquals(View.VISIBLE, visibility(R.id.button_view));
        assertEquals(activity.getString(R.string.additional_view_string), message());
    }

    @Test
    public void webAppGoesBackAndLongBackClosesTheApp() {
        saveUser();
        start(null);
        draw(3, 4, 5, 8);
        GeckoSession session = activity.geckoSession;
        // The connection view shows until the looper runs, then gives way to the GeckoView.
        assertEquals(View.VISIBLE, visibility(R.id.connection_view));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, visibility(R.id.connection_view));
        assertEquals(View.VISIBLE, visibility(R.id.geckoview));

        // Back is handed to the session, which here ends at about:blank.
        activity.onBackPressed();
        assertEquals("about:blank", session.getCurrentUri());

        // The long back press ends in System.exit, caught as ExitException; by then the session is
        // closed, the app is marked inactive and the activity is finishing.
        assertThrows(ExitException.class, () -> withoutExit(
                () -> activity.onKeyLongPress(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))));
        assertFalse(session.isOpen());
        assertFalse(db.isAppActive());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void filePromptAnswersThePageAndKeepsTheAppOpen() {
        saveUser();
        start(null);
        draw(3, 4, 5, 8);
        GeckoSession session = activity.geckoSession;
        ShadowActivity shadowActivity = shadowOf(activity);

        // Calls the delegate as Gecko would; the shadow captures the picker intent it starts.
        GeckoResult<PromptResponse> picked = session.getPromptDelegate().onFilePrompt(session,
                new FilePrompt(FilePrompt.Type.SINGLE, new String[]{"image/*"}));
        Intent picker = shadowActivity.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertArrayEquals(new String[]{"image/*"}, picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        // While the picker is open, pausing must neither exit nor close the session.
        withoutExit(controller::pause);
        assertTrue(session.isOpen());
        Uri file = Uri.parse("content://files/photo.jpg");
        // Delivers the picker's result to the activity; the GeckoResult is already complete, so
        // poll returns the URIs at once.
        shadowActivity.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[]{file}, picked.poll().uris);
        assertFalse(activity.isFilePrompt);

        GeckoResult<PromptResponse> cancelled = session.getPromptDelegate().onFilePrompt(session,
                new FilePrompt(FilePrompt.Type.MULTIPLE, new String[]{"*/*"}));
        picker = shadowActivity.getNextStartedActivityForResult().intent;
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // A cancelled pick completes the prompt with no URIs and clears the flag.
        shadowActivity.receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertNull(cancelled.poll().uris);
        assertFalse(activity.isFilePrompt);
        controller.resume();
        // Once resumed with no prompt open, pausing exits and closes the session.
        assertThrows(ExitException.class, () -> withoutExit(controller::pause));
        assertFalse(session.isOpen());
    }

    @Test
    public void notificationOpensTheAppAndIsRead() throws Exception {
        saveUser();
        db.addNotification("12");
        db.addNotification("13");
        // Opening notification 12 removes it at start, leaving 13, and reports it read; after
        // unlocking, it is reported again with the user.
        start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("notificationid", "12"));
        assertEquals(1, db.getNotificationsCount());
        assertEquals(13, (int) db.getNotifications().get(0));
        await(() -> server.received.contains("/activite/notifread {notificationid=12}"));

        draw(3, 4, 5, 8);
        await(() -> server.received.contains("/activite/setconnectitem {notificationid=12, user=demouser}"));
    }

    /**
     * A SecurityException, so checkExit may throw it out of System.exit.
     */
    static class ExitException extends SecurityException {
    }

    /** Runs the call with System.exit turned into an ExitException, so that the test JVM goes on. */
    static void withoutExit(Runnable call) {
        // checkPermission allows everything, so only exit is blocked.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new ExitException();
            }
        });
        try {
            call.run();
        } finally {
            // Removed in finally, so the manager stays off even when ExitException escapes.
            System.setSecurityManager(null);
        }
    }
}
