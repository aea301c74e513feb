/*
 * Checks both directions of WebJsUtil's bridge. initWeb enables JavaScript on a WebView and
 * registers an object named Android, whose annotated methods pass page messages to an
 * OnWebJSCallBack. sendMsG builds a call to the page's myFunction. A WebView subclass records
 * every script or URL it is given, so the call is seen whichever of the two routes WebJsUtil
 * takes.
 */
package aec.app.hobolite.cn.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebJsUtilTest {

    @Test
    public void pageCommitsReachTheListenerAndSendMsgCallsThePage() throws Exception {
        List<String> received = new ArrayList<>();
        WebJsUtil.OnWebJSCallBack listener = received::add;
        WebJsUtil webJsUtil = new WebJsUtil(listener);
        List<String> scripts = new ArrayList<>(); // what the page is given to run
        WebView webView = new WebView(RuntimeEnvironment.getApplication()) {
            @Override
            public void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
                scripts.add(script);
                super.evaluateJavascript(script, resultCallback);
            }

            @Override
            public void loadUrl(String url) {
                scripts.add(url);
                super.loadUrl(url);
            }
        };
        webJsUtil.initWeb(webView);

        ShadowWebView shadow = shadowOf(webView);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        Object android = shadow.getJavascriptInterface("Android");
        // the page reaches only @JavascriptInterface methods: Android.commit(...), Android.commitEmpty()
        callFromPage(android, "commit", "{\"state\":1}");
        callFromPage(android, "commitEmpty");
        // commitEmpty delivers null to the listener, so a listener must accept a null message.
        assertEquals(Arrays.asList("{\"state\":1}", null), received);

        // the message reaches the page once, as a string literal: its quotes and line break stay text
        webJsUtil.sendMsG("it's \"on\"\nnow");
        // A single entry shows the message went out once. The double quotes and the line break are
        // escaped; the apostrophe is left as it is.
        assertEquals(List.of("myFunction(\"it's \\\"on\\\"\\nnow\")"), scripts);
    }

    private static void callFromPage(Object bridge, String name, String... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, String.class);
        // Looks up a public method taking only Strings, as many as were given. A wrong name or
        // arity fails with NoSuchMethodException.
        Method method = bridge.getClass().getMethod(name, types);
        // Methods without @JavascriptInterface cannot be called from the page, so the annotation
        // is required before invoking.
        assertNotNull(name, method.getAnnotation(JavascriptInterface.class));
        method.invoke(bridge, (Object[]) args);
    }
}
