/*
 * Handles the four actions that drive high brightness mode: AUTO flips the auto-mode flag,
 * TOGGLE_HBM switches HBM based on its current state, and HBM_ON and HBM_OFF force it. The
 * "path_type" preference picks how the panel is driven: 1 writes the fb0 hbm node, 2 pins the
 * panel brightness and auto_brightness nodes, 3 writes the raw brightness node, and any other
 * value goes through SysFile's system-brightness helpers. Each path records the result in the
 * "Enabled" preference and saves the prior brightness where it can be restored. After the gates
 * pass, it broadcasts AUTO and the HBM state locally, refreshes widgets and updates the
 * notification.
 */
package flar2.hbmwidget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import flar2.hbmwidget.utils.Prefs;
import flar2.hbmwidget.utils.SysFile;

public class HBMReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        String action = intent.getAction();
        // Returns without touching any state or sending any update unless MainApp's stored value
        // matches the saved "check" pref. The same silent exit applies when "disable_in_powersave"
        // is set and the device is in power-save mode.
        if (MainApp.getStoredValue() != Prefs.getInt("check")) return;
        if (Prefs.getBoolean("disable_in_powersave") && SysFile.isPowerSaveMode(context)) return;
        // AUTO is a pure toggle of the stored flag, which is why the auto tile sends it for both
        // on and off.
        if ("flar2.hbmwidget.AUTO".equals(action)) {
            if (!Prefs.getBoolean("flar2.hbmwidget.AUTO")) {
                Prefs.putBoolean("flar2.hbmwidget.AUTO", true);
            } else {
                Prefs.putBoolean("flar2.hbmwidget.AUTO", false);
            }
        } else if ("flar2.hbmwidget.TOGGLE_HBM".equals(action)) {
            switch (Prefs.getInt("path_type")) {
                case 1:
                    String hbmMode = SysFile.readFile("/sys/devices/virtual/graphics/fb0/hbm");
                    // The node may report a bare "1" or "0" or one of two exact longer status
                    // texts. Each of these maps to a plain write of "0" (off) or "1" (on), with
                    // auto brightness set to the opposite.
                    switch (hbmMode.trim()) {

                        case "1":
                        case "HBM mode = 10-->HBM OFF1-->HBM ON":
                            SysFile.writeFile("0", "/sys/devices/virtual/graphics/fb0/hbm");
                            Prefs.putBoolean("Enabled", false);
                            SysFile.enableAutoBrightness(context);
                            break;
                        case "0":
                        case "HBM mode = 00-->HBM OFF1-->HBM ON":
                            SysFile.writeFile("1", "/sys/devices/virtual/graphics/fb0/hbm");
                            Prefs.putBoolean("Enabled", true);
                            SysFile.disableAutoBrightness(context);
                            break;
                        // Other node formats report "max brightness level = N". Levels 0 and 1
                        // write "2" and count as on, while level 2 writes "1" and counts as off.
                        // For example, "max brightness level = 1" writes "2" and sets Enabled to
                        // true. Any unrecognised text writes "0" and counts as off.
                        default:
                            if (hbmMode.contains("max brightness level = 0")) {
                                SysFile.writeFile("2", "/sys/devices/virtual/graphics/fb0/hbm");
                                Prefs.putBoolean("Enabled", true);
                                SysFile.disableAutoBrightness(context);
                            } else if (hbmMode.contains("max brightness level = 1")) {
                                SysFile.writeFile("2", "/sys/devices/virtual/graphics/fb0/hbm");
                                Prefs.putBoolean("Enabled", true);
                                SysFile.disableAutoBrightness(context);
                            } else if (hbmMode.contains("max brightness level = 2")) {
                                SysFile.writeFile("1", "/sys/devices/virtual/graphics/fb0/hbm");
                                Prefs.putBoolean("Enabled", false);
                                SysFile.enableAutoBrightness(context);
                            } else {
                                SysFile.writeFile("0", "/sys/devices/virtual/graphics/fb0/hbm");
                                Prefs.putBoolean("Enabled", false);
                                SysFile.enableAutoBrightness(context);
                            }
                            break;
                    }
                    break;
                case 2:
                    String autoBrightness = SysFile.readFile("/sys/class/backlight/panel/auto_brightness");
                    // An auto_brightness value containing "7" counts as HBM on. Turning on saves
                    // the current brightness and auto_brightness text before overwriting them with
                    // 255 and 7, so the off branch can write them back verbatim.
                    if (!autoBrightness.contains("7")) {
                        String brightness = SysFile.readFile("/sys/class/backlight/panel/brightness");
                        SysFile.writeFile("255", "/sys/class/backlight/panel/brightness");
                        SysFile.writeFile("7", "/sys/class/backlight/panel/auto_brightness");
                        Prefs.putString("last_brightness", brightness);
                        Prefs.putString("last_auto_brightness", autoBrightness);
                        Prefs.putBoolean("Enabled", true);
                        SysFile.disableAutoBrightness(context);
                    } else if (autoBrightness.contains("7")) {
                        // Writes back the values saved by the on branch. If nothing was saved yet,
                        // the defaults seeded by HBMService.initPrefs are used instead.
                        SysFile.writeFile(Prefs.getString("last_auto_brightness"), "/sys/class/backlight/panel/auto_brightness");
                        SysFile.writeFile(Prefs.getString("last_brightness"), "/sys/class/backlight/panel/brightness");
                        Prefs.putBoolean("Enabled", false);
                        SysFile.enableAutoBrightness(context);
                    }

                    break;
                case 3:
                    String brightness = SysFile.readFile("/sys/class/backlight/panel/brightness");
                    int level;
                    try {
                        // A non-numeric brightness reading ends the whole broadcast, so the
                        // trailing state broadcasts, widget refresh and notification update are
                        // all skipped too.
                        level = Integer.parseInt(brightness);
                    } catch (Exception ignored) {
                        return;
                    }
                    // A level at or above the stored maximum counts as on, so this branch turns
                    // HBM off by restoring the saved level. It falls back to 150 when the saved
                    // level is 0 or not an integer; for example, the initPrefs default "0" writes
                    // "150".
                    if (level >= Prefs.getInt("max_brightness")) {
                        SysFile.enableAutoBrightness(context);
                        try {
                            int lastBrightness = Integer.parseInt(Prefs.getString("last_brightness"));
                            if (lastBrightness != 0) {
                                SysFile.writeFile(lastBrightness + "", "/sys/class/backlight/panel/brightness");
                            } else {
                                SysFile.writeFile("150", "/sys/class/backlight/panel/brightness");
                            }
                        } catch (Exception ignored) {
                            SysFile.writeFile("150", "/sys/class/backlight/panel/brightness");
                        }
                        Prefs.putBoolean("Enabled", false);
                    } else {
                        SysFile.disableAutoBrightness(context);
                        // The maximum is written 200 ms after auto brightness is disabled, on a
                        // Handler bound to the thread running onReceive. If reading max_brightness
                        // throws, 255 is written instead.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    SysFile.writeFile(Prefs.getInt("max_brightness") + "", "/sys/class/backlight/panel/brightness");
                                } catch (Exception ignored) {
                                    SysFile.writeFile("255", "/sys/class/backlight/panel/brightness");

                                }
                            }
                        }, 200);
                        // Stores the level read before the change, which is what the off branches
                        // parse and restore.
                        Prefs.putString("last_brightness", brightness);
                        Prefs.putBoolean("Enabled", true);
                    }
                    break;
                default:
                    // Compares the system brightness setting with the stored maximum: below it,
                    // HBM is turned on through restoreMaxBrightness; otherwise the previous level
                    // is restored.
                    if (SysFile.getScreenBrightness(context) < Prefs.getInt("max_brightness")) {
                        SysFile.disableAutoBrightness(context);
                        SysFile.restoreMaxBrightness(context);
                        Prefs.putBoolean("Enabled", true);
                    } else {
                        SysFile.restorePrevBrightness(context);
                        SysFile.enableAutoBrightness(context);
                        Prefs.putBoolean("Enabled", false);
                    }
                    break;


            }


        } else if ("flar2.hbmwidget.HBM_ON".equals(action)) {
            switch (Prefs.getInt("path_type")) {
                case 1:
                    String hbmMode = SysFile.readFile("/sys/devices/virtual/graphics/fb0/hbm");
                    // Writes "2" for the "max brightness level" node format and "1" for the plain
                    // 0/1 format, marking HBM on either way.
                    if (hbmMode.contains("max brightness level")) {
                        SysFile.writeFile("2", "/sys/devices/virtual/graphics/fb0/hbm");
                    } else {
                        SysFile.writeFile("1", "/sys/devices/virtual/graphics/fb0/hbm");
                    }
                    Prefs.putBoolean("Enabled", true);
                    SysFile.disableAutoBrightness(context);
                    break;
                case 2:
                    // Unlike the toggle, this path does not check the current state before saving
                    // the old values and overwriting the nodes.
                    String brightness = SysFile.readFile("/sys/class/backlight/panel/brightness");
                    String autoBrightness = SysFile.readFile("/sys/class/backlight/panel/auto_brightness");
                    SysFile.writeFile("255", "/sys/class/backlight/panel/brightness");
                    SysFile.writeFile("7", "/sys/class/backlight/panel/auto_brightness");
                    Prefs.putString("last_brightness", brightness);
                    Prefs.putString("last_auto_brightness", autoBrightness);
                    Prefs.putBoolean("Enabled", true);
                    SysFile.disableAutoBrightness(context);
                    break;
                case 3:
                    SysFile.disableAutoBrightness(context);
                    String currentBrightness = SysFile.readFile("/sys/class/backlight/panel/brightness");
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                SysFile.writeFile(Prefs.getInt("max_brightness") + "", "/sys/class/backlight/panel/brightness");
                            } catch (Exception ignored) {
                                SysFile.writeFile("255", "/sys/class/backlight/panel/brightness");

                            }
                        }
                    }, 200);
                    Prefs.putString("last_brightness", currentBrightness);
                    Prefs.putBoolean("Enabled", true);
                    break;

                default:
                    SysFile.getScreenBrightness(context);
                    SysFile.disableAutoBrightness(context);
                    SysFile.restoreMaxBrightness(context);
                    Prefs.putBoolean("Enabled", true);
                    break;


            }


        } else if ("flar2.hbmwidget.HBM_OFF".equals(action)) {
            switch (Prefs.getInt("path_type")) {
                case 1:
                    // A forced off always writes "0", whatever format the node reports.
                    SysFile.writeFile("0", "/sys/devices/virtual/graphics/fb0/hbm");
                    Prefs.putBoolean("Enabled", false);
                    SysFile.enableAutoBrightness(context);
                    break;
                case 2:
                    SysFile.writeFile(Prefs.getString("last_auto_brightness"), "/sys/class/backlight/panel/auto_brightness");
                    SysFile.writeFile(Prefs.getString("last_brightness"), "/sys/class/backlight/panel/brightness");
                    Prefs.putBoolean("Enabled", false);
                    SysFile.enableAutoBrightness(context);
                    break;
                case 3:
                    try {
                        // Uses the same restore rule as the toggle's off branch: the saved level,
                        // or 150 when it is 0 or cannot be parsed.
                        int lastBrightness = Integer.parseInt(Prefs.getString("last_brightness"));
                        if (lastBrightness != 0) {
                            SysFile.writeFile(lastBrightness + "", "/sys/class/backlight/panel/brightness");
                        } else {
                            SysFile.writeFile("150", "/sys/class/backlight/panel/brightness");
                        }
                    } catch (Exception ignored) {
                        SysFile.writeFile("150", "/sys/class/backlight/panel/brightness");
                    }
                    Prefs.putBoolean("Enabled", false);
                    SysFile.enableAutoBrightness(context);
                    break;
                default:
                    SysFile.restorePrevBrightness(context);
                    SysFile.enableAutoBrightness(context);
                    Prefs.putBoolean("Enabled", false);
                    break;
            }

        }

        // Sent after every action that passes the gates, including unknown ones, so local
        // listeners re-read the auto flag even when nothing changed.
        final Intent autoIntent = new Intent();
        autoIntent.setAction("flar2.hbmwidget.AUTO");
        LocalBroadcastManager.getInstance(context).sendBroadcast(autoIntent);

        final Intent stateIntent = new Intent();
        // The state broadcast is built from the final Enabled value and sent 250 ms later, after
        // the 200 ms delayed brightness write used by path 3.
        if (Prefs.getBoolean("Enabled")) {
            stateIntent.setAction("flar2.hbmwidget.HBM_ON");
        } else {
            stateIntent.setAction("flar2.hbmwidget.HBM_OFF");
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                LocalBroadcastManager.getInstance(context).sendBroadcast(stateIntent);
            }
        }, 250);

        // Widgets and the notification are rebuilt from the updated prefs; the notification is
        // shown or cancelled according to "show_notif".
        SysFile.refreshWidgets(context);
        HBMService.showNotification(context, Prefs.getBoolean("show_notif"));

    }


}
