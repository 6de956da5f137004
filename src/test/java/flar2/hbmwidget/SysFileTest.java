/*
 * Checks SysFile's brightness-path detection, its shell-backed reads and writes, and
 * restorePrevBrightness against nodes set up through Device. Each test arranges nodes, prefs or
 * system settings, calls SysFile, then checks the prefs it left, the brightness setting or the
 * node contents. setUp resets Device before every test, so nodes made in one test do not carry
 * over.
 */
package flar2.hbmwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.provider.Settings;

import flar2.hbmwidget.utils.Prefs;
import flar2.hbmwidget.utils.Shell;
import flar2.hbmwidget.utils.SysFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 3 and 13: calibration and the root shell, with readFile's and restore's rules. */
@RunWith(RobolectricTestRunner.class)
public class SysFileTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Device.reset();
    }

    /**
     * Detection reports its choice only through the path_type pref, so the helper runs it and then
     * reads that pref back.
     */
    private int detect() {
        SysFile.detectBrightnessPath(app);
        return Prefs.getInt("path_type");
    }

    private int brightness() throws Exception {
        return Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
    }

    @Test
    public void rootedCalibrationPicksThePathFromTheNodes() throws Exception {
        // The rooted branch of detection is only reached because the reset Device reports root.
        assertTrue(SysFile.isDeviceRooted());
        Device.node(Device.HBM, "0");
        Device.node(Device.AUTO_BRIGHTNESS, "0");
        // With both nodes present type 1 wins; each later step deletes the node that chose the
        // previous type, which shows the fallback order 1, then 2, then 3, then 5.
        assertEquals(1, detect());
        Device.file(Device.HBM).delete();
        assertEquals(2, detect());
        Device.file(Device.AUTO_BRIGHTNESS).delete();
        Device.node(Device.BRIGHTNESS, "100");
        Device.node(Device.MAX_BRIGHTNESS, "511");
        assertEquals(3, detect());
        // With a max node, its value, 511, becomes max_brightness.
        assertEquals(511, Prefs.getInt("max_brightness"));
        Device.file(Device.MAX_BRIGHTNESS).delete();
        assertEquals(5, detect());
        // Without the max node, max_brightness is stored as -1.
        assertEquals(-1, Prefs.getInt("max_brightness"));
    }

    @Test
    public void unrootedCalibrationFindsMaxBrightnessAndPutsBackTheEarlierLevel() throws Exception {
        // Unrooted and not yet calibrated sends detection down the calibration path, type 4.
        Prefs.putBoolean("rooted", false);
        Prefs.putBoolean("calibrated", false);
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 90);
        assertEquals(4, detect());
        assertEquals(44800, Prefs.getInt("max_brightness"));
        // Calibration changes the brightness while it searches, so the earlier level, 90, must be
        // put back afterwards.
        assertEquals(90, brightness());
        assertTrue(Prefs.getBoolean("calibrated"));
        assertTrue(Prefs.getBoolean("disable_autobrightness"));
    }

    @Test
    public void rootShellRunsCommandsAndWritesReachTheNode() throws Exception {
        // Output lines are joined with no separator: "a\nb\n" comes back as "ab".
        assertEquals("ab", Shell.execute("printf 'a\\nb\\n'"));
        Device.node(Device.HBM, "0");
        SysFile.writeFile("42", Device.HBM);
        assertEquals("42", Device.read(Device.HBM));
        assertEquals("42", SysFile.readFile(Device.HBM));
        // A path with no node reads as "NA" rather than throwing.
        assertEquals("NA", SysFile.readFile("/sys/class/backlight/panel/missing"));
    }

    @Test
    public void restorePrevBrightnessUsesOnlyALevelBetweenOneAndMax() throws Exception {
        // With max 255, a saved level of 255 or 1 is rejected and brightness falls back to 100; 2
        // is the lowest level that is used.
        Prefs.putInt("max_brightness", 255);
        Prefs.putInt("prev_brightness", 255);
        SysFile.restorePrevBrightness(app);
        assertEquals(100, brightness());
        Prefs.putInt("prev_brightness", 1);
        SysFile.restorePrevBrightness(app);
        assertEquals(100, brightness());
        Prefs.putInt("prev_brightness", 2);
        SysFile.restorePrevBrightness(app);
        assertEquals(2, brightness());
    }
}
