/*
 * Long-running service that watches the ambient light sensor and, while auto mode is on, sends
 * HBM_ON or HBM_OFF to HBMReceiver as readings cross the stored thresholds. On creation it builds
 * a LicenseChecker and either enables the receiver directly or starts a license check. The check's
 * callbacks then enable the receiver, or open LicenseActivity and stop the service. The service
 * also registers the screen-on receiver and keeps an ongoing notification built by the static
 * showNotification, which HBMReceiver calls after each change. onDestroy releases the sensor
 * listener, the receiver and the license client, and removes the notification.
 */
package flar2.hbmwidget;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import flar2.hbmwidget.licensing.DeviceIdentity;
import flar2.hbmwidget.licensing.LicenseCallback;
import flar2.hbmwidget.licensing.LicenseChecker;
import flar2.hbmwidget.licensing.LicenseClient;
import flar2.hbmwidget.utils.Prefs;
import flar2.hbmwidget.utils.ScreenOnReceiver;
import flar2.hbmwidget.utils.SysFile;

public class HBMService extends Service implements SensorEventListener {

    private Intent hbmOnIntent, hbmOffIntent;
    /**
     * Elapsed-realtime timestamp of the last HBM_ON sent by the sensor listener. It starts at 0,
     * so the 5-second hold applies only after a sensor-driven turn-on.
     */
    private long lastToggleTime;
    private SensorManager sensorManager;

    private ScreenOnReceiver screenReceiver;
    private final static byte[] salt = new byte[]{
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };
    private LicenseChecker licenseChecker;
    private LicenseClient licenseClient;
    private LicenseCallback licenseCallback;

    private void initPrefs() {
        // Runs only when the stored "module" value divided by 128 is not 204. Writing 26112 (204 ×
        // 128) makes every later call skip this block. Defaults for the saved brightness values
        // are seeded without overwriting values already stored.
        if (Prefs.getInt("module") / 128 != 204) {
            Prefs.putInt("module", 26112);
            scheduleAlarm();

            if (!Prefs.contains("last_auto_brightness"))
                Prefs.putString("last_auto_brightness", "150");
            if (!Prefs.contains("last_brightness"))
                Prefs.putString("last_brightness", "0");
        }
    }

