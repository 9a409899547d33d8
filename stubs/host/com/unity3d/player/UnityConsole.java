/*
 * Stand-in for the Unity engine's side of the game (Unity is a host program and is not rebuilt).
 * It runs the app's launcher activity under Robolectric, Android's host here, and plays Unity:
 * each line of stdin is one call that Unity's AndroidJavaObject / AndroidJavaClass /
 * AndroidJavaProxy bridge would make by name, or one thing a person does on the device.
 *
 *   [$v =] call METHOD ARG...          public METHOD of the running activity
 *   [$v =] static CLASS METHOD ARG...  static method
 *   [$v =] new CLASS ARG...            new object
 *   [$v =] $obj METHOD ARG...          method of a kept object
 *   $v = proxy INTERFACE               object whose every call is printed
 *   ARG: "text" | integer | decimal | true | false | null | $v | $activity | class:NAME
 *   click ID | type ID "text" | key KEYCODE [DEVICE_ID [SCANCODE]] | back | views | screen FILE.png | wait MS
 *   allow | deny | pad ID VENDOR PRODUCT [vibrator] | unpad ID | stick DEVICE_ID X Y | battery TENTHS_C
 *   | signal DBM
 *
 * After each line it runs the main looper, starts the activities and services the app asked for,
 * and prints what appeared: toasts, dialogs, activities, proxy calls, errors.
 */
