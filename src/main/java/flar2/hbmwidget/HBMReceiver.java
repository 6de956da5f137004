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
        if (MainApp.getStoredValue() != Prefs.getInt("check")) return;
        if (Prefs.getBoolean("disable_in_powersave") && SysFile.isPowerSaveMode(context)) return;
        if ("flar2.hbmwidget.AUTO".equals(action)) {
            if (!Prefs.getBoolean("flar2.hbmwidget.AUTO")) {
                Prefs.putBoolean("flar2.hbmwidget.AUTO", true);
            } else {
                Prefs.putBoolean("flar2.hbmwidget.AUTO", false);
            }
        } else if ("flar2.hbmwidget.TOGGLE_HBM".equals(action)) {
            switch (Prefs.getInt("path_type")) {
                case 1:
                    String modex = SysFile.readFile("/sys/devices/virtual/graphics/fb0/hbm");
                    switch (modex.trim()) {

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
                        default:
                            if (modex.contains("max brightness level = 0")) {
                                SysFile.writeFile("2", "/sys/devices/virtual/graphics/fb0/hbm");
                                Prefs.putBoolean("Enabled", true);
                                SysFile.disableAutoBrightness(context);
                            } else if (modex.contains("max brightness level = 1")) {
                                SysFile.writeFile("2", "/sys/devices/virtual/graphics/fb0/hbm");
                                Prefs.putBoolean("Enabled", true);
                                SysFile.disableAutoBrightness(context);
                            } else if (modex.contains("max brightness level = 2")) {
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
                    String mAbx = SysFile.readFile("/sys/class/backlight/panel/auto_brightness");
                    if (!mAbx.contains("7")) {
                        String mBx = SysFile.readFile("/sys/class/backlight/panel/brightness");
                        SysFile.writeFile("255", "/sys/class/backlight/panel/brightness");
                        SysFile.writeFile("7", "/sys/class/backlight/panel/auto_brightness");
                        Prefs.putString("last_brightness", mBx);
                        Prefs.putString("last_auto_brightness", mAbx);
                        Prefs.putBoolean("Enabled", true);
                        SysFile.disableAutoBrightness(context);
                    } else if (mAbx.contains("7")) {
                        SysFile.writeFile(Prefs.getString("last_auto_brightness"), "/sys/class/backlight/panel/auto_brightness");
                        SysFile.writeFile(Prefs.getString("last_brightness"), "/sys/class/backlight/panel/brightness");
                        Prefs.putBoolean("Enabled", false);
                        SysFile.enableAutoBrightness(context);
                    }

                    break;
                case 3:
                    String mBx = SysFile.readFile("/sys/class/backlight/panel/brightness");
                    int mB;
                    try {
                        mB = Integer.parseInt(mBx);
                    } catch (Exception ignored) {
                        return;
                    }
                    if (mB >= Prefs.getInt("max_brightness")) {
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
                        Prefs.putString("last_brightness", mBx);
                        Prefs.putBoolean("Enabled", true);
                    }
                    break;
                default:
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
                    String modex = SysFile.readFile("/sys/devices/virtual/graphics/fb0/hbm");
                    if (modex.contains("max brightness level")) {
                        SysFile.writeFile("2", "/sys/devices/virtual/graphics/fb0/hbm");
                    } else {
                        SysFile.writeFile("1", "/sys/devices/virtual/graphics/fb0/hbm");
                    }
                    Prefs.putBoolean("Enabled", true);
                    SysFile.disableAutoBrightness(context);
                    break;
                case 2:
                    String mBx = SysFile.readFile("/sys/class/backlight/panel/brightness");
                    String mAbx = SysFile.readFile("/sys/class/backlight/panel/auto_brightness");
                    SysFile.writeFile("255", "/sys/class/backlight/panel/brightness");
                    SysFile.writeFile("7", "/sys/class/backlight/panel/auto_brightness");
                    Prefs.putString("last_brightness", mBx);
                    Prefs.putString("last_auto_brightness", mAbx);
                    Prefs.putBoolean("Enabled", true);
                    SysFile.disableAutoBrightness(context);
                    break;
                case 3:
                    SysFile.disableAutoBrightness(context);
                    String mBx2 = SysFile.readFile("/sys/class/backlight/panel/brightness");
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
                    Prefs.putString("last_brightness", mBx2);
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

        final Intent autoIntent = new Intent();
        autoIntent.setAction("flar2.hbmwidget.AUTO");
        LocalBroadcastManager.getInstance(context).sendBroadcast(autoIntent);

        final Intent intent1 = new Intent();
        if (Prefs.getBoolean("Enabled")) {
            intent1.setAction("flar2.hbmwidget.HBM_ON");
        } else {
            intent1.setAction("flar2.hbmwidget.HBM_OFF");
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent1);
            }
        }, 250);

        SysFile.refreshWidgets(context);
        HBMService.showNotification(context, Prefs.getBoolean("show_notif"));

    }


}
