/*
 * Settings screen for the HBM widget. Switch handlers wired from the layout either write a Prefs
 * flag, broadcast to HBMReceiver, or start HBMService. onResume reloads every control from Prefs
 * and registers a local StateReceiver so HBM and auto broadcasts refresh the switches; onPause
 * undoes both. The HBM switch is derived from a sysfs node or the system brightness, chosen by the
 * stored path_type. Each resume after the first runs a background root check whose result hides
 * the auto-brightness switch on unrooted devices and, while uncalibrated, either asks for the
 * write-settings permission or runs calibration behind a progress dialog.
 */
package flar2.hbmwidget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.Toolbar;

import flar2.hbmwidget.utils.Prefs;
import flar2.hbmwidget.utils.SysFile;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Objects;

public class MainActivity extends Activity {

    /**
     * Static so the static nested tasks can show and dismiss it; onPause dismisses it because the
     * static reference is held beyond a single pause.
     */
    private static ProgressDialog progressDialog;
    /**
     * Static for the same reason; showPermissionDialog assigns it and its OK button dismisses it.
     */
    private static AlertDialog permissionDialog;
    private Switch hbmSwitch;
    private Switch autoSwitch;
    private Switch autoBrightSwitch;
    private Switch keepSwitch;
    private Switch showNotifSwitch;
    private Switch powerSaveSwitch;
    private SeekBar thresholdSeekBar;
    private BroadcastReceiver stateReceiver;
    private Handler handler = new Handler();
    /**
     * Posted 500 ms after onResume and removed in onPause, so the HBM switch is read once per
     * resume even if no state broadcast arrives.
     */
    private Runnable hbmSwitchUpdate = new Runnable() {
        public void run() {
            updateHbmSwitch();
        }
    };

    /**
     * Stores the seekbar value in hundreds, e.g. progress 21 gives on_threshold 2100. Below 15 the
     * off threshold becomes 900 and above 50 it becomes 1700; from 15 to 50 inclusive
     * off_threshold keeps its earlier value.
     */
    private void applyThreshold(int value) {
        Prefs.putInt("on_threshold", value * 100);
        if (value < 15) Prefs.putInt("off_threshold", 900);
        else if (value > 50) Prefs.putInt("off_threshold", 1700);
    }

