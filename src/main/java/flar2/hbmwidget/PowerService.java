/*
 * Background IntentService that runs a license check for each intent it handles. It builds a
 * DeviceIdentity from a salt array, the package name and the device's ANDROID_ID, and passes it
 * with this service to LicenseChecker.check().
 */
package flar2.hbmwidget;

import android.app.IntentService;
import android.content.Intent;
import android.provider.Settings;

import flar2.hbmwidget.licensing.LicenseChecker;
import flar2.hbmwidget.licensing.DeviceIdentity;

public class PowerService extends IntentService {

    public PowerService() {
        super("PowerService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        byte[] salt = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

        String deviceId = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
        DeviceIdentity deviceIdentity = new DeviceIdentity(salt, getPackageName(),
                deviceId);

        LicenseChecker licenseChecker = new LicenseChecker(
                this, deviceIdentity);
        licenseChecker.check();

    }


}
