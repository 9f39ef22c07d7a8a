/*
 * Checks that Facebook4Unity's login, share and invite each report success to Unity's
 * SDKMessageReceiver with the current id, by capturing standard output, where the UnityPlayer stub
 * prints every message it is given.
 */
package com.h.a.z.u.fb;

import static org.junit.Assert.assertEquals;

import com.h.a.z.u.RunningGame;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Facebook4UnityTest {

    @Test
    public void loginShareAndInviteReachUnityWithTheId() throws Exception {
        new RunningGame();
        PrintStream out = System.out;
        ByteArrayOutputStream unity = new ByteArrayOutputStream();
        // Autoflush makes each println reach the buffer at once.
        System.setOut(new PrintStream(unity, true));
        try {
            Facebook4Unity.login();
            Facebook4Unity.share("Title", "Play with me", "https://example.com", null);
            Facebook4Unity.invite();
        } finally {
            // Restoring in finally keeps later tests printing to the real console even if a call
            // throws.
            System.setOut(out);
        }
        String id = Facebook4Unity.getId();
        assertEquals("UnitySendMessage SDKMessageReceiver.facebookLoginSuccess(" + id + ")\n"
                + "UnitySendMessage SDKMessageReceiver.facebookShareSuccess(" + id + ")\n"
                + "UnitySendMessage SDKMessageReceiver.facebookInvateSuccess(" + id + ")\n", unity.toString());
    }
}
