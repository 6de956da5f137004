package flar2.hbmwidget.utils;

import android.content.Context;

/**
 * Holds the application context for the whole process; MainApp fills it when the process starts.
 */
public class AppContext {

    private static final AppContext instance = new AppContext();
    private Context context;

    private AppContext() {
    }

    public static AppContext getInstance() {
        return instance;
    }

    public void init(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
