/*
 * Broadcast receiver that acts only on ACTION_SCREEN_ON, using the stored Enabled, retain and
 * path_type preferences. With retain and Enabled both set, it waits 100 ms and raises brightness
 * again in the way chosen by the path_type that detectBrightnessPath stored. With only Enabled
 * set, it restores the earlier brightness where needed, clears Enabled, refreshes widgets and
 * tiles, and turns auto brightness back on. A single shared instance comes from getInstance.
 */
package flar2.hbmwidget.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import java.util.Objects;

public class ScreenOnReceiver extends BroadcastReceiver {

    private static ScreenOnReceiver instance;

    private ScreenOnReceiver() {
    }

    /**
     * Creates the one instance on the first call and returns that same instance afterwards; the
     * private constructor keeps other code from making more.
     */
    public static ScreenOnReceiver getInstance() {
        if (instance == null) {
            instance = new ScreenOnReceiver();
        }
        return instance;
    }


    @Override
    public void onReceive(final Context context, Intent intent) {

        //When the screen turns on, reapply HBM if it is retained, otherwise switch it off
        if (Objects.equals(intent.getAction(), Intent.ACTION_SCREEN_ON)) {

            if (Prefs.getBoolean("retain") && Prefs.getBoolean("Enabled")) {

                // new Handler() posts to the looper of the thread running onReceive, so the writes
                // run 100 ms later rather than inside this call.
                new Handler().postDelayed(new Runnable() {
                    public void run() {

                        switch (Prefs.getInt("path_type")) {
                            // Path 1 writes to the fb0 hbm node: 2 if its current content contains
                            // max brightness level, otherwise 1.
                            case 1:
                                SysFile.disableAutoBrightness(context);
                                if (SysFile.readFile("/sys/devices/virtual/graphics/fb0/hbm").contains("max brightness level")) {
                                    SysFile.writeFile("2", "/sys/devices/virtual/graphics/fb0/hbm");
                                } else {
                                    SysFile.writeFile("1", "/sys/devices/virtual/graphics/fb0/hbm");
                                }
                                break;
                            // Path 2 first saves the current brightness and auto_brightness
                            // values, then writes 255 and 7 to those same nodes.
                            case 2:
                                SysFile.disableAutoBrightness(context);
                                Prefs.putString("last_brightness", SysFile.readFile("/sys/class/backlight/panel/brightness"));
                                Prefs.putString("last_auto_brightness", SysFile.readFile("/sys/class/backlight/panel/auto_brightness"));

                                SysFile.writeFile("255", "/sys/class/backlight/panel/brightness");
                                SysFile.writeFile("7", "/sys/class/backlight/panel/auto_brightness");
                                break;
                            // The default label comes before case 3 in the source, but Java still
                            // matches case 3 on its own; every other path_type, including 4 and 5,
                            // sets the stored maximum through system settings.
                            default:
                                SysFile.restoreMaxBrightness(context);
                                break;
                            // Path 3 writes the stored max_brightness to the panel node after a
                            // further 200 ms, falling back to 255 if building or writing the value
                            // throws.
                            case 3:

                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        try {
                                            SysFile.writeFile(Prefs.getInt("max_brightness") + "", "/sys/class/backlight/panel/brightness");
                                        } catch (Exception e) {
                                            SysFile.writeFile("255", "/sys/class/backlight/panel/brightness");
                                        }
                                    }
                                }, 200);
                                break;
                        }
                    }
                }, 100);


            } else if (Prefs.getBoolean("Enabled")) {
                switch (Prefs.getInt("path_type")) {
                    // Only paths 4 and 5 restore the earlier level through system settings here;
                    // paths 1 to 3 have no restore step in this branch.
                    case 4:
                    case 5:
                        SysFile.restorePrevBrightness(context);
                        break;
                }
                Prefs.putBoolean("Enabled", false);
                SysFile.refreshWidgets(context);
                // Turns automatic brightness back on only if disableAutoBrightness had switched it
                // off earlier.
                SysFile.enableAutoBrightness(context);

            }

        }

    }

}
