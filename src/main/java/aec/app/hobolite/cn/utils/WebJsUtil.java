/*
 * Two-way bridge between a WebView page and Java code. initWeb turns on JavaScript and registers
 * this object under the name "Android". The page then calls commit or commitEmpty, which pass the
 * text to the callback. sendMsG calls the page's myFunction with a quoted string. The callback and
 * the WebView are both held weakly, so once either has been collected, messages in that direction
 * are dropped without error.
 */
package aec.app.hobolite.cn.utils;

import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.json.JSONObject;

import java.lang.ref.WeakReference;

import javax.annotation.Nullable;

public class WebJsUtil {

    private final WeakReference<OnWebJSCallBack> weakReference;

    public WebJsUtil(OnWebJSCallBack onWebJSCallBack) {
        weakReference = new WeakReference<>(onWebJSCallBack);
    }

    public interface OnWebJSCallBack {
        void onMessage(String response);
    }

    /**
     * The WebView calls this on its own background thread, not the UI thread, so onMessage runs
     * there too.
     */
    @JavascriptInterface
    public void commit(String response) {
        OnWebJSCallBack onWebJSCallBack = weakReference.get();
        if (onWebJSCallBack != null) onWebJSCallBack.onMessage(response);
    }

    @JavascriptInterface
    public void commitEmpty() {
        OnWebJSCallBack onWebJSCallBack = weakReference.get();
        // A null response tells the callback that the page sent no content.
        if (onWebJSCallBack != null) onWebJSCallBack.onMessage(null);
    }

    private WeakReference<WebView> viewWeakReference;

    public void initWeb(WebView webView) {
        this.viewWeakReference = new WeakReference<>(webView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true); // 必须开启 JavaScript
        // 注入 Java 对象供 JavaScript 调用
        webView.addJavascriptInterface(this, "Android");
    }

    /**
     * initWeb must run first, because the view reference is only set there. Must be called on the
     * UI thread, as evaluateJavascript requires.
     */
    public void sendMsG(@Nullable String msg) {
        if (viewWeakReference.get() == null) return;
        // msg as a JavaScript string literal
        String text = JSONObject.quote(msg);
        // 带回调的调用
        viewWeakReference.get().evaluateJavascript("myFunction(" + text + ")", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
            }
        });
    }

}
