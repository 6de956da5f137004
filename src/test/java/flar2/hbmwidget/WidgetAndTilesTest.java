/*
 * Exercises the Main widget provider and the two quick-settings tile services through broadcasts
 * and direct service calls, checking prefs, the HBM node's content and which components were
 * started or stopped. setUp resets Device and creates the HBM node at "0" before each test. tap
 * delivers a "Click" broadcast to Main and runs it, while endOfTapWindow lets the widget's delayed
 * decision run, so taps made between two endOfTapWindow calls are judged together. Tests read
 * prefs such as the AUTO flag, first_run and the clicks counter to see which branch was taken.
 */
package flar2.hbmwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.service.quicksettings.Tile;
import android.widget.ImageView;

import flar2.hbmwidget.utils.Prefs;
import flar2.hbmwidget.utils.SysFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.time.Duration;

/** Jobs 5 and 6: the home-screen widget and the quick-settings tiles. */
@RunWith(RobolectricTestRunner.class)
public class WidgetAndTilesTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Device.reset();
        Device.node(Device.HBM, "0");
    }

    /**
     * The tap is handled at once, but what it means is decided only when the tap window closes, so
     * consecutive taps count together.
     */
    private void tap() {
        app.sendBroadcast(new Intent(app, Main.class).setAction("Click"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits out the 275 ms tap window, then runs what the widget posted. */
    private void endOfTapWindow() throws Exception {
        // Both the real 450 ms sleep and the 300 ms advance of the looper clock exceed the 275 ms
        // window, whichever clock the widget measures it with.
        Thread.sleep(450);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    @Test
    public void widgetIconFollowsAutoAndEnabled() {
        // With AUTO and Enabled both on, the new widget shows the auto icon, and creating it
        // starts HBMService.
        Prefs.putBoolean("flar2.hbmwidget.AUTO", true);
        Prefs.putBoolean("Enabled", true);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int widget = widgets.createWidget(Main.class, R.layout.hbm_main);
        ImageView icon = widgets.getViewFor(widget).findViewById(R.id.imageView1);
        assertEquals(R.drawable.ic_brightness_auto_white_48dp, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals(HBMService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        // After AUTO is cleared, refreshWidgets redraws the widget with the high-brightness icon;
        // the view is fetched again because the earlier one still holds the old drawable.
        Prefs.putBoolean("flar2.hbmwidget.AUTO", false);
        SysFile.refreshWidgets(app);
        shadowOf(Looper.getMainLooper()).idle();
        icon = widgets.getViewFor(widget).findViewById(R.id.imageView1);
        assertEquals(R.drawable.ic_brightness_high_white_48dp, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void tapsBeforeSetupOpenTheIntroAndTheFirstAfterItTheTutorial() throws Exception {
        // Not calibrated: a tap opens StartActivity instead, and once the window closes HBM is
        // still "0".
        Prefs.putBoolean("calibrated", false);
        Prefs.putBoolean("first_run", false);
        tap();
        assertEquals(StartActivity.class.getName(), Device.nextStarted(app));
        endOfTapWindow();
        assertEquals("0", Device.read(Device.HBM));

        // Calibrated but first_run unset: the tap opens StartActivity again, sets first_run and
        // resets clicks to 0, so the following tap opens nothing.
        Prefs.putBoolean("calibrated", true);
        tap();
        assertEquals(StartActivity.class.getName(), Device.nextStarted(app));
        assertTrue(Prefs.getBoolean("first_run"));
        assertEquals(0, Prefs.getInt("clicks"));
        tap();
        assertNull(Device.nextStarted(app));
    }

    @Test
    public void oneTapTogglesHbmTwoTapsToggleAutoAndQuickSingleTapsAreIgnored() throws Exception {
        // A lone tap, once its window closes, turns HBM on, writing "1".
        tap();
        endOfTapWindow();
        assertEquals("1", Device.read(Device.HBM));

        // A single tap within 1200 ms of the last toggle does nothing.
        tap();
        endOfTapWindow();
        assertEquals("1", Device.read(Device.HBM));

        // Two taps within one window count as a double tap: AUTO turns on, HBM keeps "1" and
        // clicks is reset to 0.
        tap();
        tap();
        endOfTapWindow();
        assertTrue(Prefs.getBoolean("flar2.hbmwidget.AUTO"));
        assertEquals("1", Device.read(Device.HBM));
        assertEquals(0, Prefs.getInt("clicks"));
    }

    @Test
    public void removingTheLastWidgetStopsTheService() {
        // ACTION_APPWIDGET_DISABLED is the broadcast sent when the last widget instance is
        // removed; the provider stops HBMService and leaves first_run false.
        app.sendBroadcast(new Intent(app, Main.class).setAction(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(HBMService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(Prefs.getBoolean("first_run"));
    }

    @Test
    public void hbmTileTurnsHbmOnAndOffAndParksAndRestoresAutoMode() throws Exception {
        // With AUTO on and HBM at "0", the tile starts inactive; the first click writes "1" and
        // clears AUTO, the second writes "0" and sets AUTO again.
        Prefs.putBoolean("flar2.hbmwidget.AUTO", true);
        HBMTileService tile = Robolectric.setupService(HBMTileService.class);
        tile.onStartListening();
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());

        tile.onClick();
        // Idling runs the work onClick posted before the tile state and node are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
        assertEquals("1", Device.read(Device.HBM));
        assertFalse(Prefs.getBoolean("flar2.hbmwidget.AUTO"));

        tile.onClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0", Device.read(Device.HBM));
        assertTrue(Prefs.getBoolean("flar2.hbmwidget.AUTO"));
    }

    @Test
    public void autoTileFlipsAutoMode() {
        // The first click sets AUTO and marks the tile active; the second click clears AUTO.
        HBMAutoTileService tile = Robolectric.setupService(HBMAutoTileService.class);
        tile.onStartListening();
        tile.onClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Prefs.getBoolean("flar2.hbmwidget.AUTO"));
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
        tile.onClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Prefs.getBoolean("flar2.hbmwidget.AUTO"));
    }
}
