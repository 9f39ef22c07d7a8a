/*
 * Forwards static calls to FacebookHelper and turns its callbacks into named messages sent through
 * UnityMassager.Send. onCreate stores the Activity and registers the three handler objects with
 * FacebookHelper, so it must run first. Until it has run, every dialog-style call (login, share,
 * send, invite, challenge) is skipped; after that, each such call is posted to the Activity's UI
 * thread. The profile getters and the logEvent and logPurchase methods call FacebookHelper
 * directly on the caller's thread and have no null check.
 */
package com.h.a.z.u.fb;

import android.app.Activity;

import com.h.a.z.u.fb.FacebookHelper.IInviteHandler;
import com.h.a.z.u.fb.FacebookHelper.ILoginHandler;
import com.h.a.z.u.fb.FacebookHelper.IShareHandler;
import com.h.a.z.u.u.UnityMassager;

public final class Facebook4Unity {
    /**
     * A success message carries the current user id from getId as its payload. An error message
     * carries the error text, with null replaced by an empty string.
     */
    static IInviteHandler inviteHandler = new IInviteHandler() {

        @Override
        public void onSuccess() {
            UnityMassager.Send("facebookInvateSuccess", getId());
        }

        @Override
        public void onError(String msg) {
            UnityMassager.Send("facebookInvateFailure", msg == null ? "" : msg);
        }
    };

    /**
     * Follows the same pattern as the invite handler, using the facebookShare message names.
     */
    static IShareHandler shareHandler = new IShareHandler() {

        @Override
        public void onSuccess() {
            UnityMassager.Send("facebookShareSuccess", getId());
        }

        @Override
        public void onError(String msg) {
            UnityMassager.Send("facebookShareFailure", msg == null ? "" : msg);
        }
    };

    /**
     * Reports login results in the same way. The id in the success payload is read when the
     * callback fires, not when login was requested.
     */
    static ILoginHandler loginHandler = new ILoginHandler() {

        @Override
        public void onSuccess() {
            UnityMassager.Send("facebookLoginSuccess", getId());
        }

        @Override
        public void onError(String msg) {
            UnityMassager.Send("facebookLoginFailure", msg == null ? "" : msg);
        }
    };

    /**
     * Only onCreate sets this field. While it is null, each UI-thread action below silently does
     * nothing.
     */
    private static Activity _context;

    /**
     * The handlers are registered on every call. Calling onCreate again with a new Activity
     * therefore replaces the stored Activity and registers the same static handler objects again.
     */
    public static void onCreate(Activity context) {
        _context = context;
        FacebookHelper.setLoginHandler(loginHandler);
        FacebookHelper.setInviteHandler(inviteHandler);
        FacebookHelper.setShareHandler(shareHandler);
    }

    public static String getId() {
        return FacebookHelper.getId();
    }

    public static String getName() {
        return FacebookHelper.getName();
    }

    public static String getLink() {
        return FacebookHelper.getLink();
    }

    public static String getIcon() {
        return FacebookHelper.getIcon();
    }

    /**
     * Posting to the UI thread returns at once. The outcome arrives later as a facebookLogin
     * message through loginHandler, not as a return value.
     */
    public static void login() {
        if (_context != null) {
            _context.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    FacebookHelper.login();
                }
            });
        }
    }

    public static void share() {
        if (_context != null) {
            _context.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    FacebookHelper.share();
                }
            });
        }
    }

    /**
     * The parameters are final so the Runnable can capture them. They are passed through
     * unchanged, nulls included.
     */
    public static void share(final String title, final String msg,
            final String url, final String imgUrl) {
        if (_context != null) {
            _context.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    FacebookHelper.share(title, msg, url, imgUrl);
                }
            });
        }
    }

    public static void send() {
        if (_context != null) {
            _context.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    FacebookHelper.send();
                }
            });
        }
    }

    public static void send(final String imgPath) {
        if (_context != null) {
            _context.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    FacebookHelper.send(imgPath);
                }
            });
        }
    }

    public static void send(final String title, final String msg,
            final String url, final String imgUrl) {
        if (_context != null) {
            _context.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    FacebookHelper.send(title, msg, url, imgUrl);
                }
            });
        }
    }

    public static void invite() {
        if (_context != null) {
            _context.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    FacebookHelper.invite();
                }
            });
        }
    }

    /**
     * Both strings are handed to FacebookHelper.invite as they are. Results come back as
     * facebookInvate messages.
     */
    public static void invite(final String applinkUrl,
            final String previewImageUrl) {
        if (_context != null) {
            _context.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    FacebookHelper.invite(applinkUrl, previewImageUrl);
                }
            });
        }
    }

    public static void challenge() {
        if (_context != null) {
            _context.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    FacebookHelper.challenge();
                }
            });
        }
    }

    public static void challenge(final String title, final String message) {
        if (_context != null) {
            _context.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    FacebookHelper.challenge(title, message);
                }
            });
        }
    }

    /**
     * Unlike the dialog calls, logging needs no Activity and runs synchronously on whichever
     * thread calls it.
     */
    public static void logEvent(String eventName) {
        FacebookHelper.logEvent(eventName);
    }

    public static void logEvent(String eventName, double valueToSum) {
        FacebookHelper.logEvent(eventName, valueToSum);
    }

    public static void logEvent(String eventName, String... keyval) {
        FacebookHelper.logEvent(eventName, keyval);
    }

    /**
     * keyval is passed on as one varargs array; FacebookHelper decides how keys and values are
     * paired.
     */
    public static void logEvent(String eventName, double valueToSum,
            String... keyval) {
        FacebookHelper.logEvent(eventName, valueToSum, keyval);
    }

    public static void logPurchase(double purchaseAmount) {
        FacebookHelper.logPurchase(purchaseAmount);
    }

    public static void logPurchase(double purchaseAmount, String currency) {
        FacebookHelper.logPurchase(purchaseAmount, currency);
    }
}
