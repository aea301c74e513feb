/*
 * Shows a web page in a full-screen activity under a configurable header bar with a back icon and
 * a single title text. onCreate reads a JSON options blob and the URL from the launching intent,
 * then styles the header and back icon once. It then attaches a WebViewClient whose page callbacks
 * restyle the same title text twice per load: with the "loading" options when a page starts and
 * with the "title" options when it finishes. Header and text colours come from parseColor, which
 * picks a light or dark default from the status bar mode when no colour is given.
 */
package com.lorletec.atlas.activity;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.ColorUtils;
import com.blankj.utilcode.util.ConvertUtils;
import com.blankj.utilcode.util.ResourceUtils;
import com.lorletec.atlas.R;
import com.lorletec.atlas.util.PluginUtils;

import org.json.JSONObject;

public class AtlasWebView extends AppCompatActivity {

    /**
     * Intent extra keys: EXTRA_OPTIONS carries the JSON as bytes and EXTRA_URL carries the page
     * address as a string.
     */
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_OPTIONS = "options";

    /**
     * Top-level keys inside the options JSON, each naming a nested object.
     */
    public static final String EXTRA_HEADER = "header";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_LOADING = "loading";
    public static final String EXTRA_BACK_ICON = "backIcon";

    /**
     * Keys read inside the nested objects; not every object reads every key, for example width and
     * height are read only for the back icon.
     */
    public static final String EXTRA_SHOW = "show";
    public static final String EXTRA_TEXT = "text";
    public static final String EXTRA_COLOR = "color";
    public static final String EXTRA_SIZE = "size";
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_WIDTH = "width";
    public static final String EXTRA_HEIGHT = "height";

    private WebView webView;
    private TextView titleView;

