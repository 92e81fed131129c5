/*
 * Stores the application context when the Application is created so static code can fetch it
 * through getAppContext; before onCreate runs it returns null.
 */
package com.seldevo.handheld.treadreader_handheld.Singleton;

import android.app.Application;
import android.content.Context;

public class AppApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        AppApplication.context = getApplicationContext();
    }

    public static Context getAppContext() {
        return AppApplication.context;
    }

}
