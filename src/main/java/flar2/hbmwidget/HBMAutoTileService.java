/*
 * Quick Settings tile for the automatic high-brightness mode. Its state mirrors the
 * "flar2.hbmwidget.AUTO" preference, and a tap sends an AUTO broadcast to HBMReceiver, which flips
 * that preference. refreshTile reads the preference whenever the tile starts listening or is
 * added. setTileState sets the tile's state first and then asks the receiver to change the stored
 * flag. Taps before calibration open StartActivity instead of toggling.
 */
package flar2.hbmwidget;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import flar2.hbmwidget.utils.Prefs;

@TargetApi(Build.VERSION_CODES.N)
public class HBMAutoTileService extends TileService {

    /**
     * Drives the tile only from the stored flag, so the tile shows what HBMReceiver last saved,
     * even if the receiver ignored an earlier tap. Both states use the same icon, so only the
     * active/inactive shading tells them apart.
     */
    private void refreshTile() {
        // Called when the user enters the edit mode AND when the quick settings list is shown
        Tile tile = getQsTile();
        if (tile != null) {
            if (Prefs.getBoolean("flar2.hbmwidget.AUTO")) {
                tile.setState(Tile.STATE_ACTIVE);
                tile.setIcon(Icon.createWithResource(getApplicationContext(), R.drawable.ic_brightness_auto_white_48dp));

            } else {
                tile.setState(Tile.STATE_INACTIVE);
                tile.setIcon(Icon.createWithResource(getApplicationContext(), R.drawable.ic_brightness_auto_white_48dp));

            }
            tile.updateTile();
        }

    }

    private void setTileState(int state) {
        Tile tile = getQsTile();
        if (tile != null) {
            tile.setState(state);
            // Both branches send the same AUTO action because HBMReceiver treats it as a toggle,
            // not as a set-to value. The requested state shows only on the tile and is not carried
            // in the intent.
            switch (state) {
                case Tile.STATE_ACTIVE:
                    tile.setIcon(Icon.createWithResource(getApplicationContext(), R.drawable.ic_brightness_auto_white_48dp));
                    Intent onIntent = new Intent(this, HBMReceiver.class);
                    onIntent.setAction("flar2.hbmwidget.AUTO");
                    sendBroadcast(onIntent);

                    break;
                case Tile.STATE_INACTIVE:
                    tile.setIcon(Icon.createWithResource(getApplicationContext(), R.drawable.ic_brightness_auto_white_48dp));
                    Intent offIntent = new Intent(this, HBMReceiver.class);
                    offIntent.setAction("flar2.hbmwidget.AUTO");
                    sendBroadcast(offIntent);

                    break;
            }
            tile.updateTile();
        }
    }

    /**
     * Called when your app can update your tile.
     */
    @Override
    public void onStartListening() {
        super.onStartListening();
        refreshTile();
    }

    /**
     * Called when your app can no longer update your tile.
     */
    @Override
    public void onStopListening() {
        super.onStopListening();
    }

    /**
     * Called when the user taps the tile.
     */
    @Override
    public void onClick() {
        super.onClick();


        Tile tile = getQsTile();



        // An uncalibrated device is sent to StartActivity and the tile is left unchanged.
        // FLAG_ACTIVITY_NEW_TASK is required because a service has no activity task to start into.
        if (!Prefs.getBoolean("calibrated")) {
            Intent launchIntent = new Intent(this, StartActivity.class);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(launchIntent);
            return;
        }

        if (tile != null) {
            // Any other state, such as STATE_UNAVAILABLE, matches no case and the tap does
            // nothing.
            switch (tile.getState()) {
                case Tile.STATE_ACTIVE: {
                    setTileState(Tile.STATE_INACTIVE);
                    break;
                }
                case Tile.STATE_INACTIVE: {
                    setTileState(Tile.STATE_ACTIVE);

                    break;
                }
            }

        }
    }

    /**
     * Called when the user adds the tile.
     */
    @Override
    public void onTileAdded() {
        super.onTileAdded();
        refreshTile();
    }

    /**
     * Called when the user removes the QS tile from the edit mode.
     */
    @Override
    public void onTileRemoved() {
        super.onTileRemoved();
        try {
            // Sends the toggle only when auto is on, so removing the tile turns auto off and never
            // turns it on. Any NullPointerException is swallowed so removal itself never fails.
            if (Prefs.getBoolean("flar2.hbmwidget.AUTO")) setTileState(Tile.STATE_INACTIVE);
        } catch (NullPointerException ignored) {
        }


    }
}
