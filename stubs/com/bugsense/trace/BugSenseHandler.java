// Stand-in for BugSense crash reporting (not served): a session only logs that it started.
package com.bugsense.trace;

import android.content.Context;
import android.util.Log;

public class BugSenseHandler {
    public static void initAndStartSession(Context context, String apiKey) {
        Log.i("BugSenseHandler", "Crash reporting session started for " + context.getPackageName());
    }
}
