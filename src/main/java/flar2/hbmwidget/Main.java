/*
 * Home-screen widget provider that turns taps on its single image into broadcasts to HBMReceiver.
 * onUpdate redraws every widget's icon from the stored auto and Enabled flags and points the tap
 * at a "Click" broadcast back to this provider. onReceive first routes taps into setup or the
 * tutorial. It then counts taps in the shared "clicks" pref. The first tap starts a 275 ms wait,
 * after which a main-looper handler reads the count to choose between a double tap (toggle auto)
 * and a single tap (toggle HBM), then resets the count to zero.
 */
package flar2.hbmwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.RemoteViews;

import flar2.hbmwidget.utils.Prefs;
import flar2.hbmwidget.utils.SysFile;

import java.util.Objects;

public class Main extends AppWidgetProvider {

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        // Removing the last widget stops HBMService and clears first_run, so the tutorial opens
        // again on the first calibrated tap after a widget is re-added.
        context.getApplicationContext().stopService(new Intent(context.getApplicationContext(), HBMService.class));
        Prefs.putBoolean("first_run", false);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if (Objects.equals(intent.getAction(), "Click")) {
            // An uncalibrated tap opens StartActivity and returns, so it is not counted. NEW_TASK
            // is needed because the context here is not an activity.
            if (!Prefs.getBoolean("calibrated")) {
                Intent setupIntent = new Intent(context, StartActivity.class);
                setupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(setupIntent);
                return;
            } else if (!Prefs.getBoolean("first_run")) {
                Intent setupIntent = new Intent(context, StartActivity.class);
                setupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(setupIntent);
                // The tutorial tap returns early and is never counted; setting first_run means
                // only one tap does this until onDisabled clears it.
                Prefs.putBoolean("first_run", true);
                return;
            }
            // The count is kept in Prefs so it carries across separate onReceive calls.
            int clicks = Prefs.getInt("clicks") + 1;
            Prefs.putInt("clicks", clicks);
            // Double tap toggles auto mode, single tap toggles HBM
            final Handler handler = new Handler(context.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {

                    // Runs about 275 ms after the first tap; any later taps have raised clicks by
                    // then. For example, taps at 0 ms and 150 ms leave clicks at 2, so AUTO is
                    // sent.
                    if (Prefs.getInt("clicks") > 1) {
                        Intent widgetIntent = new Intent(context, HBMReceiver.class);
                        widgetIntent.setAction("flar2.hbmwidget.AUTO");
                        context.sendBroadcast(widgetIntent);
                    } else if (!Prefs.getBoolean("flar2.hbmwidget.AUTO")) {
                        long lastClick = Prefs.getLong("time") + 1200;
                        if (System.currentTimeMillis() > lastClick) {
                            Intent widgetIntent = new Intent(context, HBMReceiver.class);
                            widgetIntent.setAction("flar2.hbmwidget.TOGGLE_HBM");
                            context.sendBroadcast(widgetIntent);
                            Prefs.putLong("time", System.currentTimeMillis());
                        }
                    }

                    // Reset after every decision so the next tap opens a new window with clicks
                    // equal to 1.
                    Prefs.putInt("clicks", 0);

                }
            };

            // Only the first tap of a window starts the timer; later taps just raise the count, so
            // a triple tap still yields a single AUTO broadcast.
            if (clicks == 1) {
                new Thread() {
                    public void run() {
                        try {
                            // wait(275) on the thread's own monitor acts as a sleep. If
                            // interrupted, no message is sent and clicks stays raised until
                            // onUpdate resets it.
                            synchronized (this) {
                                wait(275);
                            }
                            handler.sendEmptyMessage(0);
                        } catch (InterruptedException ignored) {
                        }
                    }
                }.start();
            }
        }
            super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {

        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, Main.class));

        for (int widgetId : allWidgetIds) {

            // The tap intent targets this provider with action "Click", which is the action
            // onReceive matches.
            Intent widgetIntent = new Intent(context, getClass());
            widgetIntent.setAction("Click");
            // Get the layout for the App Widget and attach an on-click listener
            // to the button
            RemoteViews views = new RemoteViews(context.getPackageName(),
                    R.layout.hbm_main);
            // Auto mode takes precedence over Enabled when the icon is chosen; with both off the
            // low-brightness icon is shown.
            if (Prefs.getBoolean("flar2.hbmwidget.AUTO")) {
                views.setImageViewResource(R.id.imageView1, R.drawable.ic_brightness_auto_white_48dp);
            }
            else if (Prefs.getBoolean("Enabled")) {
                views.setImageViewResource(R.id.imageView1, R.drawable.ic_brightness_high_white_48dp);
            } else {
                views.setImageViewResource(R.id.imageView1, R.drawable.ic_brightness_low_white_48dp);
            }

            // Called once per widget id, so every update also starts the service through SysFile.
            SysFile.startHbmService(context);
            views.setOnClickPendingIntent(R.id.imageView1, PendingIntent.getBroadcast(context, 0,
                    widgetIntent, PendingIntent.FLAG_UPDATE_CURRENT));

            // Tell the AppWidgetManager to perform an update on the current app
            // widget
            appWidgetManager.updateAppWidget(widgetId, views);
            // Clearing the count on update keeps a count left raised from an interrupted window
            // from turning the next single tap into a double.
            Prefs.putInt("clicks", 0);
        }
    }
}
