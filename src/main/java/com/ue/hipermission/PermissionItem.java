/*
 * One permission that u58f asks for, with the name and the icon's drawable id its dialog shows.
 */
package com.ue.hipermission;

public class PermissionItem {

    public final String permission;
    public final String name;
    public final int icon;

    public PermissionItem(String permission, String name, int icon) {
        this.permission = permission;
        this.name = name;
        this.icon = icon;
    }
}
