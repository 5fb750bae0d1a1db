/*
 * The kit's runtime-permission helper. The static ֏(Context) makes a request for that context, the
 * chained calls set its title, message, items, icon colour and dialog style, and
 * ֏(PermissionCallback) runs it. With every item granted it reports at once; else a dialog lists
 * the missing items, and its button starts PermissionActivity to ask the system for them. The
 * system's answer comes back through onResult.
 */
package com.ue.hipermission;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class u58f {

    /** The request whose answer PermissionActivity hands back. */
    static u58f pending;

    private final Context context;
    private String title;
    private String message;
    private List<PermissionItem> items = new ArrayList<PermissionItem>();
    private int color;
    private int style;
    private PermissionCallback callback;

    private u58f(Context context) {
        this.context = context;
    }

    public static u58f ֏(Context context) {
        return new u58f(context);
    }

    public u58f ֏(String title) {
        this.title = title;
        return this;
    }

    public u58f ؠ(String message) {
        this.message = message;
        return this;
    }

    public u58f ֏(List<PermissionItem> items) {
        this.items = items;
        return this;
    }

    public u58f ֏(int color) {
        this.color = color;
        return this;
    }

    public u58f ؠ(int style) {
        this.style = style;
        return this;
    }

    public void ֏(final PermissionCallback callback) {
        this.callback = callback;
        final List<String> missing = new ArrayList<String>();
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        for (PermissionItem item : items) {
            if (ContextCompat.checkSelfPermission(context, item.permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(item.permission);
                Drawable icon = context.getDrawable(item.icon).mutate();
                icon.setTint(color);
                TextView row = new TextView(context);
                row.setText(item.name);
                row.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
                list.addView(row);
            }
        }
        if (missing.isEmpty()) {
            callback.֏();
            return;
        }

        new AlertDialog.Builder(context, style)
                .setTitle(title)
                .setMessage(message)
                .setView(list)
                .setPositiveButton("允许", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        pending = u58f.this;
                        context.startActivity(new Intent(context, PermissionActivity.class)
                                .putExtra("permissions", missing.toArray(new String[0])));
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        callback.ؠ();
                    }
                })
                .show();
    }

    /**
     * Reports each asked permission as granted or refused, with its position in the items, then
     * that the request is over.
     */
    void onResult(String[] permissions, int[] grantResults) {
        for (int i = 0; i < permissions.length; i++) {
            int position = 0;
            while (!items.get(position).permission.equals(permissions[i])) {
                position++;
            }
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                callback.֏(permissions[i], position);
            } else {
                callback.ؠ(permissions[i], position);
            }
        }
        callback.֏();
    }
}
