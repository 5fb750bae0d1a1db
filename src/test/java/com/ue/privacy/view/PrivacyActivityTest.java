/*
 * Robolectric tests of PrivacyActivity, driven only through its intent extra, its views and its
 * window. open builds the screen for a page name, and page reads back the HTML that the screen's
 * WebView was last given. The tests check the app name and contact filled into each known page,
 * the empty page for an unknown name, and that a blank or absent name closes the screen. Other
 * tests press the back button, destroy the screen and check the immersive window flags. page and
 * assertImmersive are public so that the splash tests can reuse them.
 */
package com.ue.privacy.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import com.ue.hipermission.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PrivacyActivityTest {

    /**
     * The exact flag set that the screen's decor view must carry; it is compared by equality, so
     * one missing or extra flag fails the check.
     */
    static final int IMMERSIVE = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    /**
     * A null name leaves the extra out entirely, a separate case from an empty string in the
     * closing test; setup takes the activity through create, start, resume and visible.
     */
    private static ActivityController<PrivacyActivity> open(String htmlFileName) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrivacyActivity.class);
        if (htmlFileName != null) {
            intent.putExtra("html_file_name", htmlFileName);
        }
        return Robolectric.buildActivity(PrivacyActivity.class, intent).setup();
    }

    public static String page(PrivacyActivity activity) {
        ViewGroup container = activity.findViewById(R.id.web_view_container);
        // The page must arrive as plain text, not as URL-encoded data where "#" or "%" would cut
        // or garble it.
        return shadowOf((WebView) container.getChildAt(0)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void privacyPolicyGetsAppNameAndContact() {
        String page = page(open("privacy_policy.html").get());
        assertTrue(page.contains("<h1>《UE Game》隐私政策</h1>"));
        assertFalse(page.contains("应用名称"));
        assertTrue(page.contains("请通过邮箱privacy@company.example与我们联系"));
    }

    @Test
    public void userAgreementGetsAppNameOnly() {
        String page = page(open("user_agreement.html").get());
        assertTrue(page.contains("<h1>《UE Game》用户协议</h1>"));
        assertTrue(page.contains("使用《UE Game》前"));
        assertFalse(page.contains("privacy@company.example"));
    }

    @Test
    public void unknownFileShowsEmptyPage() {
        // A name the screen does not know still loads, with empty data, rather than closing the
        // screen.
        assertEquals("", page(open("about.html").get()));
    }

    @Test
    public void emptyOrMissingNameClosesScreen() {
        for (String name : new String[]{"", null}) {
            ActivityController<PrivacyActivity> controller = open(name);
            assertTrue(controller.get().isFinishing());
            controller.destroy();
        }
    }

    @Test
    public void backButtonClosesAndDestroyReleasesWebView() {
        ActivityController<PrivacyActivity> controller = open("privacy_policy.html");
        PrivacyActivity activity = controller.get();
        ViewGroup container = activity.findViewById(R.id.web_view_container);
        WebView webView = (WebView) container.getChildAt(0);

        activity.findViewById(R.id.btn_act_back).performClick();
        assertTrue(activity.isFinishing());
        controller.destroy();
        // Destroying the screen both detaches the WebView from its container and calls destroy on
        // it.
        assertEquals(0, container.getChildCount());
        assertTrue(shadowOf(webView).wasDestroyCalled());
    }

    @Test
    public void immersiveModeIsSetAndReapplied() {
        assertImmersive(open("privacy_policy.html").get().getWindow());
    }

    public static void assertImmersive(android.view.Window window) {
        View decorView = window.getDecorView();
        // Checked on the decor view; the cutout mode must let content reach into the short edges.
        assertEquals(IMMERSIVE, decorView.getSystemUiVisibility());
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                window.getAttributes().layoutInDisplayCutoutMode);
        // Showing the navigation bar again makes the listener put the flags back.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        decorView.dispatchSystemUiVisibilityChanged(View.SYSTEM_UI_FLAG_FULLSCREEN);
        assertEquals(IMMERSIVE, decorView.getSystemUiVisibility());
    }
}
