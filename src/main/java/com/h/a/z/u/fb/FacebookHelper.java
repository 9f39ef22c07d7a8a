// Stand-in for Facebook (its SDK is not here): login, share and invite report success at once.
package com.h.a.z.u.fb;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;

public final class FacebookHelper {
    private static final String TAG = "FacebookHelper";

    /**
     * onCreate updates this only when it receives a different Activity.
     */
    private static Activity _context;

    public static boolean valid = false;

    /**
     * Holds the JSONObject from the latest onCreate call and is overwritten each time, even with
     * null.
     */
    private static JSONObject data;

    public interface ILoginHandler {

        public void onSuccess();

        public void onError(String msg);

    }

    public interface IShareHandler {

        public void onSuccess();

        public void onError(String msg);

    }

    public interface IInviteHandler {

        public void onSuccess();

        public void onError(String msg);

    }

    /**
     * Each of these fields is a single static slot filled by its setter. A later setter call
     * replaces the earlier handler, and setting null turns that callback off.
     */
    static ILoginHandler loginHandler;

    static IShareHandler shareHandler;

    static IInviteHandler inviteHandler;

    public static void setLoginHandler(ILoginHandler handler) {
        loginHandler = handler;
    }

    public static void setShareHandler(IShareHandler handler) {
        shareHandler = handler;
    }

    public static void setInviteHandler(IInviteHandler handler) {
        inviteHandler = handler;
    }

    public static void onCreate(Activity context, JSONObject jsonObject) {
        if (_context != context) {
            _context = context;
        }
        data = jsonObject;
    }

    public static void onPause() {
    }

    public static void onResume() {
    }

    public static void onDestroy() {
    }

    public static void onActivityResult(int requestCode, int resultCode,
            Intent data) {
    }

    /**
     * Returns a fixed id string. Facebook4Unity sends this value as the payload of every success
     * message.
     */
    public static String getId() {
        return "Test_fb_id";
    }

    public static String getName() {
        return "Test_fb_name";
    }

    /**
     * getLink and getIcon both return null, so callers must handle a missing value.
     */
    public static String getLink() {
        return null;
    }

    public static String getIcon() {
        return null;
    }

    /**
     * Calls onSuccess synchronously inside this call and has no error path. If no handler is set,
     * nothing is reported.
     */
    public static void login() {
        if (loginHandler != null) {
            loginHandler.onSuccess();
        }
    }

    public static void share() {
        if (shareHandler != null) {
            shareHandler.onSuccess();
        }
    }

    /**
     * The title, message, url and image arguments are not read; the result is the same success
     * callback as the no-argument share.
     */
    public static void share(String title, String msg, String url, String img) {
        if (shareHandler != null) {
            shareHandler.onSuccess();
        }
    }

    /**
     * The send, challenge and logging methods are empty, so calling them does nothing and triggers
     * no callback.
     */
    public static void send() {
    }

    public static void send(String imgPath) {
    }

    public static void send(String title, String msg, String url, String img) {
    }

    public static void invite() {
        if (inviteHandler != null) {
            inviteHandler.onSuccess();
        }
    }

    public static void invite(String applinkUrl, String previewImageUrl) {
        if (inviteHandler != null) {
            inviteHandler.onSuccess();
        }
    }

    public static void challenge() {
    }

    public static void challenge(String title, String message) {
    }

    public static void logEvent(String eventName) {
    }

    public static void logEvent(String eventName, double valueToSum) {
    }

    public static void logEvent(String eventName, String... keyval) {
    }

    public static void logEvent(String eventName, double valueToSum,
            String... keyval) {
    }

    public static void logPurchase(double purchaseAmount) {
    }

    public static void logPurchase(double purchaseAmount, String currency) {
    }

    /**
     * Joins the strings with the delimiter between neighbours. For {"a","b","c"} and ",", the loop
     * appends "a," and "b,", then the last element is added, giving "a,b,c". An empty array
     * returns "", and a null array throws at strings.length.
     */
    static String join(String strings[], String delimiter) {
        if (strings.length == 0) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        int endIndex = strings.length - 1;
        // Stopping before endIndex keeps a trailing delimiter off the result. A single-element
        // array skips the loop and that element is returned alone.
        for (int i = 0; i < endIndex; i++) {
            builder.append(strings[i] + delimiter);
        }
        builder.append(strings[endIndex]);
        return builder.toString();
    }
}
