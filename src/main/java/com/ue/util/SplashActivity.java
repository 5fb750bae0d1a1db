/*
 * The app's launcher: the kit's splash with its own layout and logo, asking for privacy consent
 * first. startMainActivity stays as _WelcomeActivity has it, since the game's main activity is not
 * part of this kit.
 */
package com.ue.util;

import com.ue.hipermission.R;

public class SplashActivity extends _WelcomeActivity {

    @Override
    public int getViewID(String viewName) {
        if ("setContentView".equals(viewName)) {
            return R.layout.ue_activity_splash;
        } else if ("imgLogin".equals(viewName)) {
            return R.id.imgLogin;
        }
        return 1;
    }

    @Override
    public boolean isNeedShowPrivacy() {
        return true;
    }
}
