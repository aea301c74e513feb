/*
 * Lets web code navigate: openUrl hands a URL to the current web view, restart reloads the page
 * the web view is showing, and openWeb launches a separate AtlasWebView activity. Each returns a
 * PluginUtils.result string right away; only an empty URL produces an error code.
 */
package com.lorletec.atlas.plugin.runtime;

import android.content.Intent;

import com.blankj.utilcode.util.ConvertUtils;
import com.lorletec.atlas.activity.AtlasWebView;
import com.lorletec.atlas.plugin.AtlasPlugin;
import com.lorletec.atlas.util.PluginUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class Runtime extends AtlasPlugin
{
    public String openUrl(JSONArray params, String stubKey)
    {
        String url = params.optString(0, "");
        int code = PluginUtils.CODE_SUCCESS;
        String msg = "success";

        try
        {
            // An empty or absent URL is the only failure reported; showWebPage is called for
            // anything else.
            if (PluginUtils.isEmpty(url))
            {
                throw new IllegalArgumentException(getString(R.string.missing_url));
            }

            webView.showWebPage(url, true, false, null);

        }
        catch (IllegalArgumentException e)
        {
            code = PluginUtils.CODE_ILLEGAL_ARGUMENT;
            msg = e.getMessage();
        }

        return PluginUtils.result(code, msg);
    }

    public String restart(JSONArray params)
    {

        int code = PluginUtils.CODE_SUCCESS;
        String msg = "success";

        // Reloads by loading the current URL again, so state held only in the page is lost.
        webView.loadUrl(webView.getUrl());

        return PluginUtils.result(code, msg);
    }


    public String openWeb(JSONArray params)
    {
        String url = params.optString(0, "");
        JSONObject options = params.optJSONObject(1);
        int code = PluginUtils.CODE_SUCCESS;
        String msg = "success";

        try
        {
            if (PluginUtils.isEmpty(url))
            {
                throw new IllegalArgumentException(getString(R.string.missing_url));
            }

            Intent intent = new Intent(cordova.getContext(), AtlasWebView.class);
            intent.putExtra("url", url);
            // Options travel to the new activity as bytes under the "options" extra, alongside the
            // raw URL under "url".
            intent.putExtra("options", ConvertUtils.jsonObject2Bytes(options));
            cordova.getActivity().startActivity(intent);
        }
        catch (IllegalArgumentException e)
        {
            code = PluginUtils.CODE_ILLEGAL_ARGUMENT;
            msg = e.getMessage();
        }

        return PluginUtils.result(code, msg);
    }

}
