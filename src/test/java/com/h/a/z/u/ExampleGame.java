/*
 * Walks through a game's use of the SDK under Robolectric. It starts the CloudServer on port
 * 18765, creates an activity and starts Facade, IvyCloud and Facebook4Unity in that order. It then
 * signs in, submits a score, reads the board and logs in to Facebook. Replies reach a queue
 * through printer and are printed; nothing is asserted.
 */
package com.h.a.z.u;

import android.app.Activity;

import com.h.a.z.u.fb.Facebook4Unity;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cloud.CloudServer;

/**
 * A game's part, run with: mvn test -Dtest=ExampleGame
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {
    private final LinkedBlockingQueue<String> replies = new LinkedBlockingQueue<String>();

    /**
     * Failures are queued too, with a "failed: " prefix, so the poll returns them like any reply.
     */
    private final IMyCloud.OnDataLoadedListener printer = new IMyCloud.OnDataLoadedListener() {
        public void onSuccess(String data) {
            replies.offer(data);
        }

        public void onFailure(String reason) {
            replies.offer("failed: " + reason);
        }
    };

    @Test
    public void play() throws Exception {
        CloudServer.start(18765);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Facade starts first, so settings are loaded before the other onCreate calls.
        Facade.Instance().onCreate(activity);
        IvyCloud.Instance().onCreate(activity);
        Facebook4Unity.onCreate(activity);

        IvyCloud.Instance().signInCloud(Facade.Instance().getUniqueIdentifier(), printer);
        System.out.println("uid: " + replies.poll(10, TimeUnit.SECONDS));

        IvyCloud.Instance().submitScore("level", 1200, "stage 4", new IMyCloud.OnSubmitListener() {
            public void onResult(IMyCloud.SUBMIT_RESULT result) {
                System.out.println("submit: " + result);
                // The board is requested only after the submit answers, so its reply is the next
                // item polled; poll gives null after 10 seconds if nothing comes.
                IvyCloud.Instance().requestLeaderBoardsData("level", 1, 10, printer);
            }
        });
        System.out.println("board: " + replies.poll(10, TimeUnit.SECONDS));

        Facebook4Unity.login();
    }
}
