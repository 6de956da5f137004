/*
 * Brightness and root helpers used by ScreenOnReceiver and other code. Sysfs nodes are read and
 * written through Shell as root. System brightness and its auto mode go through Settings.System,
 * which on Android M and later needs the write-settings permission; without it these methods open
 * the permission screen instead. detectBrightnessPath picks a path_type from root status and which
 * nodes exist, and records max_brightness, either from the panel's max file or through
 * calibrateMaxBrightness. Other methods and ScreenOnReceiver read these preferences to decide how
 * to raise and restore brightness.
 */
package flar2.hbmwidget.utils;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.Toast;

import flar2.hbmwidget.HBMAutoTileService;
import flar2.hbmwidget.HBMService;
import flar2.hbmwidget.HBMTileService;
import flar2.hbmwidget.Main;
import flar2.hbmwidget.R;
import flar2.hbmwidget.root.RootAccess;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

public class SysFile {

    /**
     * Runs cat as root and returns its text, or NA when there is no output or the output contains
     * the word cat, as cat's own error messages do. A file whose real content contains cat also
     * reads as NA.
     */
    public static synchronized String readFile(String file) {
        String output = runShell("cat " + file);

        if (output != null) {
            try {
                if (output.contains("cat")) {
                    output = "NA";
                }
            } catch (Exception e) {
                output = "NA";
            }
        } else {
            output = "NA";
        }
        return output;
    }

    /**
     * Joins input and path into one line, echo input > path, as they are and runs it as root;
     * nothing is returned, so callers cannot tell whether the write took effect.
     */
    public static synchronized void writeFile(String input, String path) {
        runShell("echo " + input + " > " + path);
    }

    /**
     * Both checks are needed: an su binary or a known su file must be found, and RootAccess must
     * report that access is granted.
     */
    public static boolean isDeviceRooted() {
        boolean detectedSU = SysFile.hasSuBinary() || SysFile.hasSuFiles();
        return detectedSU && RootAccess.isAccessGranted();
    }

