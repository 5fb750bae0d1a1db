/*
 * What a u58f request reports back to its caller. A position is the permission's index in the
 * request's item list.
 */
package com.ue.hipermission;

public interface PermissionCallback {

    /** The request is over: the system answered, or nothing was missing. */
    void ֏();

    /** The dialog was closed without asking the system. */
    void ؠ();

    /** The system refused this permission. */
    void ؠ(String permission, int position);

    /** The system granted this permission. */
    void ֏(String permission, int position);
}
