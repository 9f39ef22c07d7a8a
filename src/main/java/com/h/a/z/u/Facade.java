/*
 * Starts the SDK for a game activity and gives the game one shared object for settings, a
 * per-install id, event tracking and billing. onCreate stores the activity, reads config.json from
 * assets into settings and hands them to PluginConfig.init. It then sets hasComplete and runs the
 * listeners that _addCompleteHandler queued before that point. Until onCreate has run, getProperty
 * and paymentInfo see only an empty settings object.
 */
package com.h.a.z.u;

import android.app.Activity;
import android.content.Context;

import com.h.a.z.u.df.PluginConfig;
import com.h.a.z.u.f.IPaymentResult;
import com.h.a.z.u.u.PluginUtils;
import com.h.a.z.u.umeng.UMengHelper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

import billing.StoreBilling;

/**
 * The game's entry point: onCreate reads the settings that ship in assets, initialises
 * PluginConfig, then runs every call that was queued while it was not done.
 */
public class Facade {
    private static final String SETTINGS = "config.json";
    /**
     * Built with the class, so Instance() always returns this one object.
     */
    private static final Facade _instance = new Facade();
    /**
     * Static and set by onCreate; it stays null until then, which CommonUtil.Toast checks before
     * posting.
     */
    private static Activity _context;

    /**
     * Set under the completeHandlers lock in onCreate; once it is true, _addCompleteHandler runs
     * listeners at once instead of queueing them.
     */
    public boolean hasComplete = false;
    private final List<ICompleteListener> completeHandlers = new ArrayList<ICompleteListener>();
    private JSONObject settings = new JSONObject();
    /**
     * Held for a single doBilling call, which clears it before paying.
     */
    private IPaymentResult tempPaymentCallback;

    public interface ICompleteListener {
        void success();
    }

    public interface ICallbackListener {
        void callback(String data);
    }

    private Facade() {
    }

    public static Facade Instance() {
        return _instance;
    }

    public static Activity context() {
        return _context;
    }

    public void onCreate(Activity context) {
        _context = context;
        try {
            InputStream in = context.getAssets().open(SETTINGS);
            byte[] buf = new byte[in.available()];
            in.read(buf);
            in.close();
            settings = new JSONObject(new String(buf, "UTF-8"));
        } catch (Exception e) {
            // A missing asset, a read error or bad JSON is only logged, and settings keeps its old
            // value, an empty object on first start, so init still runs.
            PluginUtils.println("Can not read " + SETTINGS + " : " + e);
        }
        PluginConfig.init(context, settings);
        List<ICompleteListener> handlers;
        // The flag is set and the queue drained under the same lock _addCompleteHandler takes, so
        // each listener is either copied here or sees hasComplete true; none is lost or run twice.
        synchronized (completeHandlers) {
            hasComplete = true;
            handlers = new ArrayList<ICompleteListener>(completeHandlers);
            completeHandlers.clear();
        }
        // Listeners run outside the lock on this thread, so one that calls _addCompleteHandler
        // again runs at once instead of waiting on the lock.
        for (ICompleteListener handler : handlers) {
            handler.success();
        }
    }

    public void _addCompleteHandler(ICompleteListener listener) {
        synchronized (completeHandlers) {
            if (!hasComplete) {
                completeHandlers.add(listener);
                return;
            }
        }
        // Reached only once hasComplete is true, and run on the caller's thread outside the lock.
        listener.success();
    }

    /**
     * A random id made on the first call and kept in PluginConfig, so it stays the same for this
     * install.
     */
    public String getUniqueIdentifier() {
        // Before PluginConfig.init, getDB returns the default and putDB does nothing, so each call
        // then makes a fresh UUID.
        String id = PluginConfig.getDB("UNIQUE_IDENTIFIER", "");
        if (id.length() < 1) {
            id = UUID.randomUUID().toString();
            PluginConfig.putDB("UNIQUE_IDENTIFIER", id);
            PluginConfig.saveDB();
        }
        return id;
    }

    public String getProperty(String key, String defaultValue) {
        return settings.optString(key, defaultValue);
    }

    /**
     * Payment info per billing id, e.g. {"1": {"repeat": 0}}.
     */
    public JSONObject paymentInfo() {
        JSONObject info = settings.optJSONObject("payment");
        // A missing or non-object "payment" entry gives an empty object, never null.
        return info == null ? new JSONObject() : info;
    }

    public void trackEvent(String event, String label, long value) {
        UMengHelper.onEvent(_context, event, label, value);
    }

    public static String getLangCode() {
        // Gives forms such as "en_US", which LANG_CODE.pause reads by prefix.
        return Locale.getDefault().toString();
    }

    public String getMoreUrl(Context context) {
        // The context argument is not read; the url comes from the "more_url" setting and is empty
        // when that setting is absent.
        return getProperty("more_url", "");
    }

    /**
     * The callback told of the next doBilling's result, once.
     */
    public void setTempPaymentCallback(IPaymentResult callback) {
        tempPaymentCallback = callback;
    }

    public void doBilling(int billingId) {
        // Taken and cleared before paying, so a callback set once reports only this billing; with
        // none set, the result is only logged.
        IPaymentResult callback = tempPaymentCallback;
        tempPaymentCallback = null;
        boolean paid = StoreBilling.pay(billingId);
        PluginUtils.println("Billing " + billingId + (paid ? " paid" : " not paid"));
        if (callback != null) {
            if (paid) {
                callback.onSuccess(billingId);
            } else {
                callback.onFailure(billingId);
            }
        }
    }
}
