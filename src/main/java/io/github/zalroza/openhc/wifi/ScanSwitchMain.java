package io.github.zalroza.openhc.wifi;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Runs one Wi-Fi scanning operation (pause, restore or check) as the shell or root user through
 * the wifiscanner service's setScanningEnabled, and prints the result as a single line.
 */
public final class ScanSwitchMain {
    public static final String HEADER = "OPENHC_SCAN_SWITCH";
    public static final String PAUSE = "pause";
    public static final String RESTORE = "restore";
    public static final String CHECK = "check";

    private static final long DEADLINE_MS = 10000L;

    private ScanSwitchMain() {
    }

    public static void main(String[] args) {
        HotspotSwitchMain.armDeadline("openhc-scan-switch-deadline", DEADLINE_MS);

        String state = "FAILED";
        String detail = "-";
        try {
            int uid = android.os.Process.myUid();
            if (uid != HotspotSwitchMain.SHELL_UID && uid != HotspotSwitchMain.ROOT_UID) {
                state = "DENIED";
            } else if (args.length != 1 || (!PAUSE.equals(args[0]) && !RESTORE.equals(args[0]) && !CHECK.equals(args[0]))) {
                state = "FAILED";
            } else {
                Object scanner = HotspotSwitchMain.service("wifiscanner", "android.net.wifi.IWifiScanner$Stub");
                Method setEnabled = scanner == null ? null : HotspotSwitchMain.find(scanner, "setScanningEnabled",
                        boolean.class, int.class, String.class);
                if (setEnabled == null) {
                    state = "UNSUPPORTED";
                } else if (CHECK.equals(args[0])) {
                    state = "READY";
                } else {
                    // The service answers false when the caller lacks the permission to switch
                    // scanning.
                    boolean enable = RESTORE.equals(args[0]);
                    Object done = setEnabled.invoke(scanner, enable, android.os.Process.myTid(), HotspotSwitchMain.SHELL_PACKAGE);
                    state = Boolean.TRUE.equals(done) ? "DONE" : "DENIED";
                    detail = "enabled=" + enable;
                }
            }
        } catch (InvocationTargetException exception) {
            state = exception.getTargetException() instanceof SecurityException ? "DENIED" : "FAILED";
        } catch (Throwable ignored) {
            state = "FAILED";
        }

        System.out.println(HEADER + "|" + state + "|" + detail);
        System.exit(0);
    }
}
