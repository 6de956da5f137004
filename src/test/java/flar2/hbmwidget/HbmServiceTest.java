/*
 * Robolectric tests of HBMService and what it drives: auto mode fed by the light sensor, the
 * screen-on receiver, the notification, and the licence check the service runs when created. setUp
 * gives each test reset prefs, an hbm node at 0 on path 1 and no active network, so every test but
 * the online one goes through the check offline. Time is moved by idling the main looper, which is
 * what the sensor test uses to let five seconds pass between readings.
 */
package flar2.hbmwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;

import flar2.hbmwidget.utils.Prefs;
import flar2.hbmwidget.utils.ScreenOnReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import java.time.Duration;

/** Jobs 7 to 10: auto mode by light, screen on, the notification and the licence check. */
@RunWith(RobolectricTestRunner.class)
public class HbmServiceTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Device.reset();
        Device.node(Device.HBM, "0");
        // No active network means the service finds no connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    private void idle(int millis) {
        // Advances the looper's fake clock and runs everything posted for that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Looked up by id 97, the same id HbmReceiverTest uses; null once it is cancelled.
     */
    private Notification notification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(97);
    }

    @Test
    public void lightAboveOnThresholdTurnsHbmOnAndBelowOffThresholdOffAfterFiveSeconds() throws Exception {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // The light sensor has to be added before the service is set up, or the service has no
        // sensor to listen to.
        Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        shadowOf(sensors).addSensor(light);
        Prefs.putBoolean("flar2.hbmwidget.AUTO", true);
        // HBM goes on above 2100 and off below 1400.
        Prefs.putInt("on_threshold", 2100);
        Prefs.putInt("off_threshold", 1400);
        Robolectric.setupService(HBMService.class);

        // 3000 is above 2100, so the node must turn to 1.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(light).setValues(new float[]{3000}).build());
        idle(300);
        assertEquals("1", Device.read(Device.HBM));

        // 100 is below 1400, yet only 300 ms after turning on the node must stay at 1.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(light).setValues(new float[]{100}).build());
        idle(300);
        assertEquals("1", Device.read(Device.HBM));

        // After five more seconds of looper time, a second reading of 100 must turn HBM off and
        // clear Enabled.
        idle(5000);
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(light).setValues(new float[]{100}).build());
        idle(300);
        assertEquals("0", Device.read(Device.HBM));
        assertFalse(Prefs.getBoolean("Enabled"));
    }

    @Test
    public void screenOnPutsHbmBackWithRetainAndTurnsItOffWithout() throws Exception {
        Prefs.putBoolean("Enabled", true);
        Prefs.putBoolean("retain", true);
        // Calls the receiver directly instead of broadcasting; with retain and Enabled set, the
        // node that setUp left at 0 must be written back to 1.
        ScreenOnReceiver.getInstance().onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        idle(200);
        assertEquals("1", Device.read(Device.HBM));

        // Without retain the same event must turn HBM off; path 4 lets that be read from the
        // system brightness, which must get prev_brightness 70 back. No idle follows, so this work
        // has to be done inside onReceive.
        Prefs.putBoolean("retain", false);
        Prefs.putInt("path_type", 4);
        Prefs.putInt("max_brightness", 255);
        Prefs.putInt("prev_brightness", 70);
        ScreenOnReceiver.getInstance().onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        assertFalse(Prefs.getBoolean("Enabled"));
        assertEquals(70, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
    }

    @Test
    public void notificationShowsTheStateWhenSetAndIsCancelledWhenNotOrOnDestroy() {
        Prefs.putBoolean("show_notif", true);
        Prefs.putBoolean("flar2.hbmwidget.AUTO", true);
        // Flags 0 and start id 1; with auto mode on, the notification must show the auto icon and
        // text.
        ServiceController<HBMService> service = Robolectric.buildService(HBMService.class).create().startCommand(0, 1);
        assertEquals(R.drawable.ic_brightness_auto_white_48dp, notification().getSmallIcon().getResId());
        assertEquals(app.getString(R.string.hbm_auto),
                notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Destroying the service must cancel the notification.
        service.destroy();
        assertNull(notification());

        // A new start with show_notif still set posts it again; a start after show_notif is
        // cleared must cancel it.
        Robolectric.buildService(HBMService.class).create().startCommand(0, 2);
        assertNotNull(notification());
        Prefs.putBoolean("show_notif", false);
        Robolectric.buildService(HBMService.class).create().startCommand(0, 3);
        assertNull(notification());
    }

    @Test
    public void onlineTheRefusedLicenceOpensTheLicenceScreenAndTogglesAreIgnored() throws Exception {
        // A connected Wi-Fi network makes the service check online; the test expects the answer to
        // be a refusal.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Robolectric.buildService(HBMService.class).create();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(LicenseActivity.class.getName(), started.getComponent().getClassName());
        // A refusal must open LicenseActivity and disable HBMReceiver.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, HBMReceiver.class)));
        // The system hands a broadcast only to receivers that resolve it: a disabled one gets none.
        Intent toggle = new Intent(app, HBMReceiver.class).setAction("flar2.hbmwidget.TOGGLE_HBM");
        // An empty query shows that a toggle broadcast would reach no receiver.
        assertTrue(app.getPackageManager().queryBroadcastReceivers(toggle, 0).isEmpty());
    }

    @Test
    public void offlineAccessIsGrantedAndTheLicenceAlarmSet() throws Exception {
        // Both set to 0 so the offline path has to write check back itself.
        Prefs.putInt("check", 0);
        Prefs.putInt("module", 0);
        Robolectric.buildService(HBMService.class).create();
        assertNull(shadowOf(app).getNextStartedActivity());

        // Offline, access is granted: check goes back to 17799 and the receiver is enabled.
        assertEquals(17799, Prefs.getInt("check"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, HBMReceiver.class)));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The saved intent of the next alarm's PendingIntent must target PowerService.
        Intent alarm = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(PowerService.class.getName(), alarm.getComponent().getClassName());
        // Runs PowerService's handler on that intent directly, as the alarm would when it fires.
        Robolectric.buildIntentService(PowerService.class, alarm).create().get().onHandleIntent(alarm);

        // A toggle still works afterwards, turning the node on and setting Enabled.
        app.sendBroadcast(new Intent(app, HBMReceiver.class).setAction("flar2.hbmwidget.TOGGLE_HBM"));
        idle(300);
        assertEquals("1", Device.read(Device.HBM));
        assertTrue(Prefs.getBoolean("Enabled"));
    }
}
