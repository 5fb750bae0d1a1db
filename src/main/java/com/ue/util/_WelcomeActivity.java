/*
 * Splash screen that fades a logo in, optionally asks for privacy consent, requests runtime
 * permissions, then fades the logo out and hands off to startMainActivity. Control runs onCreate →
 * fade-in → PrivacyCheck → GoPermissionsCheck → permission request plus polling, or a direct jump
 * → startJumpCheck → delayed fade-out → startMainActivity. getViewID, isNeedShowPrivacy and
 * startMainActivity are meant to be overridden. A view ID of 1 means no view, and it sends control
 * straight to startMainActivity. Permission callbacks, polling and the back key can all reach
 * startJumpCheck. The isEndAnimationStarted and isMainActStarted flags make the fade-out and the
 * hand-off happen at most once.
 */
package com.ue.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.Toast;

import com.ue.hipermission.PermissionCallback;
import com.ue.hipermission.PermissionItem;
import com.ue.hipermission.R;
import com.ue.hipermission.u58f;
import com.uelink.game.PrivacyDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 游戏渠道安卓接入统一启动页（需修改默认方法才能使用），如果是在自己的启动页直接写SDK接入页的话，那可以直接忽略这部分代码
 */

public class _WelcomeActivity extends Activity {

    /**
     * Guards startMainActivity so repeated calls from the many entry paths do nothing after the
     * first.
     */
    public boolean isMainActStarted = false;
    /**
     * Set by the first startEndAnimation call; later calls from callbacks, polling or the back key
     * are ignored.
     */
    private boolean isEndAnimationStarted = false;
    /**
     * Type tags compared in startAndEndAnimation: the start tag fades from 0.1 to 1, and any other
     * value fades from 1 to 0.
     */
    private int STARTAnimation = 1;
    private int ENDAnimation = 2;
    private ImageView imgLogin;

    //隐私协议弹框标识
    public boolean isPrivacyConfirmed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 全屏显示
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setImmersiveMode(this);
        // With the default getViewID returning 1, no layout is set and startMainActivity runs.
        // startAndEndAnimation then also sees 1 and calls startMainActivity again, which the flag
        // turns into a no-op, so PrivacyCheck is never reached.
        if (getViewID("setContentView") != 1) {
            setContentView(getViewID("setContentView"));
        } else {
            startMainActivity();
        }

