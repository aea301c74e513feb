/*
 * Requests Android runtime permissions through PermissionUtils and reports the outcome to a
 * listener. requestPermissions splits the list into granted and missing permissions and asks only
 * for the missing ones, registering this object as the FullCallback. onGranted then combines the
 * earlier granted set with the newly granted ones. On denial, a dialog naming the missing
 * permissions is shown only when a translator is set, and it needs the context from init to be an
 * Activity.
 */
package com.lorletec.atlas.util;

import android.app.Activity;
import android.content.Context;

import com.blankj.utilcode.util.PermissionUtils;
import com.kongzue.dialogx.dialogs.MessageDialog;
import com.lorletec.atlas.R;
import com.lorletec.atlas.intf.PermissionRequester;

import java.util.ArrayList;
import java.util.List;

public class SimplePermissionRequester implements PermissionRequester, PermissionUtils.FullCallback {
    public static final String TAG = SimplePermissionRequester.class.getSimpleName();

    private Context context;
    private PermissionTranslator translator;
    private PermissionRequesterListener listener;
    /**
     * Cleared and refilled at the start of each request, then read by the later onGranted callback
     * so the listener receives the full granted set.
     */
    private final List<String> alreadyGrantedPermissions = new ArrayList<>();

    @Override
    public void init(Context context) {
        this.context = context;
    }

    @Override
    public void requestPermissions(String... permissions) {
        // List.of throws NullPointerException if any permission is null.
        requestPermissions(List.of(permissions));
    }

    @Override
    public void requestPermissions(List<String> permissions) {
        alreadyGrantedPermissions.clear();
        List<String> deniedPermissions = new ArrayList<>();
        for(String permission : permissions) {
            if (!PermissionUtils.isGranted(permission)) {
                deniedPermissions.add(permission);
            } else {
                alreadyGrantedPermissions.add(permission);
            }
        }
        // When nothing is missing, including an empty request, the listener is told at once and no
        // system prompt is shown.
        if (deniedPermissions.size() == 0) {
            if(listener != null) {
                listener.onGranted(alreadyGrantedPermissions);
            }
            return;
        }
        PermissionUtils
                .permission(deniedPermissions.toArray(new String[0]))
                .callback(this)
                .request();
    }

    @Override
    public void setPermissionTranslator(PermissionTranslator translator) {
        this.translator = translator;
    }

    @Override
    public void setPermissionRequesterListener(PermissionRequesterListener listener) {
        this.listener = listener;
    }

    @Override
    public void onGranted(List<String> permissionsGranted) {
        if(listener != null) {
            List<String> result = new ArrayList<>();
            result.addAll(alreadyGrantedPermissions);
            result.addAll(permissionsGranted);
            listener.onGranted(result);
        }
    }

    /**
     * The dialog casts context to Activity, so when a translator is set, init must have been given
     * an Activity.
     */
    @Override
    public void onDenied(List<String> permissionsDeniedForever, List<String> permissionsDenied) {
        // tell the user which permissions are missing, by their translated names
        if (translator != null) {
            // on the activity that asked: the request's own activity is finishing by now
            MessageDialog.build()
                    .setTitle(context.getString(R.string.permission_require))
                    .setMessage(context.getString(R.string.permission_require_text, translator.translate(context, permissionsDenied)))
                    .setOkButton(context.getString(R.string.go_to_setting), (dialog, v) -> {
                        // Opens this app's system settings page, where the user can grant the
                        // denied permissions by hand.
                        PermissionUtils.launchAppDetailsSettings();
                        return false;
                    })
                    .show((Activity) context);
        }
        // The listener is told whether or not a dialog was shown, with both the permanently denied
        // and the denied lists.
        if(listener != null) {
            listener.onDenied(permissionsDeniedForever, permissionsDenied);
        }
    }
}
