/*
 * Contract for asking the user for runtime permissions, passed as varargs or a list, with a
 * pluggable translator that turns permission names into display text, and a listener told either
 * of a full grant or of the granted and denied split.
 */
package com.lorletec.atlas.intf;

import android.content.Context;

import java.util.List;

public interface PermissionRequester {
    void init(Context context);

    void requestPermissions(String... permissions);

    void requestPermissions(List<String> permissions);

    void setPermissionTranslator(PermissionTranslator translator);

    void setPermissionRequesterListener(PermissionRequesterListener listener);

    interface PermissionTranslator {
        String translate(Context context, String... permissions);

        String translate(Context context, List<String> permissions);
    }

    interface PermissionRequesterListener {
        void onGranted(List<String> names);

        void onDenied(List<String> granted, List<String> denied);
    }
}
