/*
 * Modal consent dialog that the splash shows before the permission step. Its text links the user
 * agreement and the privacy policy, each opening PrivacyActivity on that page; the agree button
 * calls onConfirm and the disagree button onReject, and either closes the dialog. Neither the back
 * key nor a tap outside closes it.
 */
package com.uelink.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.ue.privacy.view.PrivacyActivity;

public class PrivacyDialog {

    public interface Callback {
        void onConfirm();

        void onReject();
    }

    private final Activity activity;
    private final Callback callback;

    public PrivacyDialog(Activity activity, Callback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public void showDialog() {
        SpannableStringBuilder text = new SpannableStringBuilder("欢迎来到游戏！开始前请您仔细阅读并同意");
        appendLink(text, "《用户协议》", "user_agreement.html");
        text.append("和");
        appendLink(text, "《隐私政策》", "privacy_policy.html");
        text.append("。");

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("用户协议与隐私政策")
                .setMessage(text)
                .setCancelable(false)
                .setPositiveButton("同意", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onConfirm();
                    }
                })
                .setNegativeButton("不同意", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onReject();
                    }
                })
                .show();
        // The links in the message react to taps only with a link movement method.
        ((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void appendLink(SpannableStringBuilder text, String label, final String htmlFileName) {
        int start = text.length();
        text.append(label);
        text.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                activity.startActivity(new Intent(activity, PrivacyActivity.class).putExtra("html_file_name", htmlFileName));
            }
        }, start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
