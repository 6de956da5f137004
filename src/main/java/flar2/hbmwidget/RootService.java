/*
 * Starts this service so that PowerController.run() executes once per start request on the
 * IntentService worker thread, with queued requests handled one at a time.
 */
package flar2.hbmwidget;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import app.lib.power.PowerController;

public class RootService extends IntentService {

    public RootService() {
        // The string only names the worker thread.
        super("PowerService");
    }

    public static void startPowerService(Context context) {

        if (context != null) {

            context.startService(new Intent(context, RootService.class));
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs off the main thread; the service stops itself after the last queued request.
        PowerController.run();
    }
}
