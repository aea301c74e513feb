/*
 * Runs a throttled remote licence check and turns the server's reply into user-facing notices.
 * verify posts app and device details to a startup endpoint built from the configured project
 * name, but only once the stored next-check time has passed, and the reply's config.next value
 * replaces that stored time. The reply's licence section then selects at most one notice: a
 * warning beats an upgrade, which beats a block. Each notice is a DialogX popup or dialog whose
 * buttons run action strings from the reply. An action can open an in-app web view or a store
 * page, or exit the app.
 */
package com.lorletec.atlas.licence;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.DeviceUtils;
import com.blankj.utilcode.util.LanguageUtils;
import com.blankj.utilcode.util.ResourceUtils;
import com.blankj.utilcode.util.SPUtils;
import com.bumptech.glide.Glide;
import com.lorletec.artascope.util.common.android.ResourceMan;
import com.lorletec.artascope.util.common.java.MathUtils;
import com.lorletec.atlas.R;
import com.lorletec.atlas.activity.AtlasWebView;
import com.lorletec.atlas.bean.CoreConfig;
import com.lorletec.atlas.util.PluginUtils;
import com.elvishew.xlog.XLog;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.kongzue.dialogx.DialogX;
import com.kongzue.dialogx.dialogs.MessageDialog;
import com.kongzue.dialogx.dialogs.PopNotification;
import com.kongzue.dialogx.style.IOSStyle;
import com.kongzue.dialogx.util.TextInfo;

import java.util.Calendar;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;

import rxhttp.wrapper.param.RxHttp;

/**
 * Process-wide singleton; its preferences, config and endpoint URL are fixed when the single
 * instance is built.
 */
public class LicenceValidator {
    public static final String TAG = "LicenceValidator";
    /**
     * Preference key for the next-check value, an offset in milliseconds from timestampStart;
     * handleResult writes it and isNeedCheck reads it.
     */
    private static final String NEXT_CHECK = "nextCheck";
    /**
     * Matched with String.equals against the reply's code, so only an exact "200" counts as
     * success.
     */
    private static final String HTTP_CODE_OK = "200";
    private static final String HTTPS_SCHEME = "https://";
    private static final String HTTP_SCHEME = "http://";
    /**
     * Full prefix including the details path, so execAction treats only links of this exact form
     * as store links, and execUpgrade appends the package name to it.
     */
    private static final String MARKET_SCHEME = "market://details?id=";
    private static final String ACTION_EXIT = "exit";
    /**
     * Opaque black in ARGB, used when an action's color is missing or cannot be parsed.
     */
    private static final int DEFAULT_TEXT_COLOR = 0xFF000000;
    /**
     * Opaque white in ARGB, the dialog background when the reply gives none or an invalid one.
     */
    private static final int DEFAULT_BACKGROUND_COLOR = 0xFFFFFFFF;

    /**
     * Named preferences store that keeps the next-check value across launches.
     */
    private final SPUtils sharedPreferenceUtils = SPUtils.getInstance("licence");
    /**
     * Loaded from two config paths when the instance is built; it supplies the project name for
     * the URL and the fallback next-check value.
     */
    private final CoreConfig config = PluginUtils.loadConfig("default-configs/core.json",
            "app-configs/core.json",
            CoreConfig.class);
    /**
     * Built once from the project name, so the endpoint cannot change for the life of the
     * instance.
     */
    private final String targetUrl = String.format("https://%s.l.vendor.example/app/android/v1/startup", config.getProjectName());
    /**
     * Reference instant in epoch milliseconds; every next-check value is an offset from it.
     */
    private final long timestampStart;

    private LicenceValidator() {
        Calendar start = Calendar.getInstance();
        // Fixes the reference instant, so changing it shifts every stored schedule.
        start.set(2022, 1, 1, 0, 0 , 0);
        timestampStart = start.getTimeInMillis();
    }

    /**
     * Holder class: the JVM runs its static initialiser once, on first access, so getInstance
     * creates the instance lazily.
     */
    public static final class InstanceHelper {
        static LicenceValidator INSTANCE = new LicenceValidator();
    }

    public static LicenceValidator getInstance() {
        return InstanceHelper.INSTANCE;
    }

