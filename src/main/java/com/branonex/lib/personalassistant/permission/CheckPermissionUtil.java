/*
 * Asks for two runtime permissions through the PermissionUtil library and passes the outcome to
 * the caller's callback. Each request has its own request code and two user-facing messages.
 */
package com.branonex.lib.personalassistant.permission;

import android.Manifest;
import android.app.Activity;

import com.baurine.permissionutil.PermissionUtil;

public class CheckPermissionUtil {

    /**
     * The two codes differ so the results of the two requests can be told apart; a new permission
     * needs a code of its own.
     */
    private static final int CONTACTS_REQ_CODE = 200;
    private static final int WRITE_SD_REQ_CODE = 201;

    public static void checkContacts(Activity activity, PermissionUtil.ReqPermissionCallback callback) {
        PermissionUtil.checkPermission(activity
                , Manifest.permission.GET_ACCOUNTS
                , CONTACTS_REQ_CODE
                , "We need Get Account permission to fetch your Google Calender data"
                , "We can't get your Birthday List from Google without Get Account permission"
                , callback);
    }

    /**
     * Uses the same call shape as checkContacts; only the permission, the code and the messages
     * change.
     */
    public static void checkWriteSd(Activity activity, PermissionUtil.ReqPermissionCallback callback) {
        PermissionUtil.checkPermission(activity
                , Manifest.permission.WRITE_EXTERNAL_STORAGE
                , WRITE_SD_REQ_CODE
                , "We need write external storage permission to read and save images for Birthday"
                , "We can't read/write images without storage permission"
                , callback);
    }
}
