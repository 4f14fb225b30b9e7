// Stand-in for the maker's permission library (not served by any registry): subscribing asks
// Android for the permissions.
package com.yolanda.kitchen.util.permission;

import android.app.Activity;

import androidx.core.app.ActivityCompat;

public class PermissionTools {
    private static final int REQUEST_CODE = 1;
    private final Activity activity;
    private final String[] permissions;

    private PermissionTools(Activity activity, String[] permissions) {
        this.activity = activity;
        this.permissions = permissions;
    }

    public static PermissionTools requestPermissions(Activity activity, String... permissions) {
        return new PermissionTools(activity, permissions);
    }

    public void subscribe() {
        ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE);
    }
}