    /**
     * Not cancelable, so the user must press OK, which asks SysFile to request the write-settings
     * permission and dismisses the dialog.
     */
    private static void showPermissionDialog(final Context context) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(context, R.style.AppThemeDialog);
        builder.setCancelable(false);
        builder.setMessage(R.string.settings_permission_msg);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                SysFile.requestWriteSettings(context);
                permissionDialog.dismiss();
            }
        });
        permissionDialog = builder.create();
        permissionDialog.show();
    }

    private void updateHbmSwitch() {
        // path_type chooses how HBM state is read: 1 and 3 read brightness-related sysfs nodes, 2
        // reads an auto_brightness node, and any other value compares the system brightness with
        // the stored max_brightness.
        switch (Prefs.getInt("path_type")) {
            case 1:
                String hbm_mode = SysFile.readFile("/sys/devices/virtual/graphics/fb0/hbm");
                // Exact trimmed contents are matched first; any other text falls to the default
                // branch, where only "max brightness level = 2" counts as on.
                switch (hbm_mode.trim()) {
                    case "HBM mode = 00-->HBM OFF1-->HBM ON":
                    case "0":
                        hbmSwitch.setChecked(false);
                        break;
                    case "1":
                    case "HBM mode = 10-->HBM OFF1-->HBM ON":
                        hbmSwitch.setChecked(true);
                        break;
                    default:
                        // Levels 0 and 1, and any unrecognised text, all report off.
                        if (hbm_mode.contains("max brightness level = 0"))
                            hbmSwitch.setChecked(false);
                        else if (hbm_mode.contains("max brightness level = 1"))
                            hbmSwitch.setChecked(false);
                        else if (hbm_mode.contains("max brightness level = 2"))
                            hbmSwitch.setChecked(true);
                        else
                            hbmSwitch.setChecked(false);
                        break;
                }

                break;
            case 2:
                String hbm_auto_mode = SysFile.readFile("/sys/class/backlight/panel/auto_brightness");
                // Any occurrence of the character 7 counts as on, e.g. both "7" and "17".
                if (hbm_auto_mode.contains("7"))
                    hbmSwitch.setChecked(true);
                else hbmSwitch.setChecked(false);
                break;

            case 3:
                String brightness = SysFile.readFile("/sys/class/backlight/panel/brightness");

                try {
                    // Content that is not a bare integer makes parseInt throw, and the catch
                    // reports off.
                    int level = Integer.parseInt(brightness);
                    // A value at or above the stored max_brightness counts as on.
                    if (level >= Prefs.getInt("max_brightness")) hbmSwitch.setChecked(true);
                    else
                        hbmSwitch.setChecked(false);
                } catch (Exception e) {
                    hbmSwitch.setChecked(false);
                }
                break;

            default:
                int bright = SysFile.getBrightness(this);
                // Here only exact equality with max_brightness counts as on, unlike the >= test
                // used for path 3.
                if (bright == Prefs.getInt("max_brightness")) {
                    hbmSwitch.setChecked(true);
                    break;
                }
                hbmSwitch.setChecked(false);
                break;
        }
    }

    /**
     * At API level M and above without write-settings permission, the tap only requests it and
     * leaves the pref unchanged, so the switch can differ from the pref until onResume reloads it.
     */
    public void autoBrightnessSwitch(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(this))
            SysFile.requestWriteSettings(this);
        else
            Prefs.putBoolean("disable_autobrightness", ((Switch) view).isChecked());
    }

    /**
     * The AUTO broadcast goes to HBMReceiver in both directions; the service is started only when
     * the switch is now checked.
     */
    public void autoSwitch(View view) {
        Intent widgetIntent = new Intent(this, HBMReceiver.class);
        widgetIntent.setAction("flar2.hbmwidget.AUTO");
        sendBroadcast(widgetIntent);

        if (autoSwitch.isChecked()) {
            SysFile.startHbmService(this);
        }

    }

    /**
     * Copies the tapped TextView's text to the clipboard and shows it in a toast; any failure is
     * ignored.
     */
    public void copyIntent(View view) {
        String toCopy = ((TextView) view).getText().toString();
        try {
            ClipboardManager clipboard = (ClipboardManager)
                    getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Copied Text", toCopy);
            clipboard.setPrimaryClip(clip);
            Toast.makeText(this, getString(R.string.copied) + ": " + toCopy,
                    Toast.LENGTH_SHORT).show();
        } catch (Exception ignored) {
        }
    }

    /**
     * The switch does not write state itself. The broadcast asks HBMReceiver to toggle, and
     * StateReceiver re-reads the real state when HBM_ON or HBM_OFF arrives.
     */
    public void hbmSwitch(View view) {
        Intent widgetIntent = new Intent(this, HBMReceiver.class);
        widgetIntent.setAction("flar2.hbmwidget.TOGGLE_HBM");
        sendBroadcast(widgetIntent);
    }

    public void keepSwitch(View view) {

        // retain is saved in both directions; the service is started only when it is turned on.
        Prefs.putBoolean("retain", keepSwitch.isChecked());
        if (keepSwitch.isChecked()) {
            SysFile.startHbmService(MainActivity.this);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setActionBar(toolbar);

        // getActionBar() can return null; catching the exception lets the screen open without the
        // up icon.
        try {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setHomeAsUpIndicator(getResources()
                    .getDrawable(R.drawable.ic_logo));
        } catch (NullPointerException ignored) {
        }
        // Started on every create so the service is running while settings are changed.
        SysFile.startHbmService(this);

        hbmSwitch = findViewById(R.id.hbm_switch);
        autoSwitch = findViewById(R.id.auto_switch);
        autoBrightSwitch = findViewById(R.id.auto_bright_switch);
        keepSwitch = findViewById(R.id.keep_switch);
        showNotifSwitch = findViewById(R.id.show_notif_switch);
        powerSaveSwitch = findViewById(R.id.power_save_switch);
        thresholdSeekBar = findViewById(R.id.auto_threshold);
        // Progress is on_threshold in hundreds, the inverse of applyThreshold.
        thresholdSeekBar.setProgress((Prefs.getInt("on_threshold") / 100));
        thresholdSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Applied only when the drag ends, so intermediate positions never reach Prefs.
                applyThreshold(seekBar.getProgress());
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {

        if (featureId == Window.FEATURE_ACTION_BAR
                && menu != null) {
            // Applies only to a menu whose class is named MenuBuilder. Reflection turns on icons
            // in the menu, and any failure leaves the menu unchanged.
            if (menu.getClass().getSimpleName().equals("MenuBuilder")) {
                try {
                    Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", Boolean.TYPE);
                    m.setAccessible(true);
                    m.invoke(menu, true);
                } catch (Exception ignored) {
                }
            }
        }
        return super.onMenuOpened(featureId, menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {

            case R.id.action_about:

                startActivity(new Intent(MainActivity.this, AboutActivity.class));
                break;

            case R.id.action_intro:
                // Restarting the intro stops the service and clears calibrated, so StartActivity
                // goes through setup again.
                stopService(new Intent(MainActivity.this, HBMService.class));
                Prefs.putBoolean("calibrated", false);
                Intent setupIntent = new Intent(MainActivity.this, StartActivity.class);
                startActivity(setupIntent);
                break;

            case R.id.action_reset:
                // Reset stops the service and clears calibrated, then reruns the root check, whose
                // result leads to the permission prompt or to recalibration.
                stopService(new Intent(MainActivity.this, HBMService.class));
                Prefs.putBoolean("calibrated", false);
                new RootCheckTask(this).execute();
                break;

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Both dialogs are static, so a showing one is dismissed here rather than left attached to
        // a paused activity.
        if (permissionDialog != null && permissionDialog.isShowing()) permissionDialog.dismiss();
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();

        // Pairs with the registration in onResume; removing the runnable keeps updateHbmSwitch
        // from running after pause.
        if (stateReceiver != null)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(stateReceiver);
        if (handler != null)
            handler.removeCallbacks(hbmSwitchUpdate);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // On the first resume, API level M and above opens StartActivity and every API skips the
        // root check; every later resume runs RootCheckTask.
        if (!Prefs.getBoolean("first_run_setup2")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Intent setupIntent = new Intent(MainActivity.this, StartActivity.class);
                startActivity(setupIntent);
            }
            Prefs.putBoolean("first_run_setup2", true);
        }
        else {
            new RootCheckTask(this).execute();
        }

        // Hides the auto-brightness switch early from the cached rooted flag; RootCheckTask
        // repeats this once a fresh result is in.
        if (Prefs.getBoolean("calibrated") && !Prefs.getBoolean("rooted")) {
            autoBrightSwitch.setVisibility(View.GONE);
        }


        autoSwitch.setChecked(Prefs.getBoolean("flar2.hbmwidget.AUTO"));

        autoBrightSwitch.setChecked(Prefs.getBoolean("disable_autobrightness"));
        keepSwitch.setChecked(Prefs.getBoolean("retain"));
        showNotifSwitch.setChecked(Prefs.getBoolean("show_notif"));
        powerSaveSwitch.setChecked(Prefs.getBoolean("disable_in_powersave"));
        try {
            thresholdSeekBar.setProgress((Prefs.getInt("on_threshold") / 100));
        } catch (Exception ignored) {
            thresholdSeekBar.setProgress(2100);
        }

        // A new receiver is registered on each resume and unregistered in onPause, so at most one
        // is active at a time.
        stateReceiver = new StateReceiver();
        IntentFilter intentFilter = new IntentFilter("flar2.hbmwidget.HBM_OFF");
        intentFilter.addAction("flar2.hbmwidget.HBM_ON");
        intentFilter.addAction("flar2.hbmwidget.AUTO");
        intentFilter.addAction("flar2.hbmwidget.TOGGLE_HBM");
        LocalBroadcastManager.getInstance(this).registerReceiver(stateReceiver, intentFilter);
        handler.postDelayed(hbmSwitchUpdate, 500);

    }

    public void powerSaveSwitch(View view) {
        Prefs.putBoolean("disable_in_powersave", powerSaveSwitch.isChecked());
    }

    /**
     * Restores the defaults of 1400 off and 2100 on, so the seekbar shows 21.
     */
    public void resetThreshold(View view) {
        Prefs.putInt("off_threshold", 1400);
        Prefs.putInt("on_threshold", 2100);
        thresholdSeekBar.setProgress((Prefs.getInt("on_threshold") / 100));
    }

    /**
     * The notification choice is pushed to HBMService in both directions; the service is started
     * first only when showing.
     */
    public void showNotifSwitch(View view) {
        Prefs.putBoolean("show_notif", showNotifSwitch.isChecked());

        if (showNotifSwitch.isChecked()) {
            SysFile.startHbmService(this);
        }
        HBMService.showNotification(this, showNotifSwitch.isChecked());

    }

    /**
     * Runs SysFile.detectBrightnessPath off the main thread and keeps a calibrating dialog up
     * until the work and a further wait finish.
     */
    private static class CalibrateTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * A weak reference keeps a pending task from holding a finished activity alive; get() may
         * then return null.
         */
        private final WeakReference<Activity> activityRef;

        CalibrateTask(Activity context) {
            this.activityRef = new WeakReference<>(context);
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            SysFile.detectBrightnessPath(activityRef.get());

            try {
                // Keeps the calibrating dialog visible for at least 2 s after detection returns.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            // Any failure while dismissing is ignored.
            try {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception ignored) {
            }
        }

        @Override
        protected void onPreExecute() {
            // Each run replaces the static dialog reference with a new dialog bound to this
            // activity.
            Activity activity = activityRef.get();
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(activity.getString(R.string.calibrating));
            progressDialog.show();
        }
    }

    /**
     * Checks for root off the main thread, then on the main thread stores the result and chooses
     * the next setup step.
     */
    private static class RootCheckTask extends AsyncTask<Void, Void, Boolean> {

        private final WeakReference<Activity> activityRef;

        RootCheckTask(Activity context) {
            this.activityRef = new WeakReference<>(context);
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            return SysFile.isDeviceRooted();
        }

        @Override
        protected void onPostExecute(final Boolean result) {

            try {
                // rooted is saved before it is read back, so the check below uses this fresh
                // result.
                Prefs.putBoolean("rooted", result);

                // The activity can be gone by now; the resulting exception is caught by the
                // surrounding try after rooted has already been saved.
                Activity activity = activityRef.get();

                if (!Prefs.getBoolean("rooted")) {
                    activity.findViewById(R.id.auto_bright_switch).setVisibility(View.GONE);
                }

                if (!Prefs.getBoolean("calibrated")) {
                    // Unrooted devices at API level M and above need write-settings permission
                    // before calibrating; rooted devices, older APIs, or a granted permission go
                    // straight to CalibrateTask.
                    if (!result && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(activity)) {
                        showPermissionDialog(activity);
                    } else {
                        new CalibrateTask(activity).execute();
                    }
                }
            } catch (Exception ignored) {
            }

        }
    }

    /**
     * An inner class so it can reach the switches. HBM_ON and HBM_OFF both re-read the real HBM
     * state, and AUTO re-reads the stored flag; TOGGLE_HBM is in the filter but has no branch
     * here.
     */
    class StateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (Objects.equals(intent.getAction(), "flar2.hbmwidget.HBM_OFF")) {
                updateHbmSwitch();
            } else if (Objects.equals(intent.getAction(), "flar2.hbmwidget.HBM_ON")) {
                updateHbmSwitch();
            } else if (Objects.equals(intent.getAction(), "flar2.hbmwidget.AUTO")) {
                autoSwitch.setChecked(Prefs.getBoolean("flar2.hbmwidget.AUTO"));
            }
        }
    }
}
