/*
 * Invisible activity that asks the system for the permissions u58f passes in and hands the answer
 * back to the pending u58f request as it closes.
 */
package com.ue.hipermission;

import android.app.Activity;
import android.os.Bundle;

public class PermissionActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestPermissions(getIntent().getStringArrayExtra("permissions"), 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        finish();
        u58f.pending.onResult(permissions, grantResults);
    }
}
