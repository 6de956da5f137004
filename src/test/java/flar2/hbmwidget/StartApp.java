/*
 * Drives the app under Robolectric from its launcher entry point and saves a PNG of each screen it
 * reaches. start builds MainActivity from a launcher intent, then loops: it idles the main looper,
 * has save draw the window's decor view to a file, and builds whichever activity the current one
 * started next. The chain ends when an activity starts nothing with a component, or after ten
 * screens.
 */
package flar2.hbmwidget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: Robolectric is the app's host here. Launches MainActivity as the launcher does, then
 * each activity that the app starts in turn, and saves each screen under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClassName("flar2.hbmwidget", MainActivity.class.getName());
        Activity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The count bounds the chain to ten screens, so activities that keep starting one another
        // cannot run on forever.
        for (int i = 0; activity != null && i < 10; i++) {
            // Advancing the looper clock by a second lets work the activity posted with a delay
            // run before its screen is drawn.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            save(activity, i);
            Intent next = shadowOf(activity).getNextStartedActivity();
            // Clearing the activity makes the loop stop unless a next intent with a component is
            // found below.
            activity = null;
            // An intent with no component cannot be built by class name, so it ends the chain just
            // as no intent does.
            if (next != null && next.getComponent() != null) {
                Class<? extends Activity> type =
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                activity = Robolectric.buildActivity(type, next).setup().get();
            }
        }
    }

    private static void save(Activity activity, int index) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // The window set by the qualifiers is 360 by 640 dp at xhdpi (2x), so about 720 by 1280
        // pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The step index comes first, for example "0-MainActivity.png", so files sort in launch
        // order and a repeated activity does not overwrite an earlier shot.
        File file = new File("target/screens/" + index + "-" + activity.getClass().getSimpleName() + ".png");
        // Creates target/screens, relative to the working directory, on the first save.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + file.getAbsolutePath());
    }
}
