/*
 * Small static helpers the SDK shares: a network check, MD5 hex, toasts over the game,
 * gzip-plus-Base64 packing and an installed-package test. Toast needs Facade.onCreate to have
 * stored the activity and does nothing before that. The other helpers need no setup.
 */
package com.h.a.z.u.u;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.h.a.z.u.Facade;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.zip.GZIPOutputStream;

public class CommonUtil {

    public static boolean isNetAvailable(Context context) {
        // Same HttpHelper check that PluginUtils.isNetworkAvailable makes.
        return HttpHelper.isNetworkAvailable(context);
    }

    /**
     * Lower-case hex md5 of the UTF-8 text.
     */
    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff keeps negative bytes from sign-extending, and each byte gives
                // two hex digits, so the 16-byte digest always becomes 32 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // Checked exceptions for the algorithm or charset come out unchecked, and so does the
            // exception a null text causes.
            throw new RuntimeException(e);
        }
    }

    /**
     * Shows a short toast over the game; callable from any thread.
     */
    public static void Toast(final String text) {
        final Context context = Facade.context();
        if (context == null) {
            return;
        }
        // Toasts must be shown on the main thread, so the call is posted to the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                android.widget.Toast.makeText(context, text, android.widget.Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Gzips the UTF-8 text, then encodes it as Base64.
     */
    public static String compress(String text) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            GZIPOutputStream gzip = new GZIPOutputStream(out);
            gzip.write(text.getBytes("UTF-8"));
            // Closing writes the gzip trailer, so the buffer is read only after this.
            gzip.close();
            // NO_WRAP keeps the Base64 text on one line with no newlines.
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Whether the package is installed. The flag is not used here.
     */
    public static boolean hasPackage(Context context, String pkgName, boolean flag) {
        try {
            // Flag 0 asks for no extra details; all that matters is whether the lookup throws.
            context.getPackageManager().getPackageInfo(pkgName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
