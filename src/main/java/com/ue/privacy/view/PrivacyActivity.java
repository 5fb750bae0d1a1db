/*
 * Shows a bundled HTML document from the app's assets in a full-screen WebView, choosing the
 * layout from the file name passed in the launching intent. onCreate reads the "html_file_name"
 * extra, sets a matching layout, applies immersive mode, makes the back button close the screen,
 * then calls initWebView. initWebView creates the WebView in code, puts it in the layout's
 * container, reads the asset text, substitutes placeholders and loads the result as an inline
 * string. A missing or empty name closes the screen before any of this. onDestroy detaches and
 * destroys that same WebView when initWebView has made one.
 */
package com.ue.privacy.view;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.ue.hipermission.R;
import com.uelink.game.AppInfoUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public class PrivacyActivity extends Activity {

    private static final String TAG = "PrivacyActivity";

    //当前隐私页面语言
    private final String locale = "zh-CN";

    //隐私政策文件名称
    private final String privacyPolicyFileName = "privacy_policy.html";

    //用户协议页文件名称
    private final String userAgreementFileName = "user_agreement.html";

    /**
     * Asset name taken from the intent; it picks the layout, decides whether the contact
     * placeholder is replaced, and is read again by getContactEmail.
     */
    private String htmlFileName = "";

    private FrameLayout webViewContainer;

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getStringExtra gives null when the extra is absent, and TextUtils.isEmpty treats null
        // and "" alike.
        htmlFileName = getIntent().getStringExtra("html_file_name");

        if (TextUtils.isEmpty(htmlFileName)) {
            finish();
            return;
        }

        // Any other name still gets the privacy-policy layout; for example "about.html" uses
        // ue_activity_privacy_policy but is not given the contact substitution.
        if(privacyPolicyFileName.equals(htmlFileName)){
            setContentView(R.layout.ue_activity_privacy_policy);
        }else if(userAgreementFileName.equals(htmlFileName)){
            setContentView(R.layout.ue_activity_terms);
        }else{
            setContentView(R.layout.ue_activity_privacy_policy);
        }

        setImmersiveMode(this);

        // Both layouts must contain btn_act_back and web_view_container, because either layout may
        // be active here and in initWebView.
        findViewById(R.id.btn_act_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        initWebView();
    }

    private void initWebView() {

        webViewContainer = findViewById(R.id.web_view_container);

        // Built with the application context rather than inflated from the layout; onDestroy later
        // removes it from the container and destroys it.
        webView = new WebView(getApplicationContext());
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(params);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing the
        // URL to another app.
        webView.setWebViewClient(new WebViewClient());

        webViewContainer.addView(webView);

        //获取assets中的html文本,并替换隐私政策中的“应用名称”和“邮箱地址”字段
        AppInfoUtils.init(this);
        // Every occurrence of the app-name placeholder is replaced, e.g. an app name of "Demo"
        // yields "《Demo》". If the asset cannot be opened, readAssetFile returns an empty string
        // and nothing is substituted or shown.
        String replacedText =  readAssetFile(htmlFileName).replace("《应用名称》","《"+AppInfoUtils.getAppName(this)+"》");
        if(privacyPolicyFileName.equals(htmlFileName)){
            // Only the privacy policy gets the contact substitution, so getContactEmail is reached
            // only when its first branch applies.
            replacedText = replacedText.replace("邮箱(邮箱地址)",getContactEmail());
        }

        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        // The text was decoded as UTF-8 in readStream and is passed inline as plain text with the
        // same charset name, so Chinese text, "#" and "%" reach the page unchanged.
        webView.loadDataWithBaseURL(null, replacedText, "text/html", "UTF-8", null);
    }

    /**
     * Returns the asset's whole text; any IOException, such as a missing file, is printed and
     * turned into an empty string.
     */
    private String readAssetFile(String htmlFileName) {
        try (InputStream inputStream = getAssets().open(htmlFileName)) {
            return readStream(inputStream);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 按UTF-8读取输入流的全部内容为字符串
     */
    public String readStream(InputStream is) {
        InputStreamReader isr = null;
        try {
            isr = new InputStreamReader(is, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        BufferedReader bufferedReader = new BufferedReader(isr);
        String nextLine = "";
        StringBuilder stringBuilder = new StringBuilder("");
        try {
            // readLine drops each line terminator and one "\n" is appended per line, so "a\r\nb"
            // becomes "a\nb\n": CRLF becomes LF, and the last line always ends with a newline.
            while ((nextLine = bufferedReader.readLine()) != null) {
                stringBuilder.append(nextLine);
                stringBuilder.append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return stringBuilder.toString();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The WebView is taken out of the view tree before it is destroyed; a screen closed for a
        // missing name has none.
        if (webView != null) {
            webViewContainer.removeAllViews();
            webView.destroy();
        }
    }

    /**
     * The returned text starts with the same label that the replaced placeholder starts with, so
     * the label survives the replacement.
     */
    private String getContactEmail() {
        if (privacyPolicyFileName.equals(htmlFileName)) {
            return "邮箱privacy@company.example";
        } else {
            return "平台";
        }
    }

    /**
     * From API 19 on, hides the status and navigation bars with sticky immersive flags and
     * reapplies them whenever visibility changes; before that, hides them with the plain flags.
     * From API 28 on, also lets the window draw into short-edge display cutouts.
     */
    public void setImmersiveMode(Activity activity) {
        if(activity!=null) {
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
                        // Compares against the full combined mask, so a change that clears any one
                        // flag triggers a reapply. For example, showing the navigation bar clears
                        // HIDE_NAVIGATION and the flags are set again.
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
                // Sets the short-edges cutout mode in place of the theme's; the edited attributes
                // take effect only once they are passed back through setAttributes.
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                activity.getWindow().setAttributes(lp);
            }
        }
    }
}
