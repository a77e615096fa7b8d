/*
 * Stand-in for PermissionUtil of the library com.baurine.permissionutil, which is published only
 * on JitPack and so is not available to this build. It is written from this project's callers and
 * holds only the members they use: checkPermission, the ReqPermissionCallback it answers, and
 * onRequestPermissionsResult, which the host activity (BaseActivity) calls with every permission
 * result so that the waiting callback gets the user's answer.
 */
package com.baurine.permissionutil;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;
import android.widget.Toast;

public class PermissionUtil {

    public interface ReqPermissionCallback {
        void onResult(boolean allow);
    }

    /**
     * Callbacks and rejection messages of the requests still waiting for an answer, by request
     * code.
     */
    private static final SparseArray<ReqPermissionCallback> mCallbacks = new SparseArray<>();
    private static final SparseArray<String> mRejectedMsgs = new SparseArray<>();

    private PermissionUtil() {
    }

    /**
     * Answers true at once when the permission is held. Otherwise asks the user for it, first
     * explaining reqReason when the system says an explanation is due, and answers once the result
     * comes back through onRequestPermissionsResult.
     */
    public static void checkPermission(final Activity activity, final String permission, final int reqCode,
                                       String reqReason, String rejectedMsg, ReqPermissionCallback callback) {
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            callback.onResult(true);
            return;
        }
        mCallbacks.put(reqCode, callback);
        mRejectedMsgs.put(reqCode, rejectedMsg);
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            new AlertDialog.Builder(activity)
                    .setMessage(reqReason)
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(activity, new String[]{permission}, reqCode);
                        }
                    })
                    .show();
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, reqCode);
        }
    }

    /**
     * Hands a permission result to the callback waiting on its request code; other codes are
     * ignored. A refusal also shows the rejection message.
     */
    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions,
                                                  int[] grantResults) {
        ReqPermissionCallback callback = mCallbacks.get(requestCode);
        if (callback == null) {
            return;
        }
        String rejectedMsg = mRejectedMsgs.get(requestCode);
        mCallbacks.remove(requestCode);
        mRejectedMsgs.remove(requestCode);

        boolean allow = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                allow = false;
            }
        }
        if (!allow) {
            Toast.makeText(activity, rejectedMsg, Toast.LENGTH_SHORT).show();
        }
        callback.onResult(allow);
    }
}
