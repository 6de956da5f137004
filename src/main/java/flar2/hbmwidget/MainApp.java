/*
 * Application entry point that hands the application context to AppContext when the process
 * starts, and holds a static int with a getter and setter.
 */
package flar2.hbmwidget;

import android.app.Application;

import flar2.hbmwidget.utils.AppContext;

public class MainApp extends Application {


    private static int storedValue = 17799;

    public static int getStoredValue() {
        return storedValue;
    }

    public static void setStoredValue(int value) {
        MainApp.storedValue = value;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        AppContext.getInstance().init(getApplicationContext());
    }

}
