// Stand-in for the Facebook SDK 3 (a sign-in service, not rebuilt here): app activation is only logged.
package com.facebook;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {
    public static void activateApp(Context context) {
        Log.v("AppEventsLogger", "activateApp(): " + context.getPackageName());
    }
}