package com.unity3d.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.input.InputManager;
import android.hardware.input.InputManagerGlobal;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.callalin.standin.AppTestServer;
import com.callalin.standin.AccountServer;
import com.callalin.standin.CrashReportServer;
import com.callalin.standin.PatchServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UnityConsole {
    private final Map<String, Object> vars = new HashMap<>();
    private final List<Activity> activities = new ArrayList<>();
    private final Map<Activity, org.robolectric.android.controller.ActivityController<? extends Activity>> controllers = new HashMap<>();
    private final Map<Activity, Intent> startIntents = new HashMap<>();
    private Intent browserIntent;
    private Intent chooserIntent;
    /** The system's permission dialog the app opened last, and the activity that opened it. */
    private Intent permissionIntent;
    private Activity permissionActivity;
    private Application app;
    private int toastsSeen;
    private int dialogsSeen;
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final java.util.Set<Class<?>> createdServices = new java.util.HashSet<>();

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(UnityConsole.class);
        for (org.junit.runner.notification.Failure f : result.getFailures())
            System.out.println("error " + f.getException());
        System.out.flush();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        CrashReportServer crashServer = CrashReportServer.start(Integer.getInteger("standin.crash.port", 18081));
        System.out.println("crash-report server " + crashServer.url());
        AppTestServer appTestServer = AppTestServer.start(Integer.getInteger("standin.apptest.port", 18082));
        System.out.println("app-test server " + appTestServer.url());
        AccountServer accountServer = AccountServer.start(Integer.getInteger("standin.account.port", 18083),
                Integer.getInteger("standin.oauth.port", 18084));
        System.out.println("account server " + accountServer.toyUrl());
        app = RuntimeEnvironment.getApplication();
        // A device on Wi-Fi has a DHCP lease; Robolectric's WifiManager has none until one is set.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(new DhcpInfo());
        // Android gives each app a 64-bit ANDROID_ID in hex; Robolectric leaves it unset.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, Long.toHexString(new java.security.SecureRandom().nextLong()));
        // The account SDK's server URLs (manifest meta-data) point at the account stand-in's port.
        // (getApplicationInfo hands out a copy: the package manager's own info takes the change)
        android.os.Bundle metaData = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        metaData.putString("com.callalin.platform.server.Toy", accountServer.toyUrl());
        metaData.putString("com.callalin.platform.server.Page", accountServer.pageUrl());
        // Android serves each installed app's icon by package name; Robolectric's package manager has none.
        shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(), app.getApplicationInfo().loadIcon(app.getPackageManager()));
        // The patch API + CDN stand-in serves a folder; the app's base URL setting points at it,
        // and its OBB folder gets the folder's expansion file, as a store installs it.
        PatchServer patchServer = PatchServer.start(Integer.getInteger("standin.patch.port", 18091),
                new java.io.File(System.getProperty("standin.patch.folder", "stubs/patch")));
        System.out.println("patch server " + patchServer.url());
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData
                .putString("com.callalin.pub.bar.PatchServerUrl", patchServer.url());
        org.robolectric.shadows.ShadowEnvironment.addExternalDir(java.nio.file.Files.createTempDirectory("storage").toString());
        patchServer.writeObb(app.getObbDir(), app.getPackageName());
        // Android binds each bindService to the binder of the service's one instance; Robolectric
        // hands out the binder it was given: each manifest service gets its instance and binder.
        for (ServiceInfo si : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
            Intent intent = new Intent().setClassName(app, si.name);
            ServiceController<? extends Service> c = Robolectric.buildService(Class.forName(si.name).asSubclass(Service.class), intent);
            services.put(c.get().getClass(), c);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), c.get().onBind(intent));
        }
        // Get-SN web sign-in: the OAuth stand-in's issuers, the app's clients registered there, the
        // device trusting its certificate and having a browser.
        for (String provider : new String[] {"FACEBOOK", "GOOGLE"}) {
            metaData.putString(provider + "_OAUTH_ISSUER", accountServer.getSn.oauth.issuer(provider.toLowerCase()));
            accountServer.getSn.oauth.registerClient(metaData.getString(provider + "_OAUTH_CLIENT_ID"),
                    metaData.getString(provider + "_OAUTH_CLIENT_SECRET"), metaData.getString(provider + "_OAUTH_REDIRECT_URL"));
        }
        javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(accountServer.getSn.oauth.trustingSocketFactory());
        installBrowser();
        Robolectric.setupContentProvider(Gallery.class, Gallery.AUTHORITY);
        // Android creates the manifest's content providers before the first activity; Robolectric doesn't.
        for (ProviderInfo p : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers)
            Robolectric.buildContentProvider(Class.forName(p.name).asSubclass(ContentProvider.class)).create(p);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity main = (Activity) Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        activities.add(main);
        vars.put("activity", main);
        System.out.println("activity " + main.getClass().getName());
        settle();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            System.out.println("> " + line);
            try {
                execute(line);
            } catch (Throwable t) {
                printError(t);
            }
            settle();
        }
        System.out.flush();
        // The app's own threads may still wait on the main looper (the patcher's queued reports):
        // Robolectric's teardown would wait for them, so the input's end ends the run here.
        System.exit(0);
    }

    private void execute(String line) throws Throwable {
        List<String> tok = tokenize(line);
        String target = null;
        if (tok.size() > 2 && tok.get(0).startsWith("$") && tok.get(1).equals("=")) {
            target = tok.get(0).substring(1);
            tok = tok.subList(2, tok.size());
        }
        String cmd = tok.get(0);
        Object result;
        boolean hasResult = true;
        switch (cmd) {
            case "call":
                result = invoke(top(true), top(true).getClass(), tok.get(1), args(tok, 2));
                break;
            case "static":
                result = invoke(null, Class.forName(tok.get(1)), tok.get(2), args(tok, 3));
                break;
            case "new":
                result = construct(Class.forName(tok.get(1)), args(tok, 2));
                break;
            case "proxy":
                result = proxy(Class.forName(tok.get(1)));
                break;
            case "click":
                // A person's taps are apart in time: the SDK's click listeners drop taps that come too fast.
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
                View tapped = find(tok.get(1));
                // A disabled control takes no tap.
                if (!tapped.isEnabled())
                    throw new IllegalStateException(tok.get(1) + " is disabled");
                tapped.performClick();
                result = null;
                hasResult = false;
                break;
            case "item":
                // a tap on row N of the list the top window shows (e.g. a dialog's choice list)
                android.widget.ListView list = firstOf((ViewGroup) topWindow(), android.widget.ListView.class);
                int row = Integer.parseInt(tok.get(1));
                list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, list.getItemIdAtPosition(row));
                result = null;
                hasResult = false;
                break;
            case "type":
                View field = find(tok.get(1));
                // A compound input view (field with its error line) takes the text in its own EditText.
                if (field instanceof ViewGroup)
                    field = firstEditText((ViewGroup) field);
                ((TextView) field).setText((String) value(tok.get(2)));
                result = null;
                hasResult = false;
                break;
            case "key":
                key(tok);
                result = null;
                hasResult = false;
                break;
            case "allow":
            case "deny":
                answerPermissions(cmd.equals("allow"));
                result = null;
                hasResult = false;
                break;
            case "pad":
            case "unpad":
                pad(tok);
                result = null;
                hasResult = false;
                break;
            case "stick":
                long t = SystemClock.uptimeMillis();
                MotionEvent.PointerProperties pp = new MotionEvent.PointerProperties();
                MotionEvent.PointerCoords pc = new MotionEvent.PointerCoords();
                pc.setAxisValue(MotionEvent.AXIS_X, Float.parseFloat(tok.get(2)));
                pc.setAxisValue(MotionEvent.AXIS_Y, Float.parseFloat(tok.get(3)));
                top(false).dispatchGenericMotionEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 1, new MotionEvent.PointerProperties[] {pp},
                        new MotionEvent.PointerCoords[] {pc}, 0, 0, 1, 1, Integer.parseInt(tok.get(1)), 0, InputDevice.SOURCE_JOYSTICK, 0));
                result = null;
                hasResult = false;
                break;
            case "battery":
                app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, Integer.parseInt(tok.get(1))));
                result = null;
                hasResult = false;
                break;
            case "signal":
                shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSignalStrength(new SignalStrength(
                        new CellSignalStrengthCdma(), new CellSignalStrengthGsm(Integer.parseInt(tok.get(1)), 99, Integer.MAX_VALUE),
                        new CellSignalStrengthWcdma(), new CellSignalStrengthTdscdma(), new CellSignalStrengthLte(), new CellSignalStrengthNr()));
                result = null;
                hasResult = false;
                break;
            case "back":
                Dialog shown = topDialog();
                if (shown != null)
                    shown.onBackPressed();
                else
                    top(false).onBackPressed();
                result = null;
                hasResult = false;
                break;
            case "pick":
                pick(new java.io.File((String) value(tok.get(1))));
                result = null;
                hasResult = false;
                break;
            case "browser":
                browser(tok.size() > 1 ? tok.get(1) : "player");
                result = null;
                hasResult = false;
                break;
            case "views":
                printViews(topWindow(), "");
                result = null;
                hasResult = false;
                break;
            case "screen":
                screen(tok.get(1));
                result = null;
                hasResult = false;
                break;
            case "wait":
                long realEnd = System.currentTimeMillis() + Long.parseLong(tok.get(1));
                while (System.currentTimeMillis() < realEnd) {
                    // The app's clock (timers, delayed posts) moves with the real one.
                    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
                    settle();
                    Thread.sleep(20);
                }
                result = null;
                hasResult = false;
                break;
            default:
                if (!cmd.startsWith("$"))
                    throw new IllegalArgumentException("unknown line: " + line);
                Object obj = value(cmd);
                result = invoke(obj, obj.getClass(), tok.get(1), args(tok, 2));
        }
        if (target != null)
            vars.put(target, result);
        if (hasResult)
            System.out.println("= " + describe(result));
    }

    /** Runs the main looper, then starts what the app asked for and prints what appeared. */
    private void settle() {
        for (int round = 0; round < 10; round++) {
            try {
                shadowOf(Looper.getMainLooper()).idle();
            } catch (Throwable t) {
                printError(t);
            }
            boolean more = deliverResults();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                more = true;
                if (intent.getComponent() == null) {
                    // an app's own activity that the intent's filter names (e.g. a redirect URI)
                    android.content.pm.ResolveInfo own = app.getPackageManager().resolveActivity(intent, 0);
                    if (own != null && own.activityInfo.packageName.equals(app.getPackageName()))
                        intent.setClassName(app, own.activityInfo.name);
                }
                if (intent.getComponent() == null) {
                    System.out.println("activity " + intent.getAction() + (intent.getData() != null ? " " + intent.getData() : ""));
                    if (Intent.ACTION_VIEW.equals(intent.getAction()))
                        browserIntent = intent;
                    if (Intent.ACTION_CHOOSER.equals(intent.getAction()))
                        chooserIntent = intent;
                    if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                        permissionIntent = intent;
                        permissionActivity = top(false);
                    }
                    continue;
                }
                try {
                    Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                    if (toRunningInstance(intent))
                        continue;
                    org.robolectric.android.controller.ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
                    startIntents.put(controller.get(), intent);
                    controllers.put(controller.setup().get(), controller);
                    activities.add(controller.get());
                    System.out.println("activity " + cls.getName());
                } catch (Throwable t) {
                    printError(t);
                }
            }
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                more = true;
                try {
                    Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                    // a running service gets each further start as onStartCommand
                    ServiceController<? extends Service> c = services.computeIfAbsent(cls, k -> Robolectric.buildService(cls));
                    if (createdServices.add(cls))
                        c.create();
                    c.withIntent(intent).startCommand(0, 1);
                    System.out.println("service " + cls.getName());
                } catch (Throwable t) {
                    printError(t);
                }
            }
            more |= deliverResults();
            if (!more)
                break;
        }
        List<Toast> toasts = shadowOf(app).getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            Toast toast = toasts.get(toastsSeen);
            String text = toast.getView() != null ? texts(toast.getView()) : ShadowToast.getTextOfLatestToast();
            System.out.println("toast " + text);
        }
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (; dialogsSeen < dialogs.size(); dialogsSeen++)
            System.out.println("dialog " + texts(dialogs.get(dialogsSeen).getWindow().getDecorView()));
        System.out.flush();
    }

    private Activity top(boolean main) {
        if (main)
            return (Activity) vars.get("activity");
        for (int i = activities.size() - 1; i >= 0; i--)
            if (!activities.get(i).isFinishing() && !activities.get(i).isDestroyed())
                return activities.get(i);
        return (Activity) vars.get("activity");
    }

    private View topWindow() {
        Dialog dialog = topDialog();
        if (dialog != null)
            return dialog.getWindow().getDecorView();
        return top(false).getWindow().getDecorView();
    }

    /** The dialog shown last that is still showing, or null. */
    private Dialog topDialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--)
            if (dialogs.get(i).isShowing())
                return dialogs.get(i);
        return null;
    }

    private static <T extends View> T firstOf(ViewGroup group, Class<T> type) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (type.isInstance(child))
                return type.cast(child);
            T found = child instanceof ViewGroup ? firstOf((ViewGroup) child, type) : null;
            if (found != null)
                return found;
        }
        return null;
    }

    private static View firstEditText(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof android.widget.EditText)
                return child;
            View found = child instanceof ViewGroup ? firstEditText((ViewGroup) child) : null;
            if (found != null)
                return found;
        }
        return null;
    }

    /** The device's web browser: a package that views http and https links. */
    private void installBrowser() {
        android.content.pm.PackageInfo browser = new android.content.pm.PackageInfo();
        browser.packageName = "com.android.browser";
        browser.signatures = new android.content.pm.Signature[] {new android.content.pm.Signature(new byte[] {1})};
        browser.applicationInfo = new android.content.pm.ApplicationInfo();
        browser.applicationInfo.packageName = browser.packageName;
        shadowOf(app.getPackageManager()).installPackage(browser);
        android.content.ComponentName activity = new android.content.ComponentName(browser.packageName, "com.android.browser.BrowserActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(activity);
        android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(activity, filter);
    }

    /** An intent with CLEAR_TOP and SINGLE_TOP to a running activity goes to its onNewIntent. */
    private boolean toRunningInstance(Intent intent) {
        int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
        if ((intent.getFlags() & flags) != flags)
            return false;
        for (Map.Entry<Activity, org.robolectric.android.controller.ActivityController<? extends Activity>> e : controllers.entrySet())
            if (!e.getKey().isFinishing() && e.getKey().getClass().getName().equals(intent.getComponent().getClassName())) {
                // it was behind the one that sent the intent: back to the front with the new intent
                e.getValue().pause().stop().newIntent(intent).restart().start().resume();
                System.out.println("activity " + intent.getComponent().getClassName() + " (new intent)");
                return true;
            }
        return false;
    }

    /** An activity started for a result that finished gives its result to the activity that started it. */
    private boolean deliverResults() {
        boolean delivered = false;
        for (java.util.Iterator<Activity> it = controllers.keySet().iterator(); it.hasNext(); ) {
            Activity child = it.next();
            if (!child.isFinishing())
                continue;
            it.remove();
            ShadowActivity shadow = shadowOf(child);
            // the one below it: the latest activity still running
            for (int i = activities.size() - 1; i >= 0; i--) {
                Activity parent = activities.get(i);
                try {
                    if (parent != child && !parent.isFinishing()) {
                        shadowOf(parent).receiveResult(startIntents.get(child), shadow.getResultCode(), shadow.getResultIntent());
                        System.out.println("result " + shadow.getResultCode() + " to " + parent.getClass().getSimpleName());
                        delivered = true;
                        break;
                    }
                } catch (RuntimeException notForResult) {
                    // this one did not start it for a result
                }
            }
        }
        return delivered;
    }

    /** pick "FILE": the person picks the file in the gallery that the app's chooser opened. */
    private void pick(java.io.File file) {
        if (chooserIntent == null)
            throw new IllegalStateException("no chooser open");
        Gallery.files.add(file);
        android.net.Uri uri = android.net.Uri.parse("content://" + Gallery.AUTHORITY + "/" + (Gallery.files.size() - 1));
        for (Activity a : activities)
            shadowOf(a.getContentResolver()).registerInputStreamSupplier(uri, () -> {
                try {
                    return new java.io.FileInputStream(file);
                } catch (java.io.IOException e) {
                    throw new IllegalStateException(e);
                }
            });
        shadowOf(top(false)).receiveResult(chooserIntent, Activity.RESULT_OK, new Intent().setData(uri));
        chooserIntent = null;
    }

    /** The device's gallery: the files picked from it, by index, with their type and path. */
    public static class Gallery extends ContentProvider {
        static final String AUTHORITY = "device.gallery";
        static final List<java.io.File> files = new ArrayList<>();

        private static java.io.File file(android.net.Uri uri) {
            return files.get(Integer.parseInt(uri.getLastPathSegment()));
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(android.net.Uri uri) {
            return java.net.URLConnection.guessContentTypeFromName(file(uri).getName());
        }
        @Override public android.database.Cursor query(android.net.Uri uri, String[] p, String s, String[] a, String o) {
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(new String[] {"_data"});
            cursor.addRow(new Object[] {file(uri).getPath()});
            return cursor;
        }
        @Override public android.os.ParcelFileDescriptor openFile(android.net.Uri uri, String mode) throws java.io.FileNotFoundException {
            return android.os.ParcelFileDescriptor.open(file(uri), android.os.ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues v) { return null; }
        @Override public int delete(android.net.Uri uri, String s, String[] a) { return 0; }
        @Override public int update(android.net.Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }
    }

    /** browser cancel | browser [USER]: the person leaves the browser, or signs in there as USER and is sent back. */
    private void browser(String user) throws Exception {
        if (browserIntent == null)
            throw new IllegalStateException("no page in the browser");
        Intent shown = browserIntent;
        browserIntent = null;
        if (user.equals("cancel")) {
            Activity back = top(false);
            org.robolectric.android.controller.ActivityController<? extends Activity> c = controllers.get(back);
            if (c != null)
                c.pause().stop().restart().start().resume();
            return;
        }
        java.net.HttpURLConnection conn = (java.net.HttpURLConnection) new java.net.URL(shown.getData().buildUpon()
                .appendQueryParameter("login_hint", user).build().toString()).openConnection();
        conn.setInstanceFollowRedirects(false);
        int status = conn.getResponseCode();
        String location = conn.getHeaderField("Location");
        if (location == null)
            throw new IllegalStateException("the page answered " + status);
        System.out.println("browser redirect " + location);
        app.startActivity(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(location)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    private View find(String idName) {
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        if (id == 0)
            id = app.getResources().getIdentifier(idName, "id", "android");
        View view = id == 0 ? null : topWindow().findViewById(id);
        if (view == null)
            throw new IllegalArgumentException("no view " + idName);
        return view;
    }

    /**
     * allow | deny: the person's answer to the system dialog of the latest permission request,
     * delivered as Android does: the result of the dialog's activity, which also ends the request.
     */
    private void answerPermissions(boolean allow) {
        if (permissionIntent == null)
            throw new IllegalStateException("no permission request");
        String[] names = permissionIntent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] grants = new int[names.length];
        Arrays.fill(grants, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allow)
            shadowOf(app).grantPermissions(names);
        else
            shadowOf(app).denyPermissions(names);
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, grants);
        shadowOf(permissionActivity).receiveResult(permissionIntent, Activity.RESULT_OK, answer);
        permissionIntent = null;
    }

    /** pad ID VENDOR PRODUCT [vibrator] connects a game pad, unpad ID disconnects it; the app's listeners hear of it. */
    private void pad(List<String> tok) throws Exception {
        int id = Integer.parseInt(tok.get(1));
        InputManager im = (InputManager) app.getSystemService(Context.INPUT_SERVICE);
        if (tok.get(0).equals("pad"))
            shadowOf(im).addInputDevice(InputDeviceBuilder.newBuilder().setId(id).setName("pad " + id)
                    .setVendorId(Integer.parseInt(tok.get(2))).setProductId(Integer.parseInt(tok.get(3)))
                    .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK)
                    .setHasVibrator(tok.size() > 4 && tok.get(4).equals("vibrator")).build());
        else
            shadowOf(im).removeInputDevice(id);
        // What the input service does on a change: MSG_DEVICE_ADDED (1) or MSG_DEVICE_REMOVED (2) to each listener.
        Method send = InputManagerGlobal.class.getDeclaredMethod("sendMessageToInputDeviceListenersLocked", int.class, int.class);
        send.setAccessible(true);
        send.invoke(InputManagerGlobal.getInstance(), tok.get(0).equals("pad") ? 1 : 2, id);
    }

    /** key KEYCODE [DEVICE_ID [SCANCODE]]: a press and release, from the device's sources when it is known. */
    private void key(List<String> tok) {
        String name = tok.get(1);
        int code = name.matches("\\d+") ? Integer.parseInt(name)
                : KeyEvent.keyCodeFromString(name.startsWith("KEYCODE_") ? name : "KEYCODE_" + name);
        int deviceId = tok.size() > 2 ? Integer.parseInt(tok.get(2)) : 0;
        InputDevice device = InputDevice.getDevice(deviceId);
        int source = device != null ? device.getSources() : InputDevice.SOURCE_KEYBOARD;
        int scan = tok.size() > 3 ? Integer.parseInt(tok.get(3)) : 0;
        long now = SystemClock.uptimeMillis();
        Activity activity = top(false);
        activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0, 0, deviceId, scan, 0, source));
        activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0, 0, deviceId, scan, 0, source));
    }

    private void printViews(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        String id = "-";
        if (view.getId() != View.NO_ID) {
            try {
                id = view.getResources().getResourceEntryName(view.getId());
            } catch (Exception e) {
                id = String.valueOf(view.getId());
            }
        }
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + id + " " + view.getClass().getSimpleName() + text);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printViews(((ViewGroup) view).getChildAt(i), indent + "  ");
    }

    private void screen(String file) throws Exception {
        View root = topWindow();
        int w = Math.max(root.getWidth(), 1), h = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen " + file + " " + w + "x" + h);
    }

    private static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        collectTexts(view, sb);
        return sb.toString().trim();
    }

    private static void collectTexts(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            sb.append(sb.length() > 0 ? " | " : "").append(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectTexts(((ViewGroup) view).getChildAt(i), sb);
    }

    private Object proxy(Class<?> iface) throws Exception {
        java.lang.reflect.InvocationHandler handler = (p, m, a) -> {
            if (m.getDeclaringClass() == Object.class) {
                if (m.getName().equals("equals"))
                    return p == a[0];
                if (m.getName().equals("hashCode"))
                    return System.identityHashCode(p);
                return "proxy " + iface.getSimpleName();
            }
            StringBuilder sb = new StringBuilder();
            for (int i = 0; a != null && i < a.length; i++)
                sb.append(i > 0 ? ", " : "").append(describe(a[i]));
            System.out.println("proxy " + iface.getSimpleName() + "." + m.getName() + "(" + sb + ")");
            System.out.flush();
            Class<?> r = m.getReturnType();
            if (r == boolean.class)
                return false;
            if (r == void.class || !r.isPrimitive())
                return null;
            if (r == char.class)
                return (char) 0;
            return convert(0L, r);
        };
        return iface.isInterface() ? Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[] {iface}, handler) : subclass(iface, handler);
    }

    private Object invoke(Object obj, Class<?> cls, String name, List<Object> args) throws Throwable {
        List<Method> fits = new ArrayList<>();
        for (Method m : cls.getMethods())
            if (m.getName().equals(name) && (obj == null) == Modifier.isStatic(m.getModifiers()) && match(m, args) != null)
                fits.add(m);
        Method found = closest(fits, args);
        if (found != null) {
            found.setAccessible(true);
            try {
                return found.invoke(obj, match(found, args));
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
        // A Kotlin suspend function takes a Continuation last: the console waits for its answer.
        List<Object> withContinuation = new ArrayList<>(args);
        withContinuation.add(new Answer());
        fits.clear();
        for (Method m : cls.getMethods()) {
            Class<?>[] types = m.getParameterTypes();
            if (m.getName().equals(name) && (obj == null) == Modifier.isStatic(m.getModifiers()) && types.length > 0
                    && types[types.length - 1] == kotlin.coroutines.Continuation.class && match(m, withContinuation) != null)
                fits.add(m);
        }
        found = closest(fits, withContinuation);
        if (found != null) {
            found.setAccessible(true);
            Object r;
            try {
                r = found.invoke(obj, match(found, withContinuation));
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            return r == kotlin.coroutines.intrinsics.IntrinsicsKt.getCOROUTINE_SUSPENDED() ? ((Answer) withContinuation.get(args.size())).await() : r;
        }
        // A static field (Unity's GetStatic), e.g. a Kotlin object's INSTANCE
        if (obj == null && args.isEmpty()) {
            try {
                Field f = cls.getField(name);
                if (Modifier.isStatic(f.getModifiers()))
                    return f.get(null);
            } catch (NoSuchFieldException e) {
                // no such field either
            }
        }
        throw new NoSuchMethodException(cls.getName() + "." + name + " with " + args.size() + " argument(s)");
    }

    /** The continuation handed to a suspend function: keeps its answer until the console reads it. */
    private class Answer implements kotlin.coroutines.Continuation<Object> {
        private volatile boolean done;
        private volatile Object result;

        @Override
        public kotlin.coroutines.CoroutineContext getContext() {
            return kotlin.coroutines.EmptyCoroutineContext.INSTANCE;
        }

        @Override
        public void resumeWith(Object result) {
            this.result = result;
            done = true;
        }

        /** Runs the main looper until the answer came (30 s at most); a failure is thrown. */
        Object await() throws Throwable {
            long end = System.currentTimeMillis() + 30000;
            while (!done && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            if (!done)
                throw new IllegalStateException("no answer in 30 s");
            if (result instanceof kotlin.Result.Failure)
                throw ((kotlin.Result.Failure) result).exception;
            return result;
        }
    }

    private Object construct(Class<?> cls, List<Object> args) throws Throwable {
        List<Constructor<?>> fits = new ArrayList<>();
        for (Constructor<?> c : cls.getConstructors())
            if (match(c, args) != null)
                fits.add(c);
        Constructor<?> found = closest(fits, args);
        if (found != null) {
            try {
                return found.newInstance(match(found, args));
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
        throw new NoSuchMethodException("new " + cls.getName() + " with " + args.size() + " argument(s)");
    }

    /** Of the overloads that take the arguments, the closest (an integer goes to int, then long, short, byte, float,
     *  double; a value to its own class before a wider type), the same one in every run. */
    private static <E extends Executable> E closest(List<E> fits, List<Object> args) {
        return fits.stream().min(java.util.Comparator.comparingInt((E e) -> distance(e, args)).thenComparing(Object::toString)).orElse(null);
    }

    private static int distance(Executable e, List<Object> args) {
        Class<?>[] types = e.getParameterTypes();
        int d = 0;
        for (int i = 0; i < types.length; i++) {
            Object v = args.get(i);
            if (v instanceof Long || v instanceof Double) {
                List<Class<?>> order = v instanceof Long ? Arrays.asList(int.class, long.class, short.class, byte.class, float.class, double.class)
                        : Arrays.asList(double.class, float.class);
                int at = order.indexOf(types[i]);
                d += at >= 0 ? at : order.size();
            } else if (v != null && types[i] != v.getClass() && !types[i].isPrimitive()) {
                d++;
            }
        }
        return d;
    }

    private static Object[] match(Executable e, List<Object> args) {
        Class<?>[] types = e.getParameterTypes();
        if (types.length != args.size())
            return null;
        Object[] out = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            Object v = args.get(i);
            if (v == null) {
                if (types[i].isPrimitive())
                    return null;
                continue;
            }
            out[i] = convert(v, types[i]);
            if (out[i] == null)
                return null;
        }
        return out;
    }

    /** A literal in the parameter's type, or null when it does not fit. */
    private static Object convert(Object v, Class<?> t) {
        Class<?> box = t.isPrimitive() ? Arrays.asList(Integer.class, Long.class, Float.class, Double.class,
                Short.class, Byte.class, Boolean.class, Character.class).stream()
                .filter(b -> { try { return b.getField("TYPE").get(null) == t; } catch (Exception x) { return false; } })
                .findFirst().orElse(null) : t;
        if (box.isInstance(v))
            return v;
        if (v instanceof Number && Number.class.isAssignableFrom(box)) {
            Number n = (Number) v;
            boolean integral = v instanceof Long;
            if (box == Integer.class && integral) return n.intValue();
            if (box == Long.class && integral) return n.longValue();
            if (box == Short.class && integral) return n.shortValue();
            if (box == Byte.class && integral) return n.byteValue();
            if (box == Float.class) return n.floatValue();
            if (box == Double.class) return n.doubleValue();
        }
        if (v instanceof String && box == CharSequence.class)
            return v;
        return null;
    }

    private List<Object> args(List<String> tok, int from) throws Exception {
        List<Object> out = new ArrayList<>();
        for (int i = from; i < tok.size(); i++)
            out.add(value(tok.get(i)));
        return out;
    }

    private Object value(String t) throws Exception {
        if (t.startsWith("\u0000"))
            return t.substring(1);
        if (t.equals("null"))
            return null;
        if (t.startsWith("@") && t.contains("/"))
            return resource(t);
        if (t.equals("true") || t.equals("false"))
            return Boolean.valueOf(t);
        if (t.startsWith("$")) {
            if (!vars.containsKey(t.substring(1)))
                throw new IllegalArgumentException("no variable " + t);
            return vars.get(t.substring(1));
        }
        if (t.startsWith("class:"))
            return Class.forName(t.substring(6));
        if (t.matches("-?\\d+"))
            return Long.valueOf(t);
        if (t.matches("-?\\d*\\.\\d+([eE]-?\\d+)?"))
            return Double.valueOf(t);
        throw new IllegalArgumentException("not a value: " + t);
    }

    /** Splits a line on blanks; a quoted string (with \" and \n) is one token, marked by a leading NUL. */
    private static List<String> tokenize(String line) {
        List<String> out = new ArrayList<>();
        int i = 0;
        while (i < line.length()) {
            char c = line.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '"') {
                StringBuilder sb = new StringBuilder("\u0000");
                for (i++; i < line.length() && line.charAt(i) != '"'; i++) {
                    char d = line.charAt(i);
                    if (d == '\\' && i + 1 < line.length()) {
                        char e = line.charAt(++i);
                        sb.append(e == 'n' ? '\n' : e);
                    } else {
                        sb.append(d);
                    }
                }
                i++;
                out.add(sb.toString());
            } else {
                int start = i;
                while (i < line.length() && !Character.isWhitespace(line.charAt(i)))
                    i++;
                out.add(line.substring(start, i));
            }
        }
        return out;
    }

    /** A value as text: its own toString, or its public fields and getters when it has none. */
    private static String describe(Object v) {
        if (v == null)
            return "null";
        if (v.getClass().isArray()) {
            if (v instanceof Object[])
                return Arrays.deepToString((Object[]) v);
            StringBuilder sb = new StringBuilder("[");
            for (int i = 0; i < java.lang.reflect.Array.getLength(v); i++)
                sb.append(i > 0 ? ", " : "").append(java.lang.reflect.Array.get(v, i));
            return sb.append("]").toString();
        }
        try {
            if (v.getClass().getMethod("toString").getDeclaringClass() == Object.class) {
                StringBuilder sb = new StringBuilder(v.getClass().getSimpleName()).append(" {");
                for (Field f : v.getClass().getFields())
                    if (!Modifier.isStatic(f.getModifiers()) && !f.getName().startsWith("__"))
                        sb.append(" ").append(f.getName()).append("=").append(f.get(v));
                // and the values of its public getters (get.../is...), by name
                Method[] getters = v.getClass().getMethods();
                Arrays.sort(getters, java.util.Comparator.comparing(Method::getName));
                for (Method m : getters)
                    if (m.getDeclaringClass() != Object.class && !Modifier.isStatic(m.getModifiers()) && m.getParameterCount() == 0
                            && m.getReturnType() != void.class && m.getName().matches("(get|is)[A-Z].*"))
                        sb.append(" ").append(m.getName()).append("=").append(m.invoke(v));
                return sb.append(" }").toString();
            }
        } catch (Exception e) {
            // falls back to toString
        }
        return String.valueOf(v);
    }

    private static void printError(Throwable t) {
        while ((t instanceof InvocationTargetException || t instanceof RuntimeException && t.getCause() != null
                && t.getMessage() != null && t.getMessage().startsWith(t.getCause().getClass().getName())))
            t = t.getCause();
        System.out.println("error " + t.getClass().getName() + ": " + t.getMessage());
        System.out.flush();
    }

    // Resource ids and abstract-class proxies, for lines that inflate the SDK's views and hand them
    // listeners: `new android.app.Dialog $activity`, `static android.view.View inflate $activity
    // @layout/NAME null`, `$l = proxy ABSTRACT_CLASS`.

    /** @TYPE/NAME (or @android:TYPE/NAME): the id of a resource of the app (or of Android). */
    private Object resource(String t) {
        boolean android = t.startsWith("@android:");
        String[] typeName = t.substring(android ? 9 : 1).split("/", 2);
        int id = app.getResources().getIdentifier(typeName[1], typeName[0], android ? "android" : app.getPackageName());
        if (id == 0)
            throw new IllegalArgumentException("no resource " + t);
        return Long.valueOf(id);
    }

    private static int subclasses;

    /**
     * An object of a made-up subclass of an abstract class (its no-argument constructor), whose
     * abstract methods go to the handler, as a Proxy's do for an interface.
     */
    private static Object subclass(Class<?> base, java.lang.reflect.InvocationHandler handler) throws Exception {
        Map<String, Method> bySignature = new java.util.LinkedHashMap<>();
        for (Class<?> c = base; c != null; c = c.getSuperclass())
            for (Method m : c.getDeclaredMethods())
                bySignature.putIfAbsent(m.getName() + Arrays.toString(m.getParameterTypes()), m);
        for (Method m : base.getMethods())
            bySignature.putIfAbsent(m.getName() + Arrays.toString(m.getParameterTypes()), m);
        List<Method> methods = new ArrayList<>();
        for (Method m : bySignature.values())
            if (Modifier.isAbstract(m.getModifiers()))
                methods.add(m);
        String name = base.getName().replace('.', '/') + "$Console" + (++subclasses);
        String superName = org.objectweb.asm.Type.getInternalName(base);
        String handlerType = "Ljava/lang/reflect/InvocationHandler;", methodsType = "[Ljava/lang/reflect/Method;";
        org.objectweb.asm.ClassWriter cw = new org.objectweb.asm.ClassWriter(org.objectweb.asm.ClassWriter.COMPUTE_MAXS);
        cw.visit(org.objectweb.asm.Opcodes.V1_8, Modifier.PUBLIC | 0x20 /* ACC_SUPER */, name, null, superName, null);
        cw.visitField(Modifier.PUBLIC | Modifier.STATIC, "handler", handlerType, null, null).visitEnd();
        cw.visitField(Modifier.PUBLIC | Modifier.STATIC, "methods", methodsType, null, null).visitEnd();
        org.objectweb.asm.MethodVisitor mv = cw.visitMethod(Modifier.PUBLIC, "<init>", "()V", null, null);
        mv.visitCode();
        mv.visitVarInsn(org.objectweb.asm.Opcodes.ALOAD, 0);
        mv.visitMethodInsn(org.objectweb.asm.Opcodes.INVOKESPECIAL, superName, "<init>", "()V", false);
        mv.visitInsn(org.objectweb.asm.Opcodes.RETURN);
        mv.visitMaxs(0, 0);
        mv.visitEnd();
        for (int i = 0; i < methods.size(); i++) {
            Method m = methods.get(i);
            mv = cw.visitMethod(m.getModifiers() & (Modifier.PUBLIC | Modifier.PROTECTED), m.getName(),
                    org.objectweb.asm.Type.getMethodDescriptor(m), null, null);
            mv.visitCode();
            // handler.invoke(this, methods[i], new Object[] {args...})
            mv.visitFieldInsn(org.objectweb.asm.Opcodes.GETSTATIC, name, "handler", handlerType);
            mv.visitVarInsn(org.objectweb.asm.Opcodes.ALOAD, 0);
            mv.visitFieldInsn(org.objectweb.asm.Opcodes.GETSTATIC, name, "methods", methodsType);
            mv.visitLdcInsn(i);
            mv.visitInsn(org.objectweb.asm.Opcodes.AALOAD);
            Class<?>[] params = m.getParameterTypes();
            mv.visitLdcInsn(params.length);
            mv.visitTypeInsn(org.objectweb.asm.Opcodes.ANEWARRAY, "java/lang/Object");
            for (int j = 0, slot = 1; j < params.length; j++) {
                org.objectweb.asm.Type type = org.objectweb.asm.Type.getType(params[j]);
                mv.visitInsn(org.objectweb.asm.Opcodes.DUP);
                mv.visitLdcInsn(j);
                mv.visitVarInsn(type.getOpcode(org.objectweb.asm.Opcodes.ILOAD), slot);
                slot += type.getSize();
                if (params[j].isPrimitive()) {
                    Class<?> box = java.lang.invoke.MethodType.methodType(params[j]).wrap().returnType();
                    mv.visitMethodInsn(org.objectweb.asm.Opcodes.INVOKESTATIC, org.objectweb.asm.Type.getInternalName(box), "valueOf",
                            "(" + type.getDescriptor() + ")" + org.objectweb.asm.Type.getDescriptor(box), false);
                }
                mv.visitInsn(org.objectweb.asm.Opcodes.AASTORE);
            }
            mv.visitMethodInsn(org.objectweb.asm.Opcodes.INVOKEINTERFACE, "java/lang/reflect/InvocationHandler", "invoke",
                    "(Ljava/lang/Object;Ljava/lang/reflect/Method;[Ljava/lang/Object;)Ljava/lang/Object;", true);
            Class<?> r = m.getReturnType();
            org.objectweb.asm.Type rt = org.objectweb.asm.Type.getType(r);
            if (r == void.class) {
                mv.visitInsn(org.objectweb.asm.Opcodes.POP);
            } else if (r.isPrimitive()) {
                Class<?> box = java.lang.invoke.MethodType.methodType(r).wrap().returnType();
                mv.visitTypeInsn(org.objectweb.asm.Opcodes.CHECKCAST, org.objectweb.asm.Type.getInternalName(box));
                mv.visitMethodInsn(org.objectweb.asm.Opcodes.INVOKEVIRTUAL, org.objectweb.asm.Type.getInternalName(box), r.getName() + "Value",
                        "()" + rt.getDescriptor(), false);
            } else {
                mv.visitTypeInsn(org.objectweb.asm.Opcodes.CHECKCAST, rt.getInternalName());
            }
            mv.visitInsn(rt.getOpcode(org.objectweb.asm.Opcodes.IRETURN));
            mv.visitMaxs(0, 0);
            mv.visitEnd();
        }
        cw.visitEnd();
        Class<?> cls = java.lang.invoke.MethodHandles.privateLookupIn(base, java.lang.invoke.MethodHandles.lookup()).defineClass(cw.toByteArray());
        cls.getField("handler").set(null, handler);
        cls.getField("methods").set(null, methods.toArray(new Method[0]));
        return cls.getConstructor().newInstance();
    }
}
