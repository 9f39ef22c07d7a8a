/*
 * Checks sales offers shown over a running game. The reply must carry a url, and the overlay shows
 * an image and a countdown. The close button and a tap both remove it, and a tap on offer 0 hands
 * "1" to the sales-click callback. Offer 2 reads as expired, offer 1 keeps showing until
 * StoreBilling reports it paid, and a reply without a url reports failure 10003.
 */
package com.h.a.z.u;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.h.a.z.u.IMyCloud.LANG_CODE;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import billing.StoreBilling;

@RunWith(RobolectricTestRunner.class)
public class IvyCloudSalesTest {
    private RunningGame game;

    private View overlay(String tag) {
        // Overlay views are found by tag in the activity's decor view; null means the overlay is
        // gone.
        return game.activity.getWindow().getDecorView().findViewWithTag(tag);
    }

    /** Asks for offer idx with autoShow and returns the overlay's image once it shows, or null. */
    private View show(int idx) throws Exception {
        IvyCloud.Instance().requestSales(idx, LANG_CODE.EN, true, game);
        assertTrue(new JSONObject((String) game.next()).has("url"));
        // Runs the main looper up to ten times, until the lefttime view exists and has text.
        for (int i = 0; i < 10 && (overlay("lefttime") == null || ((TextView) overlay("lefttime")).length() == 0); i++) {
            game.settle();
        }
        return overlay("imgview");
    }

    // One activity for every step: the overlay is attached to the first window it is shown in.
    @Test
    public void saleOfferShowsOverTheGameAndHandsOnItsTap() throws Exception {
        game = new RunningGame();
        final List<String> clicked = new ArrayList<String>();
        IvyCloud.Instance().setOnSalesClick(new Facade.ICallbackListener() {
            @Override
            public void callback(String data) {
                clicked.add(data);
            }
        });

        ImageView image = (ImageView) show(0);
        assertNotNull(image.getDrawable());
        String left = ((TextView) overlay("lefttime")).getText().toString();
        // An accepted example is "Left 3 days 04:05:06".
        assertTrue(left, left.matches("Left \\d+ days \\d\\d:\\d\\d:\\d\\d"));
        overlay("closebtn").performClick();
        assertNull(overlay("imgview"));

        show(0).performClick();
        assertEquals("[1]", clicked.toString());
        assertNull(overlay("imgview"));

        show(2);
        assertEquals("Has Expired!", ((TextView) overlay("lefttime")).getText().toString());

        // A tap while unpaid leaves offer 1 showing on the next request; after a tap while paid,
        // the next request shows nothing.
        show(1).performClick();
        assertNotNull(show(1));
        StoreBilling.setPaid(true);
        try {
            show(1).performClick();
        } finally {
            // Reset in finally so a failed assertion cannot leave billing paid for later tests.
            StoreBilling.setPaid(false);
        }
        assertNull(show(1));
    }

    @Test
    public void replyWithoutUrlReports10003() throws Exception {
        game = new RunningGame();
        IvyCloud.Instance().requestSales(99, false, game);
        assertEquals("failure 10003", game.next());
    }
}
