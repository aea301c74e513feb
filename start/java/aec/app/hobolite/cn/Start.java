package aec.app.hobolite.cn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.Settings;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsServer;

import standin.licence.LicenceServer;

import org.apache.cordova.ExposedJsApi;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import loopback.FileServer;
import standin.mesh.MeshDevice;

/**
 * The app's start under Robolectric (README): runs the app from its launcher as Android would, prints
 * what the screen and its dialogs show, saves a picture of the window, and acts as the user where the
 * screen waits for one. Robolectric's WebView runs no JavaScript, so it then stands in for the page:
 * each call of a file goes through the running app's Cordova bridge as cordova.exec sends it, and what
 * the page receives is printed.
 *
 * <p>Settings (system properties): {@code calls} a file of calls, one a line:
 * {@code service action [JSON arguments, the marker first]}, {@code #} starts a comment, and
 * {@code user bluetooth off|on} for the user switching Bluetooth, {@code user back} for the Back key,
 * {@code user home} and {@code user returns} for the user leaving the app for the launcher and opening it again;
 * {@code deny} what the user refuses ({@code policy}, {@code permissions}); {@code wait} ms without
 * news after an async call before the next (default 1000); {@code log} the lowest log level printed
 * (default W); {@code out} the folder for the pictures (default target/start, empty for none);
 * {@code serve} a folder served on loopback while the calls run, whose base URL replaces {@code {serve}}
 * in a call;
 * {@code licence=stub} runs the licence server's stand-in (stubs/), which the licence host then points at.
 *
 * <p>Bluetooth is on. When the calls use BluetoothMesh, a stand-in mesh light ({@link #LIGHT}) is
 * nearby: new, in no home yet, it advertises as discoverable, joins the phone when the phone
 * advertises its home, and answers a vendor command with its first byte (the command code) + 1.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private static final long STEP_MS = 50;
    private static final int SETTLE_STEPS = 40;
    private static final long CALL_LIMIT_MS = 30000;
    private static final String LOG_LEVELS = "VDIWEA";
    static final String LIGHT = "F0:AC:D7:00:00:01";

    private final PrintStream out;
    private final Properties settings;
    private final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
    private final Map<WebView, String> pages = new WeakHashMap<>();
    private final Map<String, Service> services = new HashMap<>();
    private Application app;
    private Object answered;
    private String screen;
    private int pictures;
    private int logs;
    private int callbacks = 1;
    private HandlerThread javaBridge;
    private ExposedJsApi bridge;
    private WebView appPage;
    private int secret;
    private int starts;
    private volatile Integer exitStatus;
    private String js;
    private boolean away;

    public Start() {
        this(System.out, withDefaults(System.getProperties()));
    }

    Start(PrintStream out, Properties settings) {
        this.out = out;
        this.settings = settings;
    }

    private static Properties withDefaults(Properties system) {
        Properties settings = new Properties();
        settings.setProperty("out", "target/start");
        settings.putAll(system);
        return settings;
    }

    @Test
    public void start() throws Exception {
        String calls = settings.getProperty("calls", "");
        run(calls.isEmpty() ? List.of() : Files.readAllLines(Paths.get(calls)));
    }

    /** Starts the app from its launcher and, once its page is loaded, sends the calls. */
    public void run(List<String> calls) throws Exception {
        HttpsServer licence = "stub".equals(settings.getProperty("licence")) ? LicenceServer.start() : null;
        if (licence != null) {
            out.println("licence server: stand-in on " + licence.getAddress());
        }
        try {
            runApp(calls);
        } finally {
            if (licence != null) {
                licence.stop(0);
            }
        }
    }

    private void runApp(List<String> calls) throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Android creates a service that is bound with BIND_AUTO_CREATE
        System.setProperty("robolectric.bindRealServices", "true");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        if (calls.stream().anyMatch(line -> line.trim().startsWith("BluetoothMesh "))) {
            MeshDevice light = new MeshDevice(LIGHT, new byte[]{0x10, 0, 0, 0});
            light.vendor = (op, data) -> {
                byte[] answer = data.clone();
                if (answer.length > 0) {
                    answer[0]++;
                }
                return answer;
            };
            light.advertise();
            light.followPhone();
            out.println("mesh light " + LIGHT + ": new, advertising");
        }
        out.println("application " + app.getClass().getName());
        device(app);
        installProviders(app);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(launcher, 0);
        open(launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name));
        for (int quiet = 0; bridge == null && quiet < SETTLE_STEPS; quiet++) {
            if (step()) {
                quiet = 0;
            }
        }
        if (bridge == null) {
            out.println("no page loaded" + (calls.isEmpty() ? "" : ": calls not sent"));
            return;
        }
        javaBridge = new HandlerThread("JavaBridge");
        javaBridge.start();
        String served = settings.getProperty("serve", "");
        FileServer server = served.isEmpty() ? null : new FileServer(new File(served));
        SecurityManager host = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) { // on Android the app's process ends: here the run, not the JVM
                exitStatus = status;
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission permission) { }

            @Override
            public void checkPermission(Permission permission, Object context) { }
        });
        try {
            for (String line : calls) {
                if (exitStatus != null || activities.isEmpty()) {
                    break;
                } else if (line.trim().matches("user bluetooth (on|off)")) {
                    bluetooth(line.trim().endsWith("on"));
                } else if (line.trim().matches("user (back|home|returns)")) {
                    user(line.trim().substring("user ".length()));
                } else if (!line.trim().isEmpty() && !line.trim().startsWith("#")) {
                    call((server == null ? line : line.replace("{serve}", server.getBaseUrl())).trim().split("\\s+", 3));
                }
            }
        } finally {
            System.setSecurityManager(host);
            javaBridge.quit();
            if (server != null) {
                server.stop();
            }
        }
    }

    /** The device as a phone has it: its shared storage mounted, an Android ID made once, on its first start. */
    static void device(Application app) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        if (Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID) == null) {
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, String.format("%016x", new SecureRandom().nextLong()));
        }
        // its storage has this machine's space (Robolectric's StatFs reports none at all)
        File disk = app.getFilesDir();
        ShadowStatFs.registerStats("/", blocks(disk.getTotalSpace()), blocks(disk.getFreeSpace()), blocks(disk.getUsableSpace()));
    }

    private static int blocks(long bytes) {
        return (int) Math.min(Integer.MAX_VALUE, bytes / ShadowStatFs.BLOCK_SIZE);
    }

    /** Creates the content providers of the manifest, as Android does when it starts the app. */
    static void installProviders(Application app) throws Exception {
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS);
        for (ProviderInfo provider : info.providers == null ? new ProviderInfo[0] : info.providers) {
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
        }
    }

    /** One step of the app's time: its main looper, the activities it started or finished, the user. */
    private boolean step() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
        Thread.sleep(10);
        boolean changed = false;
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            changed |= open(next);
        }
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            changed |= startService(next);
        }
        changed |= close();
        if (!activities.isEmpty()) {
            changed |= (!away && (show() | actAsUser())) | loadPage() | pageEvent();
        }
        printLogs();
        return changed;
    }

    private boolean open(Intent intent) throws Exception {
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            return false; // the system's permission prompt: the user answers it in actAsUser
        }
        if (Intent.ACTION_MAIN.equals(intent.getAction()) && intent.hasCategory(Intent.CATEGORY_HOME)) {
            return home(true);
        }
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        if (info == null) {
            out.println("outside the app: " + intent);
            return false;
        }
        Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        if (!activities.isEmpty() && !activities.peek().get().isFinishing()) {
            activities.peek().pause();
        }
        out.println("activity " + type.getName());
        activities.push(Robolectric.buildActivity(type, intent).setup());
        return true;
    }

    /** A started service is created once, then handed each start, as Android does. */
    private boolean startService(Intent intent) throws Exception {
        ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
        if (info == null) {
            out.println("no such service: " + intent);
            return false;
        }
        Service service = services.get(info.serviceInfo.name);
        if (service == null) {
            out.println("service " + info.serviceInfo.name);
            // one instance a service, as on Android: the one a bindService already created, else a new one
            service = boundService(new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name));
            if (service == null) {
                service = Robolectric.buildService(Class.forName(info.serviceInfo.name).asSubclass(Service.class), intent).create().get();
            }
            services.put(info.serviceInfo.name, service);
        }
        service.onStartCommand(intent, 0, ++starts);
        return true;
    }

    /**
     * The service Robolectric created for a bindService (robolectric.bindRealServices), null when none:
     * Robolectric lists a bound intent among the started ones too.
     */
    private static Service boundService(ComponentName component) {
        Object bound = ReflectionHelpers.getField(Shadow.extract(ShadowInstrumentation.getInstrumentation()), "realBoundServices");
        Object record = ReflectionHelpers.<Map<ComponentName, ?>>getField(bound, "records").get(component);
        return record == null ? null : ReflectionHelpers.getField(record, "service");
    }

    /** Finished activities are destroyed; the one below the top comes back. */
    private boolean close() {
        List<ActivityController<? extends Activity>> finished = new ArrayList<>();
        for (ActivityController<? extends Activity> controller : activities) {
            if (controller.get().isFinishing()) {
                finished.add(controller);
            }
        }
        for (ActivityController<? extends Activity> controller : finished) {
            boolean top = controller == activities.peek();
            (top ? controller.pause() : controller).stop().destroy();
            activities.remove(controller);
            out.println("finished " + controller.get().getClass().getName());
            if (top && !activities.isEmpty()) {
                activities.peek().resume();
            }
        }
        if (!finished.isEmpty() && activities.isEmpty()) {
            out.println("no activity left: the run ends");
        }
        return !finished.isEmpty();
    }

    /** Answers the policy dialog and the permission prompt as a user would, unless told to deny. */
    private boolean actAsUser() {
        Activity activity = activities.peek().get();
        View confirm = activity.getWindow().getDecorView().findViewById(R.id.tv_confirm);
        if (confirm != null && confirm.isShown() && confirm != answered) {
            answered = confirm;
            View dialog = confirm.getRootView();
            if (deny("policy")) {
                out.println("user: taps " + ((TextView) dialog.findViewById(R.id.tv_deny)).getText());
                tap(dialog.findViewById(R.id.tv_deny));
            } else {
                out.println("user: ticks the box and taps " + ((TextView) confirm).getText());
                tap(dialog.findViewById(R.id.cb_approve));
                tap(confirm);
            }
            return true;
        }
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null && request != answered) {
            answered = request;
            boolean grant = !deny("permissions");
            out.println("permission prompt: " + String.join(", ", request.requestedPermissions)
                    + "\nuser: " + (grant ? "allows" : "denies"));
            if (grant) {
                shadowOf(app).grantPermissions(request.requestedPermissions);
            }
            int[] results = new int[request.requestedPermissions.length];
            Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            return true;
        }
        return false;
    }

    /** A tap of the user: a touch at the middle of the view, which reaches it only where nothing covers it. */
    private static void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent touch = MotionEvent.obtain(now, now, action, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, 0);
            view.getRootView().dispatchTouchEvent(touch);
            touch.recycle();
        }
    }

    private boolean deny(String what) {
        return settings.getProperty("deny", "").contains(what);
    }

    /** Prints the texts of the top window and its dialogs when they change, with a picture of it. */
    private boolean show() throws Exception {
        Activity activity = activities.peek().get();
        View window = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        texts(window, texts);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                texts(dialog.getWindow().getDecorView(), texts);
            }
        }
        String now = "screen " + activity.getClass().getName() + texts;
        if (now.equals(screen)) {
            return false;
        }
        screen = now;
        out.println(now);
        String folder = settings.getProperty("out", "");
        if (!folder.isEmpty() && window.getWidth() > 0 && window.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            File file = new File(folder, "screen-" + ++pictures + ".png");
            file.getParentFile().mkdirs();
            try (FileOutputStream png = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            }
            out.println("picture " + file);
        }
        return true;
    }

    private void texts(View view, StringBuilder texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof WebView) {
            String url = shadowOf((WebView) view).getLastLoadedUrl();
            texts.append("\n  [web ").append(url == null || url.startsWith("javascript:") ? pages.get(view) : url).append(']');
        } else if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (view instanceof CompoundButton) {
                texts.append("\n  [").append(((CompoundButton) view).isChecked() ? 'x' : ' ').append("] ").append(text);
            } else if (text.length() > 0) {
                texts.append("\n  ").append(text.toString().replace("\n", "\n  "));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /**
     * When the top activity's web view has been told to load a page (the same URL again too), loads it
     * as the WebView would: page started (the screen shown while loading), the page fetched through
     * its client, for the app's Cordova web view cordova.js's bridge set up (its
     * {@code prompt('', 'gap_init:0')}, native-to-JS messages polled), page finished. A
     * {@code javascript:} URL runs in the page and leaves the web view's URL as it was.
     */
    private boolean loadPage() throws Exception {
        WebView web = find(activities.peek().get().getWindow().getDecorView(), WebView.class);
        String url = web == null ? null : shadowOf(web).getLastLoadedUrl();
        if (pages.containsKey(web) && String.valueOf(web.getUrl()).startsWith("javascript:")) {
            ReflectionHelpers.setField(shadowOf(web), "originalUrl", pages.get(web)); // ShadowWebView took it as its URL
        }
        if (url == null || url.startsWith("javascript:")) {
            return false;
        }
        pages.put(web, url);
        ReflectionHelpers.setField(shadowOf(web), "lastUrl", null); // a later load of the same URL shows
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, url, null);
        show();
        WebResourceResponse page = client.shouldInterceptRequest(web, request(url));
        String html = page == null || page.getData() == null ? "" : new String(page.getData().readAllBytes(), StandardCharsets.UTF_8);
        out.println("page " + url + ": " + html.replaceAll("(?s)<head>.*</head>|<[^>]*>", " ").replaceAll("\\s+", " ").trim());
        if (web instanceof SystemWebView) {
            JsPromptResult secretResult = new JsPromptResult(result -> { });
            shadowOf(web).getWebChromeClient().onJsPrompt(web, url, "", "gap_init:0", secretResult);
            secret = Integer.parseInt(secretResult.getStringResult());
            bridge = (ExposedJsApi) shadowOf(web).getJavascriptInterface("_cordovaNative");
            appPage = web;
        }
        client.onPageFinished(web, url);
        js = shadowOf(web).getLastLoadedUrl();
        return true;
    }

    /** Prints the script the app last gave its loaded page (its document events), when new. */
    private boolean pageEvent() {
        String url = appPage == null ? null : shadowOf(appPage).getLastLoadedUrl();
        if (bridge == null || url == null || !url.startsWith("javascript:")) {
            return false;
        }
        ReflectionHelpers.setField(shadowOf(appPage), "lastUrl", null); // the same script given again shows
        boolean loading = url.equals(js); // given while the page loaded
        js = null;
        if (!loading) {
            out.println("  <- js " + url.substring("javascript:".length()));
        }
        return !loading;
    }

    /** The user switches Bluetooth: the adapter goes through its states, each broadcast as Android does. */
    private void bluetooth(boolean on) throws Exception {
        out.println("user: turns Bluetooth " + (on ? "on" : "off"));
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (int state : on ? new int[]{BluetoothAdapter.STATE_TURNING_ON, BluetoothAdapter.STATE_ON}
                : new int[]{BluetoothAdapter.STATE_TURNING_OFF, BluetoothAdapter.STATE_OFF}) {
            Intent changed = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                    .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, adapter.getState())
                    .putExtra(BluetoothAdapter.EXTRA_STATE, state);
            shadowOf(adapter).setState(state);
            app.sendBroadcast(changed);
            step();
        }
        settle(Long.parseLong(settings.getProperty("wait", "1000")));
    }

    /** The user presses Back on the top activity, goes to the launcher, or opens the app again. */
    private void user(String action) throws Exception {
        out.println("user: " + (action.equals("back") ? "presses Back" + (away ? " on the home screen" : "")
                : action.equals("home") ? "goes to the home screen" : "opens the app again"));
        if (!action.equals("back")) {
            home(action.equals("home"));
        } else if (!away) { // on the home screen the launcher has the key
            View decor = activities.peek().get().getWindow().getDecorView();
            long now = SystemClock.uptimeMillis();
            for (int key : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                decor.dispatchKeyEvent(new KeyEvent(now, now, key, KeyEvent.KEYCODE_BACK, 0));
            }
        }
        settle(Long.parseLong(settings.getProperty("wait", "1000")));
    }

    /** The launcher takes the screen: the app's activities stop; when the app is opened again they start, the top one resumes. */
    private boolean home(boolean leave) {
        if (away == leave) {
            return false;
        }
        away = leave;
        out.println(leave ? "home screen: the app's activities stop" : "the app's activities start again");
        for (ActivityController<? extends Activity> controller : activities) {
            if (leave) {
                (controller == activities.peek() ? controller.pause() : controller).stop();
            } else {
                controller.restart();
            }
        }
        if (!leave) {
            activities.peek().resume();
        }
        return true;
    }

    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * Sends one call as cordova.exec does (callback id: service and a count, arguments as JSON) and
     * prints what the page receives: at once, then polled until nothing new came for the wait (an
     * async call; at most 30 s), while the app runs on.
     */
    private void call(String[] call) throws Exception {
        JSONArray args = new JSONArray(call.length > 2 ? call[2] : "[]");
        String callbackId = call[0] + callbacks++;
        out.println("call " + callbackId + ": " + call[0] + " " + call[1] + " " + args);
        String answer = onJavaBridge(() -> bridge.exec(secret, call[0], call[1], callbackId, args.toString()));
        if (exitStatus != null) {
            out.println("the app's process exits with status " + exitStatus + ": no answer, no more calls");
            return;
        }
        receive(answer);
        settle("_exec_sync_".equals(args.opt(0)) ? 0 : Long.parseLong(settings.getProperty("wait", "1000")));
    }

    /** Runs the app on, printing what the page receives, until nothing new came for wait ms (at most 30 s). */
    private void settle(long wait) throws Exception {
        long start = System.currentTimeMillis();
        long last = start;
        while (System.currentTimeMillis() - start < CALL_LIMIT_MS) {
            boolean news = step() | receive(onJavaBridge(() -> bridge.retrieveJsMessages(secret, false)));
            if (news) {
                last = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - last >= wait) {
                break;
            }
        }
    }

    /** The page's side of the bridge runs on its own thread, as WebView's JavaBridge thread. */
    private String onJavaBridge(Callable<String> js) throws Exception {
        FutureTask<String> task = new FutureTask<>(js);
        new Handler(javaBridge.getLooper()).post(task);
        while (!task.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(1);
        }
        return task.get();
    }

    /** Prints each message of a batch as cordova.js reads it: callback id, status, keep, payload. */
    private boolean receive(String batch) {
        boolean any = false;
        while (batch != null && !batch.isEmpty() && !batch.equals("*")) {
            int space = batch.indexOf(' ');
            int end = space + 1 + Integer.parseInt(batch.substring(0, space));
            String message = batch.substring(space + 1, end);
            batch = batch.substring(end);
            any = true;
            if (message.charAt(0) == 'J') {
                out.println("  <- js " + message.substring(1));
                continue;
            }
            int statusEnd = message.indexOf(' ', 2);
            int idEnd = message.indexOf(' ', statusEnd + 1);
            out.println("  <- " + message.substring(statusEnd + 1, idEnd) + " "
                    + PluginResult.Status.values()[Integer.parseInt(message.substring(2, statusEnd))]
                    + (message.charAt(1) == '1' ? " keep " : " ") + payload(message.substring(idEnd + 1)));
        }
        return any;
    }

    private static String payload(String payload) {
        switch (payload.isEmpty() ? ' ' : payload.charAt(0)) {
            case 's': return "string " + payload.substring(1);
            case 'n': return "number " + payload.substring(1);
            case 't': return "true";
            case 'f': return "false";
            case 'N': return "null";
            case 'A': return "arraybuffer(base64) " + payload.substring(1);
            case 'S': return "binarystring(base64) " + payload.substring(1);
            case 'M':
                List<String> parts = new ArrayList<>();
                for (String rest = payload.substring(1); !rest.isEmpty(); ) {
                    int space = rest.indexOf(' ');
                    int end = space + 1 + Integer.parseInt(rest.substring(0, space));
                    parts.add(payload(rest.substring(space + 1, end)));
                    rest = rest.substring(end);
                }
                return "multipart " + parts;
            default: return "json " + payload;
        }
    }

    private void printLogs() {
        int lowest = Log.VERBOSE + LOG_LEVELS.indexOf(settings.getProperty("log", "W"));
        List<ShadowLog.LogItem> all = ShadowLog.getLogs();
        for (; logs < all.size(); logs++) {
            ShadowLog.LogItem item = all.get(logs);
            if (item.type >= lowest) {
                out.println("log " + LOG_LEVELS.charAt(item.type - Log.VERBOSE) + "/" + item.tag + ": " + item.msg.trim()
                        + (item.throwable != null ? ": " + item.throwable : ""));
            }
        }
    }
}
