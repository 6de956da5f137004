/*
 * Robolectric tests that broadcast actions to HBMReceiver and check the result in the sysfs nodes
 * under DEVICE_ROOT, in prefs, in system settings, on the home-screen widget and in the
 * notification. Each test starts from Device.reset(), so path_type 1, check 17799 and every
 * feature switch off hold unless the test changes them. send() idles the main looper for 300 ms
 * after each broadcast, giving work that the receiver posts there time to run before the asserts.
 */
package flar2.hbmwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.ImageView;

import org.robolectric.RuntimeEnvironment;

import flar2.hbmwidget.utils.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.time.Duration;

/** Job 4, the HBM toggle on each path, and the gates and rules that it rests on. */
@RunWith(RobolectricTestRunner.class)
public class HbmReceiverTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        // Nodes and prefs outlive a single test, so each test clears them first.
        app = RuntimeEnvironment.getApplication();
        Device.reset();
    }

    private void send(String action) {
        // Explicit intent, so HBMReceiver alone receives it.
        app.sendBroadcast(new Intent(app, HBMReceiver.class).setAction(action));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /**
     * Path 4 changes this system setting instead of a node, so its tests read results here.
     */
    private int brightness() throws Exception {
        return Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
    }

    @Test
    public void toggleOnPath1SwitchesTheNodeAndWidgetAndNotificationFollow() throws Exception {
        // Path 1, the default from reset, acts on the hbm node, here starting at 0.
        Device.node(Device.HBM, "0");
        Prefs.putBoolean("show_notif", true);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // The widget must exist before the toggle, so that its views are there when the receiver
        // updates it.
        int widget = widgets.createWidget(Main.class, R.layout.hbm_main);
        // Lets the widget's first update run before the toggle.
        shadowOf(Looper.getMainLooper()).idle();

        send("flar2.hbmwidget.TOGGLE_HBM");
        assertEquals("1", Device.read(Device.HBM));
        assertTrue(Prefs.getBoolean("Enabled"));
        ImageView icon = widgets.getViewFor(widget).findViewById(R.id.imageView1);
        assertEquals(R.drawable.ic_brightness_high_white_48dp,
                shadowOf(icon.getDrawable()).getCreatedFromResId());
        // Looked up by id 97; the notification is expected only because show_notif was set.
        Notification notification = shadowOf((NotificationManager)
                app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(97);
        assertEquals(R.drawable.ic_brightness_high_white_48dp, notification.getSmallIcon().getResId());
        assertEquals(app.getString(R.string.hbm_on),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // A second toggle reads the node as 1 and must write 0; the widget icon must follow it
        // back to the low icon.
        send("flar2.hbmwidget.TOGGLE_HBM");
        assertEquals("0", Device.read(Device.HBM));
        assertFalse(Prefs.getBoolean("Enabled"));
        icon = widgets.getViewFor(widget).findViewById(R.id.imageView1);
        assertEquals(R.drawable.ic_brightness_low_white_48dp,
                shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void toggleOnPath2SetsAutoBrightnessNodeAndPutsBackTheEarlierValues() throws Exception {
        // Path 2 acts on the auto_brightness and brightness nodes instead of hbm.
        Prefs.putInt("path_type", 2);
        Device.node(Device.AUTO_BRIGHTNESS, "0");
        Device.node(Device.BRIGHTNESS, "120");

        send("flar2.hbmwidget.TOGGLE_HBM");
        // While on, 7 is expected in auto_brightness and 255 in brightness; turning off must put
        // back 0 and 120, so the receiver has to save the old values before it writes.
        assertEquals("7", Device.read(Device.AUTO_BRIGHTNESS));
        assertEquals("255", Device.read(Device.BRIGHTNESS));
        assertTrue(Prefs.getBoolean("Enabled"));

        send("flar2.hbmwidget.TOGGLE_HBM");
        assertEquals("0", Device.read(Device.AUTO_BRIGHTNESS));
        assertEquals("120", Device.read(Device.BRIGHTNESS));
        assertFalse(Prefs.getBoolean("Enabled"));
    }

    @Test
    public void toggleOnPath3WritesMaxBrightnessThenTheLastBrightness() throws Exception {
        // Path 3 writes the max_brightness pref (200) into the brightness node, and on the way off
        // must put back the 90 that was there before.
        Prefs.putInt("path_type", 3);
        Prefs.putInt("max_brightness", 200);
        Device.node(Device.BRIGHTNESS, "90");

        send("flar2.hbmwidget.TOGGLE_HBM");
        assertEquals("200", Device.read(Device.BRIGHTNESS));
        assertTrue(Prefs.getBoolean("Enabled"));

        send("flar2.hbmwidget.TOGGLE_HBM");
        assertEquals("90", Device.read(Device.BRIGHTNESS));
        assertFalse(Prefs.getBoolean("Enabled"));
    }

    @Test
    public void toggleOnSettingsPathRaisesBrightnessAndPutsBackTheEarlierLevel() throws Exception {
        Prefs.putInt("path_type", 4);
        Prefs.putInt("max_brightness", 255);
        // The earlier level that turning off must restore.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 80);

        send("flar2.hbmwidget.TOGGLE_HBM");
        assertEquals(255, brightness());
        assertTrue(Prefs.getBoolean("Enabled"));

        send("flar2.hbmwidget.TOGGLE_HBM");
        assertEquals(80, brightness());
        assertFalse(Prefs.getBoolean("Enabled"));

        // HBM_ON and HBM_OFF set a state instead of flipping it, and give the same results as the
        // toggle: 255, then 80 again.
        send("flar2.hbmwidget.HBM_ON");
        assertEquals(255, brightness());
        send("flar2.hbmwidget.HBM_OFF");
        assertEquals(80, brightness());
    }

    @Test
    public void autoFlipsAutoMode() {
        // AUTO only flips the auto-mode pref; no node is set up or checked.
        send("flar2.hbmwidget.AUTO");
        assertTrue(Prefs.getBoolean("flar2.hbmwidget.AUTO"));
        send("flar2.hbmwidget.AUTO");
        assertFalse(Prefs.getBoolean("flar2.hbmwidget.AUTO"));
    }

    @Test
    public void licenceAndPowerSaveGatesStopTheToggle() throws Exception {
        Device.node(Device.HBM, "0");
        // check at 0 must block the toggle, leaving the node at 0.
        Prefs.putInt("check", 0);
        send("flar2.hbmwidget.TOGGLE_HBM");
        assertEquals("0", Device.read(Device.HBM));

        Prefs.putInt("check", 17799);
        Prefs.putBoolean("disable_in_powersave", true);
        // With disable_in_powersave set, power save mode alone must block it.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsPowerSaveMode(true);
        send("flar2.hbmwidget.TOGGLE_HBM");
        assertEquals("0", Device.read(Device.HBM));

        // Leaving power save lets the same toggle through, which shows that the gate, not
        // something else, held it back before.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsPowerSaveMode(false);
        send("flar2.hbmwidget.TOGGLE_HBM");
        assertEquals("1", Device.read(Device.HBM));
    }

    @Test
    public void autoBrightnessIsSwitchedOffAroundHbmAndRestoredOnlyIfItWasOn() throws Exception {
        Device.node(Device.HBM, "0");
        Prefs.putBoolean("disable_autobrightness", true);
        String mode = Settings.System.SCREEN_BRIGHTNESS_MODE;
        // Mode 1 is automatic brightness; with disable_autobrightness set, HBM_ON must switch it
        // to 0 and HBM_OFF put 1 back.
        Settings.System.putInt(app.getContentResolver(), mode, 1);

        send("flar2.hbmwidget.HBM_ON");
        assertEquals(0, Settings.System.getInt(app.getContentResolver(), mode));
        send("flar2.hbmwidget.HBM_OFF");
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), mode));

        // Starting from 0, the mode must still be 0 after off, so off restores the earlier mode
        // instead of always writing 1.
        Settings.System.putInt(app.getContentResolver(), mode, 0);
        send("flar2.hbmwidget.HBM_ON");
        send("flar2.hbmwidget.HBM_OFF");
        assertEquals(0, Settings.System.getInt(app.getContentResolver(), mode));
    }
}