    /**
     * Returns at once; the request runs through RxHttp, and any notice appears from the callback.
     * Failed or non-200 replies are only logged and leave the schedule unchanged, so the next call
     * checks again while the stored time stays in the past.
     */
    public void verify(Activity activity) {
        if (!isNeedCheck()) {
            return;
        }

        JsonObject params = getParams();

        RxHttp.postJson(targetUrl)
                .addAll(params)
                .asString()
                .subscribe(body -> {
                    // An empty body or a JSON null makes Gson return null, which is handled just
                    // below.
                    LicenceResult result = new Gson().fromJson(body, LicenceResult.class);
                    if (result == null) {
                        XLog.tag(TAG).w("licence check is success, but result is null");
                        return;
                    }

                    if (HTTP_CODE_OK.equals(result.getCode())) {
                        handleResult(result.getData(), activity);
                    } else {
                        XLog.tag(TAG).w("licence check response is " + result.getCode()
                                                                     + ", message is " + result.getMsg());
                    }
                }, throwable -> {
                    XLog.tag(TAG).e("licence check failed", throwable);
                });
    }

    /**
     * Stores config.next before reading the licence block, so the schedule updates even when no
     * notice is sent. Missing flags read as false and missing strings as empty.
     */
    private void handleResult(JsonObject data, Activity activity) {
        if (data == null) {
            XLog.tag(TAG).w("licence check is success, but data is null");
            return;
        }

        JsonObject obj = data.getAsJsonObject("config");
        if (obj != null && obj.has("next")) {
            long next = obj.get("next").getAsLong();
            // Saved exactly as received; isNeedCheck treats it as milliseconds since
            // timestampStart, so 86400000 means one day after that reference instant.
            sharedPreferenceUtils.put(NEXT_CHECK, next);
        }


        // Without a licence object, the schedule update above is the reply's only effect.
        obj = data.getAsJsonObject("licence");
        if (obj == null) {
            return;
        }

        boolean blocked = obj.has("blocked") && obj.get("blocked").getAsBoolean();
        boolean warning = obj.has("warning") && obj.get("warning").getAsBoolean();
        boolean upgrade = obj.has("upgrade") && obj.get("upgrade").getAsBoolean();
        String title = obj.has("title") ? obj.get("title").getAsString() : "";
        String message = obj.has("message") ? obj.get("message").getAsString() : "";
        int background = parseColor(obj.has("background") ? obj.get("background").getAsString() : "", DEFAULT_BACKGROUND_COLOR);
        String icon = obj.has("icon") ? obj.get("icon").getAsString() : "";
        JsonArray actions = null;

        if (obj.has("actions")) {
            actions = obj.get("actions").getAsJsonArray();
        }

        // Only one notice per reply. The blocked flag still reaches execUpgrade, where it makes
        // the upgrade dialog compulsory.
        if (warning) {
            execWarning(activity, title, message, background, icon, actions);
        } else if (upgrade) {
            execUpgrade(activity, title, message, background, icon, blocked, actions);
        } else if (blocked) {
            execBlocked(activity, title, message, background, icon, actions);
        }
    }

    /**
     * Shows a non-modal popup with a single button taken from the first action; an empty message
     * shows nothing.
     */
    private void execWarning(Activity activity, String title, String message, int background, String icon, JsonArray actions) {
        if (TextUtils.isEmpty(message)) {
            return;
        }

        Drawable defaultIcon = ResourceUtils.getDrawable(R.drawable.icon_default_warning);
        Drawable iconDrawable = parseDrawable(activity.getApplicationContext(), icon, defaultIcon);
        String caption = title;
        String buttonText = activity.getString(R.string.ok);
        String action = "";
        // Stays true only when there are no actions; once an action object exists, dismiss is
        // false unless that object sets it to true.
        boolean dismiss = true;

        if (TextUtils.isEmpty(title)) {
            caption = activity.getString(R.string.warning);
        }

        if (actions != null && actions.size() > 0) {
            JsonObject subObj = actions.get(0).getAsJsonObject();
            if (subObj != null) {
                if (subObj.has("text")) {
                    buttonText = subObj.get("text").getAsString();
                }

                if (subObj.has("action")) {
                    action = subObj.get("action").getAsString();
                }

                // When the action supplies an empty text, the button falls back to the details
                // label rather than being blank.
                if (!TextUtils.isEmpty(action) && TextUtils.isEmpty(buttonText)) {
                    buttonText = activity.getString(R.string.details);
                }

                dismiss = subObj.has("dismiss") && subObj.get("dismiss").getAsBoolean();
            }
        }

        // The lambdas need effectively final copies because the locals above are reassigned.
        String finalCaption = caption;
        String finalButtonText = buttonText;
        String finalAction = action;
        boolean finalDismiss = dismiss;
        // Posted to the activity's UI thread; the icon has already been resolved on the calling
        // thread.
        activity.runOnUiThread(() -> {
            PopNotification.show(finalCaption, message)
                    .noAutoDismiss()
                    .setRadius(28f)
                    .setIcon(iconDrawable)
                    .setBackgroundColor(background)
                    .setButton(finalButtonText, (dialog, v) -> {
                        if (!TextUtils.isEmpty(finalAction)) {
                            execAction(activity, finalAction);
                        }

                        // Returning true keeps the popup open, hence the inverse of dismiss.
                        return !finalDismiss;
                    });
        });
    }

