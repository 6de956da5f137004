package flar2.hbmwidget;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows the app name and a line on what it does; opened from the settings screen's menu.
 */
public class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
    }
}