    /**
     * Kept as fields because the WebViewClient callbacks read them on every page load, long after
     * onCreate; either may be null when the options omit it.
     */
    private JSONObject loadingOptions;
    private JSONObject titleOptions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.atlas_web_view);

        // splicing styles with specified arguments
        byte[] bytes = getIntent().getByteArrayExtra(EXTRA_OPTIONS);
        // A missing extra or unparseable bytes gives null here; replacing it with an empty object
        // makes every opt lookup below return null, so all widgets fall back to their defaults.
        JSONObject raw = ConvertUtils.bytes2JSONObject(bytes);
        if (null == raw) {
            raw = new JSONObject();
        }

        // fetch json sub-items
        JSONObject header = raw.optJSONObject(EXTRA_HEADER);
        loadingOptions = raw.optJSONObject(EXTRA_LOADING);
        titleOptions = raw.optJSONObject(EXTRA_TITLE);
        JSONObject backIcon = raw.optJSONObject(EXTRA_BACK_ICON);

        // configure widgets
        titleView = findViewById(R.id.tv_title);
        initHeader(header);
        initBackIcon(backIcon);
        // The client is attached before loadUrl so that the first load already triggers the
        // loading and title styling.
        initWebView();

        String url = getIntent().getStringExtra(EXTRA_URL);
        // An empty or missing URL leaves the page blank, but the header is still styled and shown.
        if (!TextUtils.isEmpty(url) ){
            webView.loadUrl(url);
        }
    }

    private void initHeader(JSONObject options) {
        // show or not
        boolean show = true;
        // isNull is true when the key is absent or JSON null, so the header is shown unless show
        // is given explicitly; optBoolean also accepts the strings "true" and "false".
        if (null != options && !options.isNull(EXTRA_SHOW)) {
            show = options.optBoolean(EXTRA_SHOW);
        }

        LinearLayout layout = findViewById(R.id.ll_title);
        layout.setVisibility(show ? View.VISIBLE : View.GONE);

        // color
        int color = parseColor(options, Color.WHITE, Color.BLACK);
        layout.setBackgroundColor(color);
    }

    private void initBackIcon(JSONObject options) {
        // name
        String name = "icon_default_back";
        // The default name is kept when options are null or the configured name is empty.
        if (null != options && !PluginUtils.isEmpty(options.optString(EXTRA_NAME, ""))) {
            name = options.optString(EXTRA_NAME);
        }
        int id = ResourceUtils.getDrawableIdByName(name);
        ImageView icon = findViewById(R.id.iv_back);
        // A lookup that finds no drawable yields 0, and the icon then keeps whatever image the
        // layout set.
        if (0 != id) {
            icon.setImageResource(id);
        }

        // width and height
        int w = 0;
        int h = 0;
        // Sizes are raw layout parameters in pixels; 0 or a missing key keeps the layout's own
        // size, while -1 or -2 pass through as MATCH_PARENT or WRAP_CONTENT.
        if (null != options && 0 != options.optInt(EXTRA_WIDTH, 0)) {
            w = options.optInt(EXTRA_WIDTH);
        }
        if (null != options && 0 != options.optInt(EXTRA_HEIGHT, 0)) {
            h = options.optInt(EXTRA_HEIGHT);
        }
        ViewGroup.LayoutParams lp = icon.getLayoutParams();
        if (0 != w) {
            lp.width = w;
        }
        if (0 != h) {
            lp.height = h;
        }
        icon.setLayoutParams(lp);

        // interaction
        icon.setOnClickListener(v -> AtlasWebView.this.finish());
    }

    private void initWebView() {
        webView = findViewById(R.id.web_view_content);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Every link followed inside the page is loaded into this same WebView, and
                // returning true tells the WebView the request has been handled here.
                view.loadUrl(request.getUrl().toString());
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // show or not
                boolean show = true;
                if (null != loadingOptions && !loadingOptions.isNull(EXTRA_SHOW)) {
                    show = loadingOptions.optBoolean(EXTRA_SHOW);
                }
                // The same title view shows the loading text until onPageFinished replaces it.
                titleView.setVisibility(show ? View.VISIBLE : View.GONE);

                if (show) {
                    // text
                    String text = getString(R.string.loading);
                    if (null != loadingOptions && !PluginUtils.isEmpty(loadingOptions.optString(EXTRA_TEXT, ""))) {
                        text = loadingOptions.optString(EXTRA_TEXT);
                    }
                    titleView.setText(text);

                    // color
                    int color = parseColor(loadingOptions, Color.BLACK, Color.WHITE);
                    titleView.setTextColor(color);

                    // size
                    if (null != loadingOptions && 0 != loadingOptions.optInt(EXTRA_SIZE, 0)) {
                        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, loadingOptions.optInt(EXTRA_SIZE));
                    }
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // show or not
                boolean show = true;
                if (null != titleOptions && !titleOptions.isNull(EXTRA_SHOW)) {
                    show = titleOptions.optBoolean(EXTRA_SHOW);
                }
                titleView.setVisibility(show ? View.VISIBLE : View.GONE);

                if (show) {
                    // text
                    String text = view.getTitle();
                    if (null != titleOptions && !PluginUtils.isEmpty(titleOptions.optString(EXTRA_TEXT, ""))) {
                        text = titleOptions.optString(EXTRA_TEXT);
                    }
                    titleView.setText(text);

                    // color
                    int color = parseColor(titleOptions, Color.BLACK, Color.WHITE);
                    titleView.setTextColor(color);

                    // size
                    if (null != titleOptions && 0 != titleOptions.optInt(EXTRA_SIZE, 0)) {
                        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleOptions.optInt(EXTRA_SIZE));
                    }
                }
            }
        });
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
    }

    /**
     * Resolves a colour from options.color. When it is absent or empty, the default for the
     * current status bar mode is formatted as an ARGB string, so both paths go through the same
     * parser. Example: no colour, a light status bar and light=WHITE give the ARGB string for
     * white, which parses back to the same int.
     */
    private int parseColor(JSONObject options, int light, int dark) {
        boolean isLightMode = BarUtils.isStatusBarLightMode(this);
        String str = null;
        if (null != options && !PluginUtils.isEmpty(options.optString(EXTRA_COLOR, ""))) {
            str = options.optString(EXTRA_COLOR);
        }
        else if (isLightMode) {
            str = ColorUtils.int2ArgbString(light);
        } else {
            str = ColorUtils.int2ArgbString(dark);
        }
        try {
            return com.lorletec.artascope.util.common.android.ColorUtils.string2Int(str);
        } catch (IllegalArgumentException e) {
            return isLightMode ? light : dark;
        }
    }
}
