/*
 * Reports light or dark mode either as set system-wide or as applied to this context's
 * configuration. The two can differ.
 */
package com.lorletec.artascope.util.common.android;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;

public enum UiMode {
    LIGHT,
    NIGHT;

    public static UiMode getSystemMode(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        // A night-mode setting of auto or custom, or any value other than yes, counts as LIGHT.
        return uiModeManager.getNightMode() == UiModeManager.MODE_NIGHT_YES ? NIGHT : LIGHT;
    }

    public static UiMode getAppMode(Context context) {
        // Masking keeps only the night bits. An undefined value counts as LIGHT.
        int currentNightModeFlag = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return currentNightModeFlag == Configuration.UI_MODE_NIGHT_YES ? NIGHT : LIGHT;
    }

    public static boolean isSystemLight(Context context) {
        return getSystemMode(context) == LIGHT;
    }

    public static boolean isAppLight(Context context) {
        return getAppMode(context) == LIGHT;
    }
}
