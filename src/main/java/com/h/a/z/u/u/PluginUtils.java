/*
 * Logs at info level under one tag and checks network access through HttpHelper.
 */
package com.h.a.z.u.u;

import android.content.Context;
import android.util.Log;

public class PluginUtils {
    private static final String TAG = "PluginUtils";

    public static void println(String msg) {
        // Prefixing "" turns a null message into the text "null".
        Log.i(TAG, "" + msg);
    }

    public static boolean isNetworkAvailable(Context context) {
        return HttpHelper.isNetworkAvailable(context);
    }
}
