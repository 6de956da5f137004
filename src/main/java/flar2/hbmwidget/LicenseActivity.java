/*
 * Shows a licensing screen with three exits: buy opens this app's store listing, retry starts
 * HBMService again, and close finishes the screen and then calls SysFile.killApp. Every button
 * finishes the activity, so the screen never stays on the back stack after a choice.
 */
package flar2.hbmwidget;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import flar2.hbmwidget.utils.SysFile;

public class LicenseActivity extends Activity {

    private void startHbmService() {
        Intent serviceIntent = new Intent(this, HBMService.class);
        startService(serviceIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license);
        ((Button) findViewById(R.id.buy_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The store link is built from getPackageName(), so it always points at the
                // installed package id.
                startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=" + LicenseActivity.this.getPackageName())));
                LicenseActivity.this.finish();
            }
        });
        ((Button) findViewById(R.id.retry_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LicenseActivity.this.startHbmService();
                LicenseActivity.this.finish();
            }
        });
        ((Button) findViewById(R.id.close_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LicenseActivity.this.finish();
                SysFile.killApp();
            }
        });
    }
}
