/*
 * Robolectric tests of the launcher's whole start flow: fade-in, consent dialog, permission
 * dialog, the system request through PermissionActivity, polling, fade-out and a single main
 * start. The helpers drive it in order: launch builds the splash from the manifest's launch
 * intent, consent also agrees, and answer presses the permission button, runs the asker and feeds
 * back chosen results. A main start is seen only as a log message, since SplashActivity keeps the
 * inherited startMainActivity. Time moves only by idling the main looper, so each wait in a test
 * is a span of Robolectric's clock.
 */
package com.ue.util;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.ue.hipermission.PermissionActivity;
import com.ue.hipermission.R;
import com.ue.privacy.view.PrivacyActivity;
import com.ue.privacy.view.PrivacyActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.security.Permission;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * mainStarts counts each log item under the ueLog tag with exactly this text as one main
     * start.
     */
    private static final String MAIN_LOG = "Should overwrite this method to start your real MainActivity.";
    /**
     * The toast the splash shows when a refused, cancelled or backed-out permission step is put to
     * the user again; tests compare it exactly.
     */
    private static final String TOAST = "由于权限不完整，游戏无法正常启动";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by launch and read by answer, so answer needs launch or consent to run earlier in the
     * same test.
     */
    private _WelcomeActivity splash;

    /** Builds the manifest's launcher activity as Android starts it. */
    private ActivityController<SplashActivity> launcher() {
        // Fails early if the manifest's launcher is not SplashActivity, so every test runs the
        // activity that Android would start.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(SplashActivity.class, launcher);
    }

    /** Launches the splash; Robolectric plays the fade-in to its end, so the consent dialog shows. */
    private void launch() {
        splash = launcher().setup().get();
    }

    private static void idle(long millis) {
        // Runs main-looper tasks that fall due within the span and moves the clock by it; idle(0)
        // runs only what is already due.
        ShadowLooper.idleMainLooper(millis, MILLISECONDS);
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Drains the work that the click left due, so any follow-up dialog or started activity is
        // there to check.
        idle(0);
    }

    /** Launch, fade in, agree: the splash is at its permission step. */
    private long consent() {
        launch();
        long step = SystemClock.uptimeMillis();
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        return step;
    }

    private int mainStarts() {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ueLog")) {
            count += MAIN_LOG.equals(item.msg) ? 1 : 0;
        }
        return count;
    }

    /** Presses the permission dialog's button and answers the system's request. */
    private void answer(int phone, int read, int write) {
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        // The button starts PermissionActivity from the splash; the test builds that activity
        // itself from the intent.
        Intent request = shadowOf(splash).getNextStartedActivity();
        PermissionActivity asker = Robolectric.buildActivity(PermissionActivity.class, request).setup().get();
        String[] asked = shadowOf(asker).getLastRequestedPermission().requestedPermissions;
        // The three permissions go to the system in this order, and the results array lines up
        // with them index by index.
        assertArrayEquals(new String[]{READ_PHONE_STATE, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE}, asked);
        int[] results = {phone, read, write};
        for (int i = 0; i < asked.length; i++) {
            if (results[i] == PERMISSION_GRANTED) {
                // Granting in the shadow application makes later permission checks see the answer;
                // without it, the splash would find the permissions still missing.
                shadowOf(app).grantPermissions(asked[i]);
            }
        }
        // Called directly with request code 1, the code that PermissionActivity passes to
        // requestPermissions; the asker must finish and pass the result on.
        asker.onRequestPermissionsResult(1, asked, results);
        assertTrue(asker.isFinishing());
        idle(0);
    }

    @Test
    public void launchFadesLogoInThenAsksConsent() {
        ActivityController<SplashActivity> controller = launcher().create();
        Animation fadeIn = controller.get().findViewById(R.id.imgLogin).getAnimation();
        // The alpha range is read by reflection from the animation's fields: from 0.1 to fully
        // opaque over 2000 ms.
        assertEquals(0.1f, (float) ReflectionHelpers.getField(fadeIn, "mFromAlpha"), 0f);
        assertEquals(1f, (float) ReflectionHelpers.getField(fadeIn, "mToAlpha"), 0f);
        assertEquals(2000, fadeIn.getDuration());
        assertNull(ShadowDialog.getLatestDialog());

        long start = SystemClock.uptimeMillis();
        controller.start().resume().visible();
        assertTrue(dialog().isShowing());
        assertFalse(shadowOf(dialog()).isCancelable());
        // The dialog appears only after the 2000 ms fade-in has played, and consent is not yet
        // recorded.
        assertTrue(SystemClock.uptimeMillis() - start >= 2000);
        assertFalse(controller.get().isPrivacyConfirmed);
    }

    @Test
    public void grantedPermissionsFadeOutAndStartMainOnce() {
        consent();
        assertTrue(splash.isPrivacyConfirmed);
        AlertDialog ask = dialog();
        assertEquals("亲爱的玩家朋友", shadowOf(ask).getTitle().toString());
        assertTrue(shadowOf(ask).getMessage().toString().startsWith("为了获得更好的游戏体验"));
        ViewGroup items = (ViewGroup) shadowOf(ask).getView();
        // Three rows, one per missing permission in request order, with the write-storage item
        // last.
        assertEquals(3, items.getChildCount());
        assertEquals("写入存储", ((TextView) items.getChildAt(2)).getText().toString());

        // Refusing only READ_EXTERNAL_STORAGE still goes on.
        answer(PERMISSION_GRANTED, PERMISSION_DENIED, PERMISSION_GRANTED);
        long jump = SystemClock.uptimeMillis();
        ImageView logo = splash.findViewById(R.id.imgLogin);
        // After 1900 ms of the fade-out, the main activity has not started; the next 100 ms brings
        // the start and a fully transparent logo.
        idle(1900);
        assertNull(logo.getAnimation());
        assertEquals(0, mainStarts());
        idle(100);
        assertTrue(SystemClock.uptimeMillis() - jump >= 4000);
        assertEquals(0f, logo.getAlpha(), 0f);
        assertEquals(1, mainStarts());
        // Calling startJumpCheck again after the start, then waiting well past any poll, must not
        // start the main activity a second time.
        splash.startJumpCheck();
        idle(10000);
        assertEquals(1, mainStarts());
    }

    @Test
    public void refusedOrClosedRequestIsMadeAgain() {
        consent();
        answer(PERMISSION_DENIED, PERMISSION_GRANTED, PERMISSION_GRANTED);
        // Refusing READ_PHONE_STATE, unlike READ_EXTERNAL_STORAGE, shows the toast and opens the
        // same permission dialog again.
        assertEquals(TOAST, ShadowToast.getTextOfLatestToast());
        AlertDialog again = dialog();
        assertTrue(again.isShowing());
        assertEquals("亲爱的玩家朋友", shadowOf(again).getTitle().toString());

        ShadowToast.reset();
        // Cancelling the dialog counts as a refusal too: the toast shows again, along with a fresh
        // dialog.
        again.cancel();
        idle(0);
        assertEquals(TOAST, ShadowToast.getTextOfLatestToast());
        assertNotSame(again, dialog());
        assertTrue(dialog().isShowing());
    }

    @Test
    public void grantedBeforeStepAsksNothing() {
        shadowOf(app).grantPermissions(READ_PHONE_STATE, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        consent();
        // The latest dialog is the consent dialog, now closed; no permission dialog was shown and
        // no activity was started.
        assertFalse(dialog().isShowing());
        assertNull(shadowOf(splash).getNextStartedActivity());
        idle(4000);
        assertEquals(1, mainStarts());
    }

    @Test
    public void pollingNoticesGrantAtFirstCheck() {
        long step = consent();
        // READ_EXTERNAL_STORAGE stays ungranted; the earlier test shows that the splash goes on
        // without it.
        shadowOf(app).grantPermissions(READ_PHONE_STATE, WRITE_EXTERNAL_STORAGE);
        // The check at 5000 ms starts the jump, and the fade-out runs from 7000 ms; showing the
        // dialog moves Robolectric's clock a few frames on, hence the margin.
        idle(step + 6900 - SystemClock.uptimeMillis());
        assertEquals(0, mainStarts());
        idle(200);
        assertEquals(1, mainStarts());
    }

    @Test
    public void pollingStopsAfterRun121() {
        consent();
        idle(124000);
        // A task is still queued at 124 s and none is queued one second later, so polling has
        // ended and a grant after that starts nothing.
        assertFalse(shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero());
        idle(1000);
        assertTrue(shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero());
        shadowOf(app).grantPermissions(READ_PHONE_STATE, WRITE_EXTERNAL_STORAGE);
        idle(10000);
        assertEquals(0, mainStarts());
    }

    @Test
    public void consentLinksOpenTheirPages() {
        launch();
        TextView message = dialog().findViewById(android.R.id.message);
        ClickableSpan[] links = ((Spanned) message.getText()).getSpans(0, message.length(), ClickableSpan.class);
        String[][] expected = {{"user_agreement.html", "用户协议"}, {"privacy_policy.html", "隐私政策"}};
        for (int i = 0; i < 2; i++) {
            links[i].onClick(message);
            Intent open = shadowOf(splash).getNextStartedActivity();
            assertEquals(PrivacyActivity.class.getName(), open.getComponent().getClassName());
            assertEquals(expected[i][0], open.getStringExtra("html_file_name"));
            PrivacyActivity page = Robolectric.buildActivity(PrivacyActivity.class, open).setup().get();
            assertTrue(PrivacyActivityTest.page(page).contains("《UE Game》" + expected[i][1]));
        }
    }

    @Test
    public void disagreeFinishesAndEndsProcess() {
        launch();
        // Starts at -1, so the assertion fails if System.exit is never reached.
        final int[] status = {-1};
        // checkExit records the status and throws, which turns System.exit into an exception the
        // test catches; the empty checkPermission lets every other check pass while the manager is
        // installed.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("exit " + code);
            }
        });
        try {
            click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        } catch (SecurityException expected) {
        } finally {
            // Removed in finally, so the rest of the run has no security manager whatever the
            // click did.
            System.setSecurityManager(null);
        }
        assertEquals(0, status[0]);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void backKeyReopensConsentThenRechecksPermissions() {
        launch();
        AlertDialog consent = dialog();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        // Back while the consent dialog shows opens a new consent dialog rather than closing the
        // splash.
        splash.onKeyUp(KeyEvent.KEYCODE_BACK, back);
        assertNotSame(consent, dialog());
        assertTrue(dialog().isShowing());

        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        AlertDialog ask = dialog();
        // Back while the permission dialog shows acts like a refusal: the toast shows and a new
        // permission dialog opens.
        splash.onKeyUp(KeyEvent.KEYCODE_BACK, back);
        assertEquals(TOAST, ShadowToast.getTextOfLatestToast());
        assertNotSame(ask, dialog());
        assertEquals("亲爱的玩家朋友", shadowOf(dialog()).getTitle().toString());

        shadowOf(app).grantPermissions(READ_PHONE_STATE, WRITE_EXTERNAL_STORAGE);
        // With READ_PHONE_STATE and WRITE_EXTERNAL_STORAGE now granted, back rechecks the
        // permissions and the splash goes on to the main start.
        splash.onKeyUp(KeyEvent.KEYCODE_BACK, back);
        idle(4000);
        assertEquals(1, mainStarts());
    }

    @Test
    public void defaultsGoStraightToMain() {
        // _WelcomeActivity with its default settings asks for neither consent nor permissions and
        // goes straight to the main start.
        _WelcomeActivity plain = Robolectric.buildActivity(_WelcomeActivity.class).setup().get();
        idle(10000);
        assertEquals(1, mainStarts());
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(plain).getNextStartedActivity());
    }

    @Test
    public void androidIdComesFromSettings() {
        // Android answers this System read from Secure, where the id is kept; Robolectric keeps the
        // two apart, so the id is put where the read looks.
        Settings.System.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "3f2a9c71b5d04e68");
        assertEquals("3f2a9c71b5d04e68", _WelcomeActivity.getAndroidId(app));
    }

    @Test
    public void splashIsImmersive() {
        launch();
        // Reuses the privacy screen's check, so the splash must set the same flags and cutout
        // mode.
        PrivacyActivityTest.assertImmersive(splash.getWindow());
    }
}
