/*
 * Starts, stops or checks Wi-Fi tethering by calling the hidden wifi and connectivity system
 * services through reflection, then prints one line in the form HEADER|state|detail. main checks
 * the caller's uid and its single argument, looks up both services and four methods, and then
 * reports READY, stops tethering, or hands off to start, which polls until the hotspot is up. A
 * daemon thread armed first forces exit status 2 if the work blocks past DEADLINE_MS; otherwise
 * main exits with status 0, so callers must read the printed state rather than the exit code.
 */
package io.github.zalroza.openhc.wifi;

import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs one Wi-Fi hotspot operation (start, stop or check) as the shell or root user
 * and prints the result as a single line.
 */
public final class HotspotSwitchMain {
    public static final String HEADER = "OPENHC_HOTSPOT_SWITCH";
    public static final String START = "start";
    public static final String STOP = "stop";
    public static final String CHECK = "check";

    static final String SHELL_PACKAGE = "com.android.shell";
    static final int SHELL_UID = 2000;
    static final int ROOT_UID = 0;
    private static final int TETHERING_WIFI = 0;
    /**
     * Value left in the callback holder when no result arrives, so a silent service is treated
     * like success and settled by polling.
     */
    private static final int NO_ANSWER = Integer.MIN_VALUE;
    private static final int AP_ENABLING = 12;
    private static final int AP_ENABLED = 13;
    private static final int AP_FAILED = 14;

    private static final long RESULT_WAIT_MS = 3000L;
    private static final long ENABLE_WAIT_MS = 6000L;
    private static final long POLL_MS = 200L;
    /**
     * Longer than RESULT_WAIT_MS plus ENABLE_WAIT_MS (9000 ms), so start's own timeout can still
     * print before the forced exit.
     */
    private static final long DEADLINE_MS = 10000L;

    private HotspotSwitchMain() {
    }

    public static void main(String[] args) {
        armDeadline("openhc-hotspot-switch-deadline", DEADLINE_MS);

        String state = "FAILED";
        String detail = "-";
        try {
            int uid = android.os.Process.myUid();
            // Only shell (2000) or root (0) may continue; any other uid gets DENIED without
            // touching any service.
            if (uid != SHELL_UID && uid != ROOT_UID) {
                state = "DENIED";
            } else if (args.length != 1 || (!START.equals(args[0]) && !STOP.equals(args[0]) && !CHECK.equals(args[0]))) {
                state = "FAILED";
            } else {
                Object wifi = service("wifi", "android.net.wifi.IWifiManager$Stub");
                Object connectivity = service("connectivity", "android.net.IConnectivityManager$Stub");
                Method getApState = wifi == null ? null : find(wifi, "getWifiApEnabledState");
                Method getTethered = connectivity == null ? null : find(connectivity, "getTetheredIfaces");
                Method start = connectivity == null ? null : find(connectivity, "startTethering",
                        int.class, ResultReceiver.class, boolean.class, String.class);
                Method stop = connectivity == null ? null : find(connectivity, "stopTethering",
                        int.class, String.class);
                // All four methods must match exactly, even for check, so READY means start and
                // stop can both be attempted on this platform.
                if (getApState == null || getTethered == null || start == null || stop == null) {
                    state = "UNSUPPORTED";
                } else if (CHECK.equals(args[0])) {
                    state = "READY";
                } else if (STOP.equals(args[0])) {
                    // Reports DONE as soon as the call returns, without reading the hotspot state
                    // back.
                    stop.invoke(connectivity, TETHERING_WIFI, SHELL_PACKAGE);
                    state = "DONE";
                } else {
                    String[] result = start(wifi, getApState, connectivity, getTethered, start);
                    state = result[0];
                    detail = result[1];
                }
            }
        } catch (InvocationTargetException exception) {
            // Reflection wraps exceptions thrown by the service; a SecurityException becomes
            // DENIED and anything else becomes FAILED.
            state = exception.getTargetException() instanceof SecurityException ? "DENIED" : "FAILED";
        } catch (Throwable ignored) {
            state = "FAILED";
        }

        // Example: "OPENHC_HOTSPOT_SWITCH|DONE|state=13"; detail stays "-" unless start supplied
        // one.
        System.out.println(HEADER + "|" + state + "|" + detail);
        System.exit(0);
    }

    private static String[] start(Object wifi, Method getApState, Object connectivity,
            Method getTethered, Method startTethering) throws Exception {
        // Returns {state, detail}; an enabling hotspot counts as already on, so start is not
        // requested twice.
        int current = (Integer) getApState.invoke(wifi);
        if (current == AP_ENABLED || current == AP_ENABLING) {
            return new String[]{"ALREADY_ON", "state=" + current};
        }

        final AtomicInteger callbackCode = new AtomicInteger(NO_ANSWER);
        final CountDownLatch answered = new CountDownLatch(1);
        // A null handler makes onReceiveResult run on the binder thread, so no Looper is needed in
        // this process.
        ResultReceiver receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                callbackCode.set(resultCode);
                answered.countDown();
            }
        };
        startTethering.invoke(connectivity, TETHERING_WIFI, receiver, false, SHELL_PACKAGE);
        // The await result is ignored: after a timeout the holder still has NO_ANSWER and
        // execution moves on to polling.
        answered.await(RESULT_WAIT_MS, TimeUnit.MILLISECONDS);
        int code = callbackCode.get();
        // Example: a result of 0 or no answer continues, while a result of 5 returns FAILED with
        // "code=5".
        if (code != NO_ANSWER && code != 0) {
            return new String[]{"FAILED", "code=" + code};
        }

        long deadline = System.currentTimeMillis() + ENABLE_WAIT_MS;
        while (System.currentTimeMillis() < deadline) {
            current = (Integer) getApState.invoke(wifi);
            if (current == AP_FAILED) {
                return new String[]{"FAILED", "state=" + current};
            }
            String[] interfaces = (String[]) getTethered.invoke(connectivity);
            // Success requires both the enabled state and at least one tethered interface in the
            // same poll.
            if (current == AP_ENABLED && interfaces != null && interfaces.length > 0) {
                return new String[]{"DONE", "state=" + current};
            }
            Thread.sleep(POLL_MS);
        }
        // Reached after about 30 polls of 200 ms; the detail shows the last state that was read.
        return new String[]{"FAILED", "timeout state=" + current};
    }

    /** Forces the process to exit if the operation hangs. */
    static void armDeadline(String name, final long millis) {
        Thread deadline = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(millis);
                } catch (InterruptedException interrupted) {
                    return;
                }
                // Status 2 marks a hang, unlike the 0 that main uses on every path it completes.
                System.exit(2);
            }
        }, name);
        // As a daemon, this thread does not keep the process alive once the main thread is done.
        deadline.setDaemon(true);
        deadline.start();
    }

    static Object service(String name, String stub) throws Exception {
        // ServiceManager is hidden API, so it is reached by reflection; a missing service yields a
        // non-IBinder result and this method returns null.
        Object binder = Class.forName("android.os.ServiceManager").getMethod("getService", String.class).invoke(null, name);
        if (!(binder instanceof IBinder)) {
            return null;
        }
        return Class.forName(stub).getMethod("asInterface", IBinder.class).invoke(null, binder);
    }

    static Method find(Object target, String name, Class<?>... types) {
        for (Method method : target.getClass().getMethods()) {
            // Parameter types must match exactly and in order, so with no types given only a
            // zero-argument overload is matched; the first match in getMethods order wins.
            if (name.equals(method.getName()) && Arrays.equals(method.getParameterTypes(), types)) {
                return method;
            }
        }
        return null;
    }
}