    /**
     * Without actions, it offers a red upgrade button that opens the store page for this app's own
     * package, plus a cancel button only when not blocked. With actions, parseActions builds the
     * buttons, and dismiss defaults to !blocked.
     */
    private void execUpgrade(Activity activity, String title, String message, int background, String icon, boolean blocked, JsonArray actions) {
        if (TextUtils.isEmpty(message)) {
            return;
        }

        Drawable defaultIcon = ResourceUtils.getDrawable(R.drawable.icon_default_upgrade);
        Drawable iconDrawable = parseDrawable(activity.getApplicationContext(), icon, defaultIcon);

        String caption = title;
        if (TextUtils.isEmpty(title)) {
            caption = activity.getString(R.string.upgrade);
        }

        MessageDialog dialog = MessageDialog.build();
        dialog.setTitle(caption);
        dialog.setMessage(message);
        dialog.setStyle(IOSStyle.style());
        dialog.setTheme(DialogX.THEME.AUTO);
        dialog.setTitleIcon(iconDrawable);
        dialog.setBackgroundColor(background);

        if (actions != null && actions.size() > 0) {
            parseActions(activity, actions, dialog, !blocked);
        } else {
            dialog.setOkButton(R.string.upgrade, (baseDialog, v) -> {
                execAction(activity, MARKET_SCHEME + AppUtils.getAppPackageName());

                // When blocked, returning true keeps the dialog on screen after the store opens.
                if (!blocked) {
                    return false;
                }

                return true;
            });
            dialog.setOkTextInfo(new TextInfo().setFontColor(Color.RED));

            if (!blocked) {
                dialog.setCancelButton(R.string.cancel, (baseDialog, v) -> false);
                dialog.setCancelTextInfo(new TextInfo().setBold(true));
            }
        }

        // A blocked dialog also ignores the back press and taps outside it.
        if (blocked) {
            dialog.setCancelable(false);
        }

        dialog.show();
    }

    /**
     * Shows a compulsory dialog. Without actions, its only button exits the app; with actions,
     * each button stays open unless its dismiss field is true.
     */
    private void execBlocked(Activity activity, String title, String message, int background, String icon, JsonArray actions) {
        if (TextUtils.isEmpty(message)) {
            return;
        }

        Drawable defaultIcon = ResourceUtils.getDrawable(R.drawable.icon_default_blocked);
        Drawable iconDrawable = parseDrawable(activity.getApplicationContext(), icon, defaultIcon);

        String caption = title;
        if (TextUtils.isEmpty(title)) {
            caption = activity.getString(R.string.message);
        }

        MessageDialog dialog = MessageDialog.build();
        dialog.setTitle(caption);
        dialog.setMessage(message);
        dialog.setStyle(IOSStyle.style());
        dialog.setTheme(DialogX.THEME.AUTO);
        dialog.setTitleIcon(iconDrawable);
        dialog.setBackgroundColor(background);
        dialog.setCancelable(false);

        if (actions != null && actions.size() > 0) {
            parseActions(activity, actions, dialog, false);
        } else {
            dialog.setOkButton(R.string.exit, (d, v) -> {
                AppUtils.exitApp();

                return true;
            });
            dialog.setOkTextInfo(new TextInfo().setFontColor(Color.RED));
        }

        dialog.show();
    }

