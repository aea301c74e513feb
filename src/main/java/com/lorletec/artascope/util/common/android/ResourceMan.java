/*
 * Resolves a dotted resource reference such as "x.R.drawable.icon" to a resource id by reflecting
 * on the app's generated R class. getUri chains that lookup into an android.resource URI.
 */
package com.lorletec.artascope.util.common.android;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.blankj.utilcode.util.ReflectUtils;
import com.elvishew.xlog.XLog;

public class ResourceMan {
    public final static String TAG = ResourceMan.class.getSimpleName();

    private static final String ANDROID_RESOURCE = "android.resource://";
    private static final String FORWARD_SLASH = "/";

    public static int getResId(Context context, String resourceString) {
        // An empty or null string gives 0, which callers treat as "not found".
        if (TextUtils.isEmpty(resourceString)) return 0;
        String[] split = resourceString.split("\\.");
        int result = 0;
        // Fewer than three segments gives 0. Only the last two segments are used, so
        // "a.R.drawable.icon" reads field icon of the package name plus ".R$drawable". The leading
        // segments are ignored in favor of the context's package name.
        if (split.length > 2) {
            try {
                String key = split[split.length - 2];
                String name = split[split.length - 1];
                result = ReflectUtils.reflect(context.getPackageName() + ".R$" + key).field(name).get();
            } catch (ReflectUtils.ReflectException e) {
                XLog.tag(TAG).e("Exception occurred when getResId, resourceString = " + resourceString, e);
            }
        }
        return result;
    }

    public static Uri resId2Uri(Context context, int resId) {
        return Uri.parse(ResourceMan.ANDROID_RESOURCE + context.getPackageName() + ResourceMan.FORWARD_SLASH + resId);
    }

    public static Uri getUri(Context context, String resourceString) {
        int resId = ResourceMan.getResId(context, resourceString);
        Uri result = null;
        // Returns null when the reference did not resolve.
        if (resId != 0) result = ResourceMan.resId2Uri(context, resId);
        return result;
    }
}
