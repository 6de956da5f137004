package flar2.hbmwidget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import flar2.hbmwidget.utils.Prefs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/**
 * Test helper: the phone's sysfs nodes under $DEVICE_ROOT (read by stubs/bin/su), a known set of
 * prefs, and waiting on what the app does on other threads.
 */
final class Device {

    static final String HBM = "/sys/devices/virtual/graphics/fb0/hbm";
    static final String AUTO_BRIGHTNESS = "/sys/class/backlight/panel/auto_brightness";
    static final String BRIGHTNESS = "/sys/class/backlight/panel/brightness";
    static final String MAX_BRIGHTNESS = "/sys/class/backlight/panel/max_brightness";

    private Device() {
    }

    static File file(String path) {
        return new File(System.getenv("DEVICE_ROOT") + path);
    }

    /** Removes every node and sets the prefs that the jobs read to a known state. */
    static void reset() throws Exception {
        deleteAll(file("/sys"));
        file("/sys").mkdirs();
        Prefs.putInt("check", 17799);
        Prefs.putBoolean("disable_in_powersave", false);
        Prefs.putBoolean("disable_autobrightness", false);
        Prefs.putBoolean("flar2.hbmwidget.AUTO", false);
        Prefs.putBoolean("flar2.hbmwidget.AUTO_SAVED", false);
        Prefs.putBoolean("Enabled", false);
        Prefs.putBoolean("show_notif", false);
        Prefs.putBoolean("retain", false);
        Prefs.putBoolean("calibrated", true);
        Prefs.putBoolean("first_run", true);
        Prefs.putBoolean("first_run_setup2", true);
        Prefs.putBoolean("rooted", true);
        Prefs.putInt("path_type", 1);
        Prefs.putInt("clicks", 0);
        Prefs.putLong("time", 0);
    }

    static void node(String path, String content) throws Exception {
        File file = file(path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), (content + "\n").getBytes(StandardCharsets.UTF_8));
    }

    static String read(String path) throws Exception {
        return new String(Files.readAllBytes(file(path).toPath()), StandardCharsets.UTF_8).trim();
    }

    /** The class name of the next activity that the app started, or null. */
    static String nextStarted(Application app) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /** Idles the main looper until the condition holds, for at most 10 s. */
    static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    private static void deleteAll(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) deleteAll(child);
        file.delete();
    }
}
