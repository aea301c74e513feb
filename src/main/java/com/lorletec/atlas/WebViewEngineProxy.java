/*
 * Extends Cordova's system WebView engine so that every page gets the Cordova runtime and bundled
 * bridge scripts injected from app assets. init loads a core config through PluginUtils, applies
 * its background colour and installs a WebViewClient. On page start, injection runs once for each
 * WebView and page, guarded by the webViewInit flag that onPageFinished resets. Scripts are
 * injected in this order: cordova.js, cordova_atlas.js, the generated plugin list, the bridge
 * scripts, then the compat and business scripts when the config allows them. Every script is run
 * through executeJsString as a javascript: URL.
 */
package com.lorletec.atlas;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.webkit.WebView;

import com.blankj.utilcode.util.ColorUtils;
import com.blankj.utilcode.util.ResourceUtils;
import com.lorletec.atlas.bean.CoreConfig;
import com.lorletec.atlas.util.PluginUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaResourceApi;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.NativeToJsMessageQueue;
import org.apache.cordova.PluginManager;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebViewEngineProxy extends SystemWebViewEngine {
    /**
     * The first %s receives the merged plugin array and the second the merged metadata object,
     * together defining the cordova/plugin_list module.
     */
    private static final String CORDOVA_PLUGINS_LOADER_FORMAT = "cordova.define('cordova/plugin_list', function(require, exports, module) {\n" +
            "  module.exports = %s;\n" +
            "  module.exports.metadata = %s;\n" +
            "});";
    private static final String WWW = "www";
    private CoreConfig config;
    /**
     * Matches one literal backslash: the Java string holds two backslashes, which the regex reads
     * as an escaped backslash.
     */
    private final Pattern pattern = Pattern.compile("\\\\");
    /**
     * This is the per-WebView injection flag. True means the scripts were already injected for the
     * page that is loading, and false or a missing entry means they are still due.
     */
    private final Map<WebView, Boolean> webViewInit = new HashMap<>();

    public WebViewEngineProxy(Context context, CordovaPreferences preferences) {
        super(context, preferences);
    }

    public WebViewEngineProxy(SystemWebView webView) {
        super(webView);
    }

    public WebViewEngineProxy(SystemWebView webView, CordovaPreferences preferences) {
        super(webView, preferences);
    }

    @Override
    public void init(CordovaWebView parentWebView, CordovaInterface cordova, CordovaWebViewEngine.Client client, CordovaResourceApi resourceApi, PluginManager pluginManager, NativeToJsMessageQueue nativeToJsMessageQueue) {
        super.init(parentWebView, cordova, client, resourceApi, pluginManager, nativeToJsMessageQueue);

        // The config has to be loaded before the client is installed, because cordovaJsInit reads
        // isCompatV2 and isAllowBusiness from it.
        config = PluginUtils.loadConfig("default-configs/core.json", "app-configs/core.json", CoreConfig.class);
        int bgColor;
        try {
            // A colour string that string2Int cannot parse throws IllegalArgumentException, and
            // the background then falls back to transparent.
            bgColor = ColorUtils.string2Int(config.getBackgroundColor());
        } catch (IllegalArgumentException e) {
            bgColor = Color.TRANSPARENT;
        }
        webView.setBackgroundColor(bgColor);
        // Subclassing SystemWebViewClient keeps Cordova's own page handling, which runs through
        // the super calls before the additions here.
        webView.setWebViewClient(new SystemWebViewClient(this) {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Boolean isInit = webViewInit.get(view);
                // A null flag covers a view seen for the first time, and false covers each later
                // page, so injection runs once at the start of every page load.
                if (isInit == null || !isInit) {
                    cordovaJsInit(view);
                    webViewInit.put(view, true);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Fired through Cordova's document event dispatcher on every finished page, so
                // page scripts can listen for plusReady.
                executeJsString(view, "cordova.fireDocumentEvent('plusReady')");
                // the next page the view loads is a new script context: it gets the scripts again
                webViewInit.put(view, false);
            }

        });
    }

    /**
     * Cordova于JS注入
     */
    private void cordovaJsInit(WebView view) {
        // Order matters because cordova.js defines the cordova object. The plugin-list statement
        // is a cordova.define call assigned to a variable, so it only works once cordova.js has
        // run.
        Context context = view.getContext();
        // 注入cordova.js
        executeJsString(view, ResourceUtils.readAssets2String(WWW + File.separator + "cordova.js"));
        // 注入cordova_atlas.js
        executeJsString(view, ResourceUtils.readAssets2String(WWW + File.separator + "cordova_atlas.js"));
        // 收集插件数据
        String cordova_plugins_content = collectPluginsConfig(context);
        // 插入plugin_list 环境
        executeJsString(view, "var cordova_plugins_content = " + cordova_plugins_content);
        // 注入bridges
        executeFiles(context, view, WWW + File.separator + "bridge");
        // Compat scripts come after the base bridge scripts. When isCompatV2 is false, neither
        // compat folder is read.
        if (config.isCompatV2()) {
            // 注入兼容模块
            executeFiles(context, view, WWW + File.separator + "bridge" + File.separator + "compat");
            // 注入兼容补丁
            executeFiles(context, view, WWW + File.separator + "compat");
        }
        // Business scripts come from the biz asset folder, which is outside www, and run last.
        if (config.isAllowBusiness()) {
            // 注入业务层
            executeFiles(context, view, "biz");
        }
    }

    /**
     * 收集插件配置
     *
     * @return plugin config content
     */
    private String collectPluginsConfig(Context context) {
        // This stays an empty string when listing the folder or parsing any config fails, because
        // the exception is swallowed.
        String cordovaPluginsContent = "";
        try {
            JSONArray jsonPluginList = new JSONArray();
            JSONObject jsonMetaData = new JSONObject();
            String pluginConfigsDir = WWW + File.separator + "plugins" + File.separator + "cordova-plugins-configs";
            String[] pluginConfigFiles = context.getAssets().list(pluginConfigsDir);
            // A config file contributes only if it has a basic key. Its metadata is merged only
            // inside that branch, so a file with metadata but no basic array adds nothing.
            for (String configName : pluginConfigFiles) {
                String configContent = ResourceUtils.readAssets2String(pluginConfigsDir + File.separator + configName);
                final JSONObject configJson = new JSONObject(configContent);
                if (configJson.has("basic")) {
                    JSONArray jsonArray = configJson.getJSONArray("basic");
                    if (jsonArray.length() != 0) {
                        // Entries are appended in file-listing order with no de-duplication. For
                        // example, two files with basic arrays of 2 and 3 entries produce a plugin
                        // list of 5.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject json = jsonArray.getJSONObject(i);
                            if (json != null) {
                                jsonPluginList.put(json);
                            }
                        }
                    }
                    if (configJson.has("metadata")) {
                        JSONObject jsonObjMetaData = configJson.getJSONObject("metadata");
                        Iterator<String> keys = jsonObjMetaData.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            // put replaces existing keys, so a metadata key repeated in a later
                            // file overwrites the earlier value.
                            jsonMetaData.put(key, jsonObjMetaData.get(key));
                        }
                    }
                }
            }
            // Example: one plugin {"id":"a"} with metadata {"a":"x"} gives module.exports =
            // [{"id":"a"}]; and module.exports.metadata = {"a":"x"}; inside the define call.
            cordovaPluginsContent = String.format(
                    CORDOVA_PLUGINS_LOADER_FORMAT,
                    jsonPluginList.toString(),
                    jsonMetaData.toString());
        } catch (IOException | JSONException e) {
            // 这里直接忽略这个异常
        }
        // 去掉所有反斜杠
        final Matcher matcher = pattern.matcher(cordovaPluginsContent);
        // Every backslash is stripped, including the ones org.json adds before slashes, so "a\/b"
        // becomes "a/b".
        if (matcher.find()) {
            cordovaPluginsContent = matcher.replaceAll("");
        }
        return cordovaPluginsContent;
    }


    /**
     * 注入www 资源中的js(具体路径需要具体分析)
     *
     * @param context Context
     * @param webView 注入目标
     * @param dirPath 资源路径
     */
    private void executeFiles(Context context, WebView webView, String dirPath) {
        try {
            // Each listed entry is read and run in listing order. An IOException stops the
            // remaining files in this folder but not the later folders.
            String[] fileNames = context.getAssets().list(dirPath);
            for (String fileName : fileNames) {
                executeJsString(webView, ResourceUtils.readAssets2String(dirPath + File.separator + fileName));
            }
        } catch (IOException e) {
            // 这里直接忽略这个异常
        }
    }

    /**
     * 执行JS
     *
     * @param webView    要注入的webview对象
     * @param jsContents 代执行的JS内容
     */
    private void executeJsString(WebView webView, String jsContents) {
        if (!TextUtils.isEmpty(jsContents)) {
            // Loading a javascript: URL runs the text in the page currently shown instead of
            // navigating away, and the appended semicolon ends the last statement.
            webView.loadUrl("javascript:" + jsContents + ";");
        }
    }

}
