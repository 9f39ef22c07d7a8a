package com.h.a.z.u;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.h.a.z.u.fb.Facebook4Unity;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;

import cloud.CloudServer;

/**
 * Starts the cloud stand-in and a game activity, and calls the SDK's start as a game does; its
 * listeners queue what they are told, for the test to take.
 */
public class RunningGame implements IMyCloud.OnDataLoadedListener, IMyCloud.OnSubmitListener, IMyCloud.OnVerifiedListener {
    /**
     * Must match the port in the test config's cloud_api_url.
     */
    public static final int PORT = 18765;
    public final Activity activity;
    public final CloudServer server;
    /**
     * Holds Strings, SUBMIT_RESULTs and Booleans, since each listener queues its own type.
     */
    final LinkedBlockingQueue<Object> results = new LinkedBlockingQueue<Object>();

    public RunningGame() throws Exception {
        server = CloudServer.start(PORT);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The same order as a game: Facade first, which sets up PluginConfig.
        Facade.Instance().onCreate(activity);
        IvyCloud.Instance().onCreate(activity);
        Facebook4Unity.onCreate(activity);
    }

    /** The next result a listener was told, running the main looper while it waits. */
    public Object next() throws Exception {
        // 1000 polls of 10 ms each give up to 10 s.
        for (int i = 0; i < 1000; i++) {
            // Under Robolectric, work posted to the main looper runs only when the test idles it.
            shadowOf(Looper.getMainLooper()).idle();
            Object result = results.poll(10, TimeUnit.MILLISECONDS);
            if (result != null) {
                return result;
            }
        }
        throw new AssertionError("no result within 10 s");
    }

    /** Runs the main looper for a while, for work posted from other threads. */
    public void settle() throws Exception {
        // 30 × 10 ms, about 0.3 s; this returns whether or not anything arrived.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Override
    public void onSuccess(String data) {
        results.add(data);
    }

    @Override
    public void onFailure(String reason) {
        // A failure is queued as "failure <reason>" so tests can compare a single string.
        results.add("failure " + reason);
    }

    @Override
    public void onResult(IMyCloud.SUBMIT_RESULT result) {
        results.add(result);
    }

    @Override
    public void onVerified(boolean verified) {
        results.add(verified);
    }
}