    /**
     * Dispatches by prefix: web links open the in-app web view with the URL in the url extra,
     * store links open through ACTION_VIEW, and exit in any letter case quits the app. Anything
     * else is logged and ignored; for example, "tel:123" reaches the warning below.
     */
    private void execAction(Activity activity, String action) {
        if (action.startsWith(HTTP_SCHEME) || action.startsWith(HTTPS_SCHEME)) {
            Intent intent = new Intent(activity, AtlasWebView.class);
            intent.putExtra("url", action);
            activity.startActivity(intent);
            return;
        } else if (action.startsWith(MARKET_SCHEME)) {
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setData(Uri.parse(action));
            activity.startActivity(intent);
            return;
        } else if (action.equalsIgnoreCase(ACTION_EXIT)) {
            AppUtils.exitApp();
            return;
        }

        XLog.tag(TAG).w("action is invalid, action is " + action);
    }

    /**
     * Maps up to three action objects onto buttons by position: index 0 to cancel, 1 to other and
     * 2 to ok, and any further entries are ignored. A missing text, color or action becomes empty,
     * the colour then falls back to black, and a missing dismiss falls back to defaultDismiss.
     */
    private void parseActions(Activity activity, JsonArray actions, MessageDialog dialog, boolean defaultDismiss) {
        JsonObject subObj = actions.get(0).getAsJsonObject();
        if (subObj != null) {
            String text = subObj.has("text") ? subObj.get("text").getAsString() : "";
            String color = subObj.has("color") ? subObj.get("color").getAsString() : "";
            String action = subObj.has("action") ? subObj.get("action").getAsString() : "";
            // The listener below keeps the dialog open when it returns true, hence it returns
            // !dismiss.
            final boolean dismiss = subObj.has("dismiss") ? subObj.get("dismiss").getAsBoolean() : defaultDismiss;

            dialog.setCancelTextInfo(new TextInfo().setFontColor(parseColor(color, DEFAULT_TEXT_COLOR)));
            dialog.setCancelButton(text, (d, v) -> {
                if (!TextUtils.isEmpty(action)) {
                    execAction(activity, action);
                }

                return !dismiss;
            });
        }

        // A single action yields only the button in the cancel position.
        if (actions.size() < 2) {
            return;
        }

        subObj = actions.get(1).getAsJsonObject();
        if (subObj != null) {
            String text = subObj.has("text") ? subObj.get("text").getAsString() : "";
            String color = subObj.has("color") ? subObj.get("color").getAsString() : "";
            String action = subObj.has("action") ? subObj.get("action").getAsString() : "";
            final boolean dismiss = subObj.has("dismiss") ? subObj.get("dismiss").getAsBoolean() : defaultDismiss;

            dialog.setOtherTextInfo(new TextInfo().setFontColor(parseColor(color, DEFAULT_TEXT_COLOR)));
            dialog.setOtherButton(text, (d, v) -> {
                if (!TextUtils.isEmpty(action)) {
                    execAction(activity, action);
                }

                return !dismiss;
            });
        }

        if (actions.size() < 3) {
            return;
        }

        subObj = actions.get(2).getAsJsonObject();
        if (subObj != null) {
            String text = subObj.has("text") ? subObj.get("text").getAsString() : "";
            String color = subObj.has("color") ? subObj.get("color").getAsString() : "";
            String action = subObj.has("action") ? subObj.get("action").getAsString() : "";
            final boolean dismiss = subObj.has("dismiss") ? subObj.get("dismiss").getAsBoolean() : defaultDismiss;

            dialog.setOkTextInfo(new TextInfo().setFontColor(parseColor(color, DEFAULT_TEXT_COLOR)));
            dialog.setOkButton(text, (d, v) -> {
                if (!TextUtils.isEmpty(action)) {
                    execAction(activity, action);
                }

                return !dismiss;
            });
        }
    }

