/*
 * Robolectric tests of the activities: MainActivity's settings controls and menu, the
 * StartActivity setup pager, the CircleIndicator dots, and the LicenseActivity and AboutActivity
 * screens. Controls are judged by what they leave behind: prefs written, the action of the last
 * broadcast, the next activity or service started or stopped, the clipboard, and, for the licence
 * close button, the command logged by the su stub under DEVICE_ROOT. Work that finishes off the
 * main thread, such as the root check, calibration and the reset, is waited for with Device.await,
 * which idles the main looper until a condition holds.
 */
package flar2.hbmwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.BulletSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import flar2.hbmwidget.utils.CircleIndicator;
import flar2.hbmwidget.utils.CustomViewPager;
import flar2.hbmwidget.utils.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

/** Jobs 1, 2, 11, 12 and 14: the settings screen, the setup intro, the licence and about screens. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Device.reset();
        // Path 4 by default; the intro test expects calibration to change it to 1.
        Prefs.putInt("path_type", 4);
    }

    /**
     * Returns the first view showing the text, and throws IndexOutOfBoundsException, failing the
     * test, when none does.
     */
    private static View withText(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    /**
     * Broadcasts pile up over a test, so only the newest one's action is returned.
     */
    private String lastBroadcast() {
        java.util.List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1).getAction();
    }

    @Test
    public void settingsScreenLoadsPrefsAndItsControlsActOnThem() {
        Prefs.putBoolean("flar2.hbmwidget.AUTO", true);
        Prefs.putBoolean("show_notif", true);
        Prefs.putInt("on_threshold", 2100);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(((Switch) activity.findViewById(R.id.auto_switch)).isChecked());
        assertTrue(((Switch) activity.findViewById(R.id.show_notif_switch)).isChecked());
        assertFalse(((Switch) activity.findViewById(R.id.keep_switch)).isChecked());
        SeekBar seekBar = activity.findViewById(R.id.auto_threshold);
        // The bar shows on_threshold in steps of 100: 2100 gives 21, and progress 30 is saved as
        // 3000.
        assertEquals(21, seekBar.getProgress());

        // The HBM and auto switches are checked by the broadcast each sends; keep, notification
        // and power save by the pref each flips.
        activity.findViewById(R.id.hbm_switch).performClick();
        assertEquals("flar2.hbmwidget.TOGGLE_HBM", lastBroadcast());
        activity.findViewById(R.id.auto_switch).performClick();
        assertEquals("flar2.hbmwidget.AUTO", lastBroadcast());
        activity.findViewById(R.id.keep_switch).performClick();
        assertTrue(Prefs.getBoolean("retain"));
        activity.findViewById(R.id.show_notif_switch).performClick();
        assertFalse(Prefs.getBoolean("show_notif"));
        activity.findViewById(R.id.power_save_switch).performClick();
        assertTrue(Prefs.getBoolean("disable_in_powersave"));

        // setProgress alone saves nothing; the value is written when onStopTrackingTouch is
        // called, as when a drag ends.
        seekBar.setProgress(30);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        assertEquals(3000, Prefs.getInt("on_threshold"));
        // Reset must put back 2100 and 1400 and move the bar to 21.
        withText(activity, "Reset").performClick();
        assertEquals(2100, Prefs.getInt("on_threshold"));
        assertEquals(1400, Prefs.getInt("off_threshold"));
        assertEquals(21, seekBar.getProgress());

        // Clicking a view that shows an action name copies that name to the clipboard.
        withText(activity, "flar2.hbmwidget.HBM_OFF").performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("flar2.hbmwidget.HBM_OFF", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void thresholdBoundsSetTheOffThreshold() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SeekBar seekBar = activity.findViewById(R.id.auto_threshold);
        Prefs.putInt("off_threshold", 1400);
        // Each pair is a progress and the off_threshold expected after it: 15 leaves the 1400 set
        // before, 14 and 50 both give 900, and 51 gives 1700. Cases run in order, so each starts
        // from what the one before left.
        int[][] cases = {{15, 1400}, {14, 900}, {50, 900}, {51, 1700}};
        for (int[] c : cases) {
            seekBar.setProgress(c[0]);
            shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
            assertEquals(c[1], Prefs.getInt("off_threshold"));
        }
    }

    @Test
    public void menuOpensAboutTheIntroAndAResetThatClearsCalibrated() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The about item must start AboutActivity; a fresh instance of it must show about_text.
        shadowOf(activity).clickMenuItem(R.id.action_about);
        assertEquals(AboutActivity.class.getName(), Device.nextStarted(app));
        Activity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertTrue(withText(about, app.getString(R.string.about_text)).isShown());

        // The intro item must start StartActivity and clear calibrated.
        shadowOf(activity).clickMenuItem(R.id.action_intro);
        assertEquals(StartActivity.class.getName(), Device.nextStarted(app));
        assertFalse(Prefs.getBoolean("calibrated"));

        Prefs.putBoolean("calibrated", true);
        // Reset must clear calibrated and stop HBMService; the await then expects calibrated to
        // come back true.
        shadowOf(activity).clickMenuItem(R.id.action_reset);
        assertFalse(Prefs.getBoolean("calibrated"));
        assertEquals(HBMService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        Device.await(() -> Prefs.getBoolean("calibrated"));
    }

    @Test
    public void firstStartOpensTheIntro() {
        // false means the intro has not run yet, so opening the settings screen must start it and
        // set the flag true.
        Prefs.putBoolean("first_run_setup2", false);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(StartActivity.class.getName(), Device.nextStarted(app));
        assertTrue(Prefs.getBoolean("first_run_setup2"));
    }

    @Test
    public void setupIntroChecksRootCalibratesAndClosesOnTheLastPage() throws Exception {
        // Starts unrooted and uncalibrated, with an hbm node present for calibration to find.
        Prefs.putBoolean("rooted", false);
        Prefs.putBoolean("calibrated", false);
        Device.node(Device.HBM, "0");
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
        StartActivity activity = controller.get();
        CustomViewPager pager = activity.findViewById(R.id.viewPager);
        shadowOf(Looper.getMainLooper()).idle();
        // The setup pager has five pages, indexes 0 to 4.
        assertEquals(5, pager.getAdapter().getCount());

        // The su stub answers the root check; the result shows in root_access and sets rooted.
        activity.findViewById(R.id.root_button).performClick();
        TextView rootAccess = activity.findViewById(R.id.root_access);
        Device.await(() -> rootAccess.getText().toString().equals(app.getString(R.string.root_granted)));
        assertTrue(Prefs.getBoolean("rooted"));

        // Moves through index 2 to index 3, where calibration must end with ready text, path_type
        // 1, calibrated set and calib_done shown.
        pager.setCurrentItem(2, false);
        pager.setCurrentItem(3, false);
        TextView calibText = activity.findViewById(R.id.calib_text);
        Device.await(() -> calibText.getText().toString().equals(app.getString(R.string.ready)));
        assertEquals(1, Prefs.getInt("path_type"));
        assertTrue(Prefs.getBoolean("calibrated"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.calib_done).getVisibility());
        TextView bullet = activity.findViewById(R.id.qs_text);
        Spanned text = (Spanned) bullet.getText();
        // qs_text must hold exactly one bullet.
        assertEquals(1, text.getSpans(0, text.length(), BulletSpan.class).length);

        assertFalse(activity.isFinishing());
        // Reaching index 4, the last page, must finish the activity.
        pager.setCurrentItem(4, false);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void indicatorMadeInCodeHasFiveDpDots() {
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Made in code instead of inflated, so each dot must still be 5 dp wide, 5 dp high, with a
        // 5 dp left margin.
        CircleIndicator dots = new CircleIndicator(activity);
        dots.setViewPager(activity.findViewById(R.id.viewPager));
        View dot = dots.getChildAt(0);
        assertEquals(dots.dpToPx(5), dot.getLayoutParams().width);
        assertEquals(dots.dpToPx(5), dot.getLayoutParams().height);
        assertEquals(dots.dpToPx(5), ((ViewGroup.MarginLayoutParams) dot.getLayoutParams()).leftMargin);
    }

    @Test
    public void licenceScreenBuysRetriesAndCloses() throws Exception {
        LicenseActivity buy = Robolectric.buildActivity(LicenseActivity.class).setup().get();
        // Buy must open a view intent whose data ends with the app's id and finish the screen.
        buy.findViewById(R.id.buy_button).performClick();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().endsWith("?id=flar2.hbmwidget"));
        assertTrue(buy.isFinishing());

        LicenseActivity retry = Robolectric.buildActivity(LicenseActivity.class).setup().get();
        // Retry must start HBMService.
        retry.findViewById(R.id.retry_button).performClick();
        assertEquals(HBMService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Deleting the stub's log first means any force-stop found afterwards came from this close
        // click.
        Device.file("/su_history").delete();
        LicenseActivity close = Robolectric.buildActivity(LicenseActivity.class).setup().get();
        close.findViewById(R.id.close_button).performClick();
        assertTrue(close.isFinishing());
        assertTrue(Device.read("/su_history").contains("am force-stop flar2.hbmwidget"));
    }
}