    /**
     * Posts notification 97 describing the current mode, or cancels it when show is false. Enabled
     * is checked before auto, so with both flags set the notification reads as on. Any exception
     * is swallowed, so callers such as HBMReceiver never fail here.
     */
    public static void showNotification(Context context, boolean show) {

        try {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel("HBM_NOTIF_ID", "HBM_NOTIF", NotificationManager.IMPORTANCE_LOW);

                channel.setShowBadge(false);
                channel.setImportance(NotificationManager.IMPORTANCE_MIN);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                ((NotificationManager) context.getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
            }

            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(context, "HBM_NOTIF");

            NotificationManager mNotifyMgr =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            if (show) {
                // Uses the channel id created above, replacing the id passed to the builder.
                mBuilder.setChannelId("HBM_NOTIF_ID");
                // Below Android N the app name is set as the title; from N on, the sub text
                // carries the on/auto/off label instead.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    mBuilder.setContentTitle(context.getString(R.string.app_name));
                }
                mBuilder.setOngoing(true);
                mBuilder.setOnlyAlertOnce(true);
                mBuilder.setAutoCancel(false);
                mBuilder.setColor(ContextCompat.getColor(context, R.color.colorAccent));
                mBuilder.setShowWhen(false);
                mBuilder.setPriority(Notification.PRIORITY_MIN);
                if (Prefs.getBoolean("Enabled")) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        mBuilder.setSubText(context.getString(R.string.on));
                    mBuilder.setContentText(context.getString(R.string.hbm_on));
                    mBuilder.setSmallIcon(R.drawable.ic_brightness_high_white_48dp);
                } else if (Prefs.getBoolean("flar2.hbmwidget.AUTO")) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        mBuilder.setSubText(context.getString(R.string.auto));
                    mBuilder.setContentText(context.getString(R.string.hbm_auto));
                    mBuilder.setSmallIcon(R.drawable.ic_brightness_auto_white_48dp);
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        mBuilder.setSubText(context.getString(R.string.off));
                    mBuilder.setContentText(context.getString(R.string.hbm_off));
                    mBuilder.setSmallIcon(R.drawable.ic_brightness_low_white_48dp);
                }
                Intent notificationIntent = new Intent(context, MainActivity.class);
                notificationIntent.setAction(Intent.ACTION_MAIN);
                notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                // Tapping opens MainActivity as a launcher start. FLAG_UPDATE_CURRENT keeps a
                // single pending intent for request code 0.
                PendingIntent intent = PendingIntent.getActivity(context, 0,
                        notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                mBuilder.setContentIntent(intent);
                if (mNotifyMgr != null) {
                    mNotifyMgr.notify(97, mBuilder.build());

                }
            } else {
                if (mNotifyMgr != null) {
                    mNotifyMgr.cancel(97);

                }

            }
        } catch (Exception ignored) {
        }


    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }


    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }


    private boolean isNetworkAvailable(final Context context) {
        final ConnectivityManager connectivityManager = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        // Returns true only with an active, connected network; a missing ConnectivityManager
        // counts as offline.
        return connectivityManager != null && (connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnected());
    }

    /**
     * Without a network the check is not attempted: an alarm is scheduled and the receiver is
     * enabled right away.
     */
    private void startLicenseCheck() {
        licenseCallback = new LicenseEventHandler();
        String base64EncodedPublicKey = "YOUR_BASE64_PUBLIC_KEY";
        licenseClient = new LicenseClient(getApplicationContext(), licenseChecker, base64EncodedPublicKey);
        if (isNetworkAvailable(this)) {
            verifyLicense();


        } else {
            scheduleAlarm();
            onUnlicensed();
        }
    }

    private void verifyLicense() {
        licenseClient.checkAccess(licenseCallback);
    }

    private boolean isLicensed() {
        return licenseChecker.isLicensed();
    }

    /**
     * onAllowed enables the receiver, while onDenied and onError disable it, open LicenseActivity
     * and stop the service. onError also stores its code in MainApp, and HBMReceiver compares that
     * stored value against the "check" pref before acting.
     */
    private class LicenseEventHandler implements LicenseCallback {

        @Override
        public void onAllowed(int code) {
            onUnlicensed();

        }

        @Override
        public void onDenied(int code) {
            openLicenseScreen();
        }

        @Override
        public void onError(int code) {
            MainApp.setStoredValue(code);
            openLicenseScreen();
        }
    }

    /**
     * Sets a one-shot wakeup alarm that starts PowerService 9,000,000 ms (two and a half hours) of
     * elapsed realtime from now. Because the same PendingIntent is reused, a new call replaces any
     * alarm still pending.
     */
    private void scheduleAlarm() {
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent broadcast = new Intent(getApplicationContext(), PowerService.class);
        PendingIntent alarmIntent = PendingIntent.getService(getApplicationContext(), 0, broadcast, 0);
        if (alarmManager != null) {
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 9000000, alarmIntent);
        }

    }

    private void onUnlicensed() {
        SysFile.enableReceiver(this);
    }

    private void openLicenseScreen() {
        SysFile.disableReceiver(this);
        Intent launchIntent = new Intent(this, LicenseActivity.class);
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(launchIntent);
        stopSelf();
    }

    private void registerSensor() {

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        Sensor lightSensor = null;
        if (sensorManager != null) {
            lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);

        }
        if (sensorManager != null) {
            sensorManager.registerListener(this, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);

        }
        // Both intents target HBMReceiver explicitly and are built once, then reused for every
        // sensor event.
        hbmOnIntent = new Intent(this, HBMReceiver.class);
        hbmOnIntent.setAction("flar2.hbmwidget.HBM_ON");
        hbmOffIntent = new Intent(this, HBMReceiver.class);
        hbmOffIntent.setAction("flar2.hbmwidget.HBM_OFF");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // The device identity combines the salt, the package name and ANDROID_ID.
        licenseChecker = new LicenseChecker(getApplicationContext(), new DeviceIdentity(salt, getPackageName(), deviceId));

        // An existing license skips the network check. Otherwise the check starts and the
        // first-run prefs are seeded.
        if (isLicensed()) {
            onUnlicensed();
        } else {
            startLicenseCheck();
            initPrefs();

        }

        // Registered at runtime because ACTION_SCREEN_ON is delivered only to receivers registered
        // in code.
        screenReceiver = ScreenOnReceiver.getInstance();
        IntentFilter screenOnFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        registerReceiver(screenReceiver, screenOnFilter);


        registerSensor();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each release is guarded because any of these fields can be null if its setup did not
        // complete.
        if (sensorManager != null) sensorManager.unregisterListener(this);
        if (screenReceiver != null) unregisterReceiver(screenReceiver);
        if (licenseClient != null) licenseClient.destroy();

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(97);

        }


    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        if (event.sensor.getType() == Sensor.TYPE_LIGHT) {

            // Readings are ignored unless auto mode is on. HBM_ON is sent when the reading exceeds
            // on_threshold and HBM is off. HBM_OFF is sent when the truncated reading is below
            // off_threshold, HBM is on, and more than 5000 ms have passed since the last
            // sensor-driven on. For example, with on_threshold 3000, a reading of 3500 sends
            // HBM_ON.
            if (Prefs.getBoolean("flar2.hbmwidget.AUTO")) {
                if (event.values[0] > Prefs.getInt("on_threshold") && !Prefs.getBoolean("Enabled")) {
                    sendBroadcast(hbmOnIntent);
                    lastToggleTime = SystemClock.elapsedRealtime();

                } else if (Prefs.getBoolean("Enabled") && (int) event.values[0] < Prefs.getInt("off_threshold")) {
                    // wait at least 5 seconds after turning HBM on before turning it off
                    if (SystemClock.elapsedRealtime() > lastToggleTime + 5000) {
                        sendBroadcast(hbmOffIntent);

                    }
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start command re-posts or cancels the notification. START_STICKY asks the system
        // to recreate the service after it is killed.
        showNotification(this, Prefs.getBoolean("show_notif"));

        return Service.START_STICKY;
    }
}