        // The privacy and permission flow starts only after the 2000 ms fade-in finishes.
        startAndEndAnimation(STARTAnimation, new AnimationEndCallback() {
            @Override
            public void onEnd() {
                PrivacyCheck();
            }
        });
    }

    // 判断是否显示隐私协议
    public boolean isNeedShowPrivacy(){
        // Returning false skips the dialog and goes straight to the permission step.
        return false;
    }

    /**
     * On confirm, records consent and continues to the permission step; on reject, finishes the
     * activity and ends the process.
     */
    private void PrivacyCheck() {
        if(isNeedShowPrivacy()){
            new PrivacyDialog(this, new PrivacyDialog.Callback() {
                @Override
                public void onConfirm() {
                    isPrivacyConfirmed = true;
                    GoPermissionsCheck();
                }

                @Override
                public void onReject() {
                    finish();
                    System.exit(0);
                }
            }).showDialog();
        }else{
            GoPermissionsCheck();
        }
    }

    private void GoPermissionsCheck(){
        // From API 21 on, shows the permission request and also starts the polling
        // fallback; on older levels, jumps straight to the end animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            permissionsCheck();
            PermissionRunCheck();
        } else {
            startJumpCheck();
        }
    }

    //AnimationEndCallback interface, 用来响应startAndEndAnimation方法的动画完成结果
    interface AnimationEndCallback {
        void onEnd();
    }

    private void startAndEndAnimation(final int animationType, final AnimationEndCallback callback) {
        // Without a logo view there is nothing to animate: the callback is never invoked and
        // control goes directly to startMainActivity.
        if (getViewID("imgLogin") == 1) {
            startMainActivity();
        } else {
            imgLogin = findViewById(getViewID("imgLogin"));
            // Stops any fade still running on the logo before a new one starts.
            imgLogin.clearAnimation();

            AlphaAnimation alpha = new AlphaAnimation(1f, 0f);
            if (animationType == STARTAnimation) {
                alpha = new AlphaAnimation(0.1f, 1f);
            }
            // Both the fade-in and the fade-out last 2000 ms.
            alpha.setDuration(2000);
            alpha.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Without fillAfter the view returns to its own alpha when the animation ends,
                    // so alpha is set to 0 to keep the faded-out logo hidden.
                    if (animationType == ENDAnimation) {
                        //把最后一个动画状态设置成完全透明状态，即消失
                        imgLogin.setAlpha(0f);
                    }
                    callback.onEnd();//通知下一个动画处理
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            imgLogin.startAnimation(alpha);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent returning the newest intent when the activity is reused.
        setIntent(intent);
    }

    /**
     * Runs the permission polling and the delayed fade-out on the main thread; mRunnable starts as
     * an empty runnable so the first removeCallbacks in PermissionRunCheck has a target.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
        }
    };

    private int checkCount;

    /**
     * Common exit for every path that finds the permissions granted.
     */
    public void startJumpCheck() {
        startEndAnimation();
    }

    public void startEndAnimation() {
        if (!isEndAnimationStarted) {
            isEndAnimationStarted = true;

            // Waits 2000 ms, then fades out for 2000 ms, so startMainActivity runs about 4 s after
            // the first call.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startAndEndAnimation(ENDAnimation, new AnimationEndCallback() {
                        @Override
                        public void onEnd() {
                            //直接启动主Activity
                            startMainActivity();
                        }
                    });
                }
            }, 2000);
        }
    }

    /**
     * The default only logs; an override should start the real activity while keeping this guard.
     */
    public void startMainActivity() {
        if (!isMainActStarted) {
            isMainActStarted = true;
            Log.w("ueLog", "Should overwrite this method to start your real MainActivity.");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops a pending poll or delayed fade-out, so a destroyed screen is not kept alive and
        // does not reach startMainActivity.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    //permissionsCheck_START
    public void permissionsCheck() {
        List<PermissionItem> permissionItems = new ArrayList<PermissionItem>();

        // Three permissions are requested, but hasNecessaryGranted checks only phone state and
        // write storage, so refusing read storage alone still lets the flow continue.
        permissionItems.add(new PermissionItem(Manifest.permission.READ_PHONE_STATE, "手机", R.drawable.permission_ic_phone));
        permissionItems.add(new PermissionItem(Manifest.permission.READ_EXTERNAL_STORAGE, "读取存储", R.drawable.permission_ic_storage));
        permissionItems.add(new PermissionItem(Manifest.permission.WRITE_EXTERNAL_STORAGE, "写入存储", R.drawable.permission_ic_storage));

        u58f.֏(this)
                .֏("亲爱的玩家朋友")
                .֏(permissionItems)
                .֏(ResourcesCompat.getColor(getResources(), R.color.permissionColorGreen, getTheme()))
                .ؠ("为了获得更好的游戏体验\n\n建议您允许应用的所有权限设置:\n\n手机：校验imsi/imei码，防止数据丢失\n\n存储空间：缓存游戏资源，降低流量消耗")
                .ؠ(R.style.PermissionDefaultNormalStyle)
                .֏(new PermissionCallback() {
                    // Re-checks the two required permissions: if either is missing it shows a
                    // toast and requests again, otherwise it continues to startJumpCheck.
                    @Override
                    public void ֏() {
                        //用户拒绝了权限
                        if (!hasNecessaryGranted(_WelcomeActivity.this)) {
                            Toast.makeText(_WelcomeActivity.this, "由于权限不完整，游戏无法正常启动", Toast.LENGTH_LONG).show();
                            // Requests again with no retry limit, so a user who keeps refusing
                            // sees the request again after each refusal.
                            permissionsCheck();
                        } else {
                            //用户授权了权限
                            startJumpCheck();
                        }
                    }

                    // Same handling as the other callback: request again while a required
                    // permission is missing, otherwise continue.
                    @Override
                    public void ؠ() {
                        //用户拒绝了权限
                        if (!hasNecessaryGranted(_WelcomeActivity.this)) {
                            Toast.makeText(_WelcomeActivity.this, "由于权限不完整，游戏无法正常启动", Toast.LENGTH_LONG).show();
                            permissionsCheck();
                        } else {
                            //用户授权了权限
                            startJumpCheck();
                        }
                    }

                    @Override
                    public void ؠ(String permission, int position) {

                    }

                    @Override
                    public void ֏(String permission, int position) {
                    }
                });
    }

    /**
     * True only when both READ_PHONE_STATE and WRITE_EXTERNAL_STORAGE are granted for the given
     * context.
     */
    private boolean hasNecessaryGranted(Context context) {
        return (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
                && (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Releasing the back key does not leave the screen. It reopens the privacy dialog while
        // consent is still missing, otherwise it re-checks permissions or continues to the main
        // activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isNeedShowPrivacy() && !isPrivacyConfirmed) {
                //避免用户在该界面点击返回键退出时，没有经过隐私协议弹框的确认
                PrivacyCheck();
            } else{
                if (!hasNecessaryGranted(_WelcomeActivity.this)) {
                    Toast.makeText(_WelcomeActivity.this, "由于权限不完整，游戏无法正常启动", Toast.LENGTH_LONG).show();
                    permissionsCheck();
                } else {
                    startJumpCheck();
                }
            }
            return false;
        }

        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Only the back key's down event reaches the superclass; every other key-down is
            // reported as not handled.
            return super.onKeyDown(keyCode, event);
        }
        return false;
    }

    /**
     * Fallback that notices grants outside the callbacks. The first check runs after 5000 ms and
     * then once every 1000 ms, so run k happens at 5000 + (k−1)·1000 ms. It stops when a check
     * succeeds or at run 121, about 125 s in, because checkCount is incremented before the limit
     * test.
     */
    private void PermissionRunCheck() {
        checkCount = 0;
        // Drops any pending poll before replacing the runnable, so a restart does not leave two
        // polls running.
        mHandler.removeCallbacks(mRunnable);
        mRunnable = new Runnable() {
            @Override
            public void run() {
                checkCount++;
                //5秒后开始每秒检查一次权限，已授权则继续启动，超过120次则停止检查
                if (hasNecessaryGranted(_WelcomeActivity.this)) {
                    // Cancels any pending repost of this runnable before continuing;
                    // startJumpCheck itself is guarded against repeats.
                    mHandler.removeCallbacks(this);
                    checkCount = 0;
                    //用户授权了权限
                    startJumpCheck();
                } else {
                    if (checkCount > 120) {
                        //移除runnable,不再进行后续检查
                        mHandler.removeCallbacks(this);
                        checkCount = 0;
                    } else {
                        mHandler.postDelayed(this, 1000L);
                    }
                }
            }
        };
        mHandler.postDelayed(mRunnable, 5000L);
    }
    //permissionsCheck_END

    public int getViewID(String viewName) {
        // The default logs and returns 1, the value that onCreate and startAndEndAnimation treat
        // as "no view".
        Log.w("ueLog", "Should overwrite this method to give your real viewID:" + viewName + ".");
        return 1;
    }

    /**
     * From API 19 on, hides the status and navigation bars with sticky immersive flags and
     * reapplies them whenever visibility changes, and before that hides them with the plain flags;
     * from API 28 on, also allows drawing into short-edge cutouts.
     */
    public void setImmersiveMode(Activity activity) {
        if (activity != null) {
            View decorView = activity.getWindow().getDecorView();
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        // Any visibility value other than the full combined mask, for example one
                        // with the navigation bar shown, triggers a reapply.
                        if (visibility != (View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_IMMERSIVE
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)) {
                            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_IMMERSIVE
                                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                        }
                    }
                });
            }
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                android.view.WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
                // Sets the short-edges cutout mode in place of the theme's and writes the
                // attributes back so the change takes effect.
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                activity.getWindow().setAttributes(lp);
            }
        }
    }

    /**
     * Static helper needing only a Context; it returns the string stored under the ANDROID_ID key
     * through the context's content resolver, or null if there is none.
     */
    public static String getAndroidId(Context context) {
        return android.provider.Settings.System.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
    }
}