    /**
     * True when which su prints any line; any error, including a missing which command, gives
     * false. The process is destroyed in finally, so it does not outlive the check.
     */
    public static boolean hasSuBinary() {
        java.lang.Process process = null;
        try {
            String[] command = {"which", "su"};
            process = Runtime.getRuntime().exec(command);
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            return in.readLine() != null;
        } catch (Throwable t) {
            return false;
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
    }

    /**
     * Returns true at the first listed path that exists; the check uses plain file access, not
     * root.
     */
    public static boolean hasSuFiles() {
        String[] paths = {
                "/sbin/su",
                "/system/bin/su",
                "/system/xbin/su",
                "/data/local/xbin/su",
                "/data/local/bin/su",
                "/system/sd/xbin/su",
                "/system/bin/failsafe/su",
                "/data/local/su",
                "/system/app/Superuser.apk"};

        for (String path : paths) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Force-stops this app's own package through the root shell.
     */
    public static void killApp() {
        runShell("am force-stop flar2.hbmwidget");
    }

    /**
     * The shell test prints 1 only when the path exists; any other output, or any exception, gives
     * false.
     */
    private static boolean fileExists(String path) {
        boolean exists = false;
        try {
            exists = runShell("[ -e " + path + " ] && echo 1").equals("1");
        } catch (Exception e) {
        }
        return exists;
    }

    private static String runShell(String command) {
        return Shell.execute(command);
    }

    /**
     * Acts only when disable_autobrightness is set. If the mode is automatic (1), it records
     * restart_autobrightness true and switches to manual (0). If the mode is already manual, it
     * records false, so enableAutoBrightness later leaves it off. Without write permission on M
     * and later, the mode and flag stay unchanged and the permission screen opens.
     */
    public static void disableAutoBrightness(Context context) {
        boolean disable_pref = Prefs.getBoolean("disable_autobrightness");
        try {
            if (disable_pref) {
                if (Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE) == 1) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(context)) {
                        Prefs.putBoolean("restart_autobrightness", true);
                        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 0);
                    } else {
                        SysFile.requestWriteSettings(context);
                    }
                } else {
                    Prefs.putBoolean("restart_autobrightness", false);
                }
            }
        } catch (Settings.SettingNotFoundException ignored) {

        }

    }

    /**
     * Counterpart of disableAutoBrightness: it sets mode 1 only when restart_autobrightness shows
     * that call turned auto brightness off; the flag itself is not cleared here.
     */
    public static void enableAutoBrightness(Context context) {
        boolean disable_pref = Prefs.getBoolean("disable_autobrightness");

        try {
            if (disable_pref) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(context)) {
                    if (Prefs.getBoolean("restart_autobrightness")) {
                        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 1);
                    }
                } else {
                    SysFile.requestWriteSettings(context);
                }
            }
        } catch (Exception ignored) {

        }

    }

    public static boolean isPowerSaveMode(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The SDK check comes before isPowerSaveMode, so that call is made only on Lollipop and
        // later with a non-null PowerManager; otherwise the result is false.
        return (powerManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) && powerManager.isPowerSaveMode();
    }

    public static void startHbmService(Context context) {
        Intent hbmIntent = new Intent(context, HBMService.class);
        context.startService(hbmIntent);
    }

    /**
     * Opens the system screen where the user can let this package change system settings, then
     * shows the settings_permission toast. FLAG_ACTIVITY_NEW_TASK is needed because the context
     * may not be an activity, such as a receiver's; failures are ignored.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static void requestWriteSettings(Context context) {
        //Show permission request
        try {

            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);

            Toast.makeText(context, R.string.settings_permission, Toast.LENGTH_LONG).show();
        } catch (Exception ignored) {

        }

    }

    /**
     * Threshold defaults of 1400 and 2100 are written only when absent, so values already stored
     * are kept.
     */
    public static void detectBrightnessPath(Context context) {

        if (!Prefs.contains("off_threshold")) {
            Prefs.putInt("off_threshold", 1400);
        }

        if (!Prefs.contains("on_threshold")) {
            Prefs.putInt("on_threshold", 2100);
        }

        // Without root, path_type is 4, and max_brightness comes from calibrateMaxBrightness.
        if (!Prefs.getBoolean("rooted")) {

            calibrateMaxBrightness(context);
            Prefs.putInt("path_type", 4);
        } else {
            // The two manufacturers matched here get disable_autobrightness set, which makes
            // disableAutoBrightness act on them.
            if (Build.MANUFACTURER.equalsIgnoreCase("samsung") || Build.MANUFACTURER.equalsIgnoreCase("oneplus")) {
                Prefs.putBoolean("disable_autobrightness", true);
            }

            // Nodes are checked in order and the first one found decides: fb0 hbm gives 1, panel
            // auto_brightness gives 2, panel brightness gives 3 or 5, and none gives 5.
            if (fileExists("/sys/devices/virtual/graphics/fb0/hbm")) {
                Prefs.putInt("path_type", 1);
                Prefs.putBoolean("calibrated", true);
            } else if (fileExists("/sys/class/backlight/panel/auto_brightness")) {
                Prefs.putInt("path_type", 2);
                Prefs.putBoolean("calibrated", true);
            } else if (fileExists("/sys/class/backlight/panel/brightness")) {
                try {
                    // If max_brightness cannot be read, readFile returns NA, parseInt throws, and
                    // the path drops to 5 with max_brightness -1. With -1 stored,
                    // restorePrevBrightness always writes 100, since no level is both above 1 and
                    // below -1.
                    int max = Integer.parseInt(SysFile.readFile("/sys/class/backlight/panel/max_brightness"));
                    Prefs.putInt("max_brightness", max);
                    Prefs.putInt("path_type", 3);
                } catch (Exception e) {
                    Prefs.putInt("max_brightness", -1);
                    Prefs.putInt("path_type", 5);
                }
                Prefs.putBoolean("calibrated", true);
            } else {
                // Rooted, but no known node: ScreenOnReceiver treats this like path 4, using
                // system settings with a calibrated maximum.
                Prefs.putInt("path_type", 5);
                SysFile.calibrateMaxBrightness(context);
            }
        }
    }

    /**
     * Writes the stored max_brightness as the system brightness; any failure prints the trace and
     * shows permission_denied.
     */
    public static void restoreMaxBrightness(Context context) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(context)) {
                Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, Prefs.getInt("max_brightness"));
            } else {
                SysFile.requestWriteSettings(context);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, R.string.permission_denied, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * prev_brightness is used only when it lies strictly between 1 and max_brightness; otherwise
     * 100 is written. With a maximum of 255, a stored 120 is restored, while 0 (the getInt default
     * when nothing was saved) or 255 gives 100.
     */
    public static void restorePrevBrightness(Context context) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(context)) {
                int prev_brightness = Prefs.getInt("prev_brightness");

                if (prev_brightness > 1 && prev_brightness < Prefs.getInt("max_brightness")) {
                    Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, Prefs.getInt("prev_brightness"));
                } else {
                    Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 100);
                }
            } else {
                SysFile.requestWriteSettings(context);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, R.string.permission_denied, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends APPWIDGET_UPDATE with every widget id of the Main provider. On Android N and later, it
     * also asks both quick settings tile services to start listening so their tiles refresh.
     */
    public static void refreshWidgets(Context context) {
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        ComponentName widgetComponent = new ComponentName(context.getApplicationContext(), Main.class);
        Intent update = new Intent(context, Main.class);
        int[] widgetIds = widgetManager.getAppWidgetIds(widgetComponent);
        update.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
        context.sendBroadcast(update);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            HBMTileService.requestListeningState(context, new ComponentName(context, HBMTileService.class));
            HBMAutoTileService.requestListeningState(context, new ComponentName(context, HBMAutoTileService.class));
        }
    }

    /**
     * Returns -1 when the brightness setting does not exist, after showing permission_denied.
     */
    public static int getBrightness(Context context) {
        int brightness = -1;
        try {
            brightness = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            Toast.makeText(context, R.string.permission_denied, Toast.LENGTH_SHORT).show();
        }
        return brightness;
    }

    /**
     * Reads the brightness and keeps it as prev_brightness while it is below max_brightness, so
     * restorePrevBrightness can put back the level from before HBM.
     */
    public static int getScreenBrightness(Context context) {
        int brightness = getBrightness(context);
        // A reading at or above max_brightness is not stored, so the earlier lower value survives.
        // With a maximum of 255, reading 255 keeps the old value, while reading 90 stores 90.
        if (brightness < Prefs.getInt("max_brightness")) {
            Prefs.putInt("prev_brightness", brightness);
        }
        return brightness;
    }

    /**
     * Without write permission, only calibrated=false is stored. Otherwise it saves the current
     * brightness (150 if the setting is missing), finds a maximum by trial writes, restores the
     * saved brightness, and sets calibrated and disable_autobrightness.
     */
    private static void calibrateMaxBrightness(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(context)) {
            final int DEFAULT_BRIGHTNESS = 150;
            int prev_brightness = DEFAULT_BRIGHTNESS;
            try {
                prev_brightness = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
            } catch (Settings.SettingNotFoundException ignored) {
            }

            // Try known maximum brightness values from highest to lowest
            try {

                // Each nested catch moves on to the next lower candidate. For example, if writing
                // 44800 throws and 43900 does not, max_brightness is 43900 and no lower value is
                // tried; if every write throws, it is -1.
                Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 44800);
                Prefs.putInt("max_brightness", 44800);
            } catch (Exception e2) {
                try {

                    Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 43900);
                    Prefs.putInt("max_brightness", 43900);
                } catch (Exception e3) {
                    try {

                        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 36500);
                        Prefs.putInt("max_brightness", 36500);
                    } catch (Exception e4) {
                        try {

                            Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 35500);
                            Prefs.putInt("max_brightness", 35500);
                        } catch (Exception e5) {
                            try {

                                Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 30600);
                                Prefs.putInt("max_brightness", 30600);
                            } catch (Exception e6) {
                                try {

                                    Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 30000);
                                    Prefs.putInt("max_brightness", 30000);
                                } catch (Exception e7) {
                                    try {

                                        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 25500);
                                        Prefs.putInt("max_brightness", 25500);
                                    } catch (Exception e8) {
                                        try {

                                            Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 439);
                                            Prefs.putInt("max_brightness", 439);
                                        } catch (Exception e9) {
                                            try {
                                                Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 365);
                                                Prefs.putInt("max_brightness", 365);
                                            } catch (Exception e10) {
                                                try {
                                                    Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 355);
                                                    Prefs.putInt("max_brightness", 355);
                                                } catch (Exception e11) {
                                                    try {
                                                        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 306);
                                                        Prefs.putInt("max_brightness", 306);
                                                    } catch (Exception e12) {
                                                        try {
                                                            Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 300);
                                                            Prefs.putInt("max_brightness", 300);
                                                        } catch (Exception e13) {
                                                            try {
                                                                Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255);
                                                                Prefs.putInt("max_brightness", 255);
                                                            } catch (Exception e14) {
                                                                Prefs.putInt("max_brightness", -1);
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Runs after every branch, so the screen returns to the level read at the start even
            // though a candidate level was just written.
            Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, prev_brightness);

            Prefs.putBoolean("calibrated", true);
            // Setting disable_autobrightness here makes later disableAutoBrightness calls switch
            // auto brightness off on calibrated devices too.
            Prefs.putBoolean("disable_autobrightness", true);
        } else {
            Prefs.putBoolean("calibrated", false);
        }


    }

    /**
     * Stores the check preference, then enables the HBMReceiver component by class name;
     * DONT_KILL_APP keeps the app's process running through the change.
     */
    public static void enableReceiver(Context context) {
        Prefs.putInt("check", 17799);
        ComponentName receiver = new ComponentName(context, "flar2.hbmwidget.HBMReceiver");
        PackageManager pm = context.getPackageManager();

        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * Disables the same component; the check preference is left as it is.
     */
    public static void disableReceiver(Context context) {
        ComponentName receiver = new ComponentName(context, "flar2.hbmwidget.HBMReceiver");
        PackageManager pm = context.getPackageManager();

        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }
}
