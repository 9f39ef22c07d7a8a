package com.h.a.z.u;

import com.h.a.z.u.IMyCloud.OnDataLoadedListener;
import com.h.a.z.u.u.HttpHelper;

/**
 * Hands the trimmed reply of a cloud request to the listener; an HTTP failure is reported as 10002.
 */
public class IvyHttpReceiveHandler implements HttpHelper.IReceiveListener {
    private final OnDataLoadedListener listener;

    public IvyHttpReceiveHandler(OnDataLoadedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSuccess(byte[] result) throws Exception {
        // A null or empty body gives "" rather than null.
        String ret = "";
        if (result != null && result.length > 0) {
            // Decoded with the platform default charset, which on Android is UTF-8.
            ret = new String(result).trim();
        }
        if (listener != null) {
            listener.onSuccess(ret);
        }
    }

    @Override
    public void onFailure(String reason) {
        if (listener != null) {
            // The given reason is dropped; every HTTP failure reaches the game as the same code.
            listener.onFailure("10002");
        }
    }
}
