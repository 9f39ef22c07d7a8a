/*
 * Static wrappers over MobclickAgent; Facade.trackEvent reaches onEvent.
 */
package com.h.a.z.u.umeng;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

import java.util.Collections;

/**
 * Page and event tracking through UMeng analytics.
 */
public class UMengHelper {

    public static void onPageStart(String page) {
        MobclickAgent.onPageStart(page);
    }

    public static void onPageEnd(String page) {
        MobclickAgent.onPageEnd(page);
    }

    public static void onResume(Context context) {
        MobclickAgent.onResume(context);
    }

    public static void onPause(Context context) {
        MobclickAgent.onPause(context);
    }

    public static void onEvent(Context context, String event, String label, long value) {
        // The label goes into a one-entry map under "label", and the long value is cast to int for
        // onEventValue.
        MobclickAgent.onEventValue(context, event, Collections.singletonMap("label", label), (int) value);
    }
}
