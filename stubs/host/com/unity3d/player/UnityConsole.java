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
import com.callalin.standin.CrashReportServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
    private final Map<Activity, Object[]> callers = new HashMap<>();
    private Application app;
    private int toastsSeen;
    private int dialogsSeen;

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
        app = RuntimeEnvironment.getApplication();
        // A device on Wi-Fi has a DHCP lease; Robolectric's WifiManager has none until one is set.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(new DhcpInfo());
        // Android gives each app a 64-bit ANDROID_ID in hex; Robolectric leaves it unset.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, Long.toHexString(new java.security.SecureRandom().nextLong()));
        // Android serves each installed app's icon by package name; Robolectric's package manager has none.
        shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(), app.getApplicationInfo().loadIcon(app.getPackageManager()));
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
                find(tok.get(1)).performClick();
                result = null;
                hasResult = false;
                break;
            case "type":
                ((TextView) find(tok.get(1))).setText((String) value(tok.get(2)));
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
                top(false).onBackPressed();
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
                    System.out.println("activity " + intent.getAction());
                    continue;
                }
                try {
                    Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                    Activity caller = top(false);
                    Activity started = Robolectric.buildActivity(cls, intent).setup().get();
                    callers.put(started, new Object[] {caller, intent});
                    activities.add(started);
                    System.out.println("activity " + cls.getName());
                } catch (Throwable t) {
                    printError(t);
                }
            }
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                more = true;
                try {
                    Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                    Robolectric.buildService(cls, intent).create().startCommand(0, 1);
                    System.out.println("service " + cls.getName());
                } catch (Throwable t) {
                    printError(t);
                }
            }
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

    /** An activity that finished hands its result to the one that started it for a result. */
    private boolean deliverResults() {
        boolean delivered = false;
        for (Activity a : new ArrayList<>(callers.keySet())) {
            if (!a.isFinishing())
                continue;
            Object[] caller = callers.remove(a);
            try {
                shadowOf((Activity) caller[0]).receiveResult((Intent) caller[1], shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
                delivered = true;
            } catch (RuntimeException e) {
                // started without a result request
            }
        }
        return delivered;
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
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing())
            return dialog.getWindow().getDecorView();
        return top(false).getWindow().getDecorView();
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

    /** allow | deny: the person's answer to the system dialog of the latest permission request. */
    private void answerPermissions(boolean allow) {
        Activity activity = top(false);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null)
            throw new IllegalStateException("no permission request");
        int[] grants = new int[request.requestedPermissions.length];
        Arrays.fill(grants, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allow)
            shadowOf(app).grantPermissions(request.requestedPermissions);
        else
            shadowOf(app).denyPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, grants);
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

    private Object proxy(Class<?> iface) {
        return Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[] {iface}, (p, m, a) -> {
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
        });
    }

    private Object invoke(Object obj, Class<?> cls, String name, List<Object> args) throws Throwable {
        for (Method m : cls.getMethods()) {
            if (!m.getName().equals(name) || (obj == null) != Modifier.isStatic(m.getModifiers()))
                continue;
            Object[] converted = match(m, args);
            if (converted == null)
                continue;
            m.setAccessible(true);
            try {
                return m.invoke(obj, converted);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
        // A Kotlin suspend function takes a Continuation last: the console waits for its answer.
        List<Object> withContinuation = new ArrayList<>(args);
        withContinuation.add(new Answer());
        for (Method m : cls.getMethods()) {
            Class<?>[] types = m.getParameterTypes();
            if (!m.getName().equals(name) || (obj == null) != Modifier.isStatic(m.getModifiers())
                    || types.length == 0 || types[types.length - 1] != kotlin.coroutines.Continuation.class)
                continue;
            Object[] converted = match(m, withContinuation);
            if (converted == null)
                continue;
            m.setAccessible(true);
            Object r;
            try {
                r = m.invoke(obj, converted);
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
        for (Constructor<?> c : cls.getConstructors()) {
            Object[] converted = match(c, args);
            if (converted == null)
                continue;
            try {
                return c.newInstance(converted);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
        throw new NoSuchMethodException("new " + cls.getName() + " with " + args.size() + " argument(s)");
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

    /** A value as text: its own toString, or its public fields when it has none. */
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
}
