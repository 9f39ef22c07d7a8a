/*
 * Checks Facade's start-up against the config.json in the test assets. Listeners queued before
 * start-up run once it finishes. Settings must reach getProperty, paymentInfo and PluginConfig.
 */
package com.h.a.z.u;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.h.a.z.u.df.PluginConfig;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FacadeTest {

    @Test
    public void callQueuedBeforeStartRunsOnceItIsDone() throws Exception {
        final List<String> ran = new ArrayList<String>();
        // Facade is a shared singleton that an earlier test may have started, so the flag is reset
        // to make _addCompleteHandler queue.
        Facade.Instance().hasComplete = false;
        Facade.Instance()._addCompleteHandler(new Facade.ICompleteListener() {
            @Override
            public void success() {
                ran.add("queued");
            }
        });
        assertTrue(ran.isEmpty());
        // RunningGame's constructor calls Facade.onCreate, which drains the queue.
        new RunningGame();
        assertEquals(1, ran.size());
        assertTrue(Facade.Instance().hasComplete);
    }

    @Test
    public void settingsReachPropertiesAndPluginConfig() throws Exception {
        RunningGame game = new RunningGame();
        // Expects config.json to hold appid 10001, a cloud_api_url on RunningGame.PORT and a
        // payment entry "2".
        assertEquals("10001", Facade.Instance().getProperty("appid", null));
        assertEquals("fallback", Facade.Instance().getProperty("missing", "fallback"));
        assertEquals("10001", PluginConfig.CONF_APPID);
        assertEquals("http://127.0.0.1:" + RunningGame.PORT + "/api", PluginConfig.CLOUD_API_URL);
        assertEquals(0, Facade.Instance().paymentInfo().getJSONObject("2").getInt("repeat"));
        // Both calls agree because PluginConfig is initialised, so the first stored id is read
        // back.
        assertEquals(Facade.Instance().getUniqueIdentifier(), Facade.Instance().getUniqueIdentifier());
        PluginConfig.putDB("k", 5L);
        assertEquals(5L, PluginConfig.getDB("k", 0L));
        assertEquals(game.activity, Facade.context());
    }
}