    /**
     * Keeps the default unless the icon string resolves. An http or https value is fetched
     * remotely; any other value is looked up through ResourceMan and used only when the id is
     * non-zero.
     */
    private Drawable parseDrawable(Context context, String icon, Drawable defaultIcon) {
        if (!TextUtils.isEmpty(icon)) {
            if (icon.startsWith(HTTP_SCHEME) || icon.startsWith(HTTPS_SCHEME)) {
                Drawable drawable = getRemoteDrawable(context, icon);
                defaultIcon = drawable != null ? drawable : defaultIcon;
            } else {
                int resId = ResourceMan.getResId(context, icon);
                if (resId != 0) {
                    defaultIcon = ResourceUtils.getDrawable(resId);
                }
            }
        }

        return defaultIcon;
    }

    /**
     * Color.parseColor accepts forms such as "#RRGGBB" and "#AARRGGBB" and throws on anything
     * else, which lands in the catch. For example, "#FF0000" gives red, while "abc" or an empty
     * string gives defaultColor.
     */
    private int parseColor(String color, int defaultColor) {
        try {
            if (!TextUtils.isEmpty(color)) {
                return Color.parseColor(color);
            }
        } catch (Exception e) {
            // nothing to do
        }

        return defaultColor;
    }

    /**
     * Blocks the calling thread until Glide delivers a 200 by 200 centre-cropped drawable; a
     * failed load or an interruption yields null, so parseDrawable keeps its default.
     */
    private Drawable getRemoteDrawable(Context context, String url) {
        try {
            return Glide.with(context)
                    .asDrawable()
                    .load(url)
                    .centerCrop()
                    .submit(200, 200)
                    .get();
        } catch (ExecutionException | InterruptedException e) {
            // nothing to do
        }

        return null;
    }

    // The stored check time is measured relative to timestampStart
    private boolean isNeedCheck() {
        // Until a reply has been stored, the config timestamp serves as the offset. Example:
        // stored 5000 with 8000 ms elapsed since timestampStart gives 5000 - 8000 = -3000, so a
        // check is due; with 4000 ms elapsed it gives 1000, and verify returns early.
        long nextCheck = sharedPreferenceUtils.getLong(NEXT_CHECK, config.getTimestamp());
        nextCheck -= (System.currentTimeMillis() - timestampStart);
        return (nextCheck < 0);
    }

    /**
     * Builds the request body from an app object, a device object and a t array of three numbers,
     * each drawn by MathUtils.getRandomInRange from the count of leaf fields.
     */
    private JsonObject getParams() {
        JsonObject params = new JsonObject();
        JsonObject app = new JsonObject();
        app.addProperty("id", AppUtils.getAppPackageName());
        app.addProperty("version", AppUtils.getAppVersionCode());
        app.addProperty("versionName", AppUtils.getAppVersionName());
        params.add("app", app);

        JsonObject device = new JsonObject();
        device.addProperty("manufacturer", Build.MANUFACTURER);
        device.addProperty("language", LanguageUtils.getSystemLanguage().getLanguage());
        device.addProperty("brand", Build.BOARD);
        device.addProperty("model", Build.MODEL);
        device.addProperty("isEmulator", DeviceUtils.isEmulator());
        device.addProperty("os", "android");
        device.addProperty("osVersion", DeviceUtils.getSDKVersionCode());
        device.addProperty("osVersionName", DeviceUtils.getSDKVersionName());
        params.add("device", device);

        // Flattened leaves of app and device, 3 plus 8 distinct keys, so map.size() is 11 here;
        // only the size is read.
        Map<String, Object> map = new TreeMap<>();
        collectJsonFields(params, map);

        JsonArray tags = new JsonArray();
        tags.add(MathUtils.getRandomInRange(map.size()));
        tags.add(MathUtils.getRandomInRange(map.size()));
        tags.add(MathUtils.getRandomInRange(map.size()));
        params.add("t", tags);
        return params;
    }

    /**
     * Recursively copies every non-object value into map under its own key, dropping the parent
     * path, so a key repeated at different depths keeps the value visited last. Arrays and
     * primitives are stored whole.
     */
    private void collectJsonFields(JsonObject obj, Map<String, Object> map) {
        for (String key : obj.keySet()) {
            JsonElement value = obj.get(key);
            if (value instanceof JsonObject) {
                collectJsonFields((JsonObject)value, map);
                continue;
            }

            map.put(key, value);
        }
    }
}
