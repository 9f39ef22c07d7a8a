/*
 * Drives the MoreGameWeb activity under Robolectric after each test has built a RunningGame. A
 * page is launched either from the Intent that show() started or from a hand-built Intent carrying
 * the url as EXTRA_TEXT. The test then reads the WebView's shadow for the loaded url and for its
 * page and chrome clients, which it calls directly.
 */
package com.h.a.z.u.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.h.a.z.u.Facade;
import com.h.a.z.u.RunningGame;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MoreGameWebTest {
    private RunningGame game;

    @Before
    public void start() throws Exception {
        game = new RunningGame();
    }

    /**
     * setup() runs create, start and resume. The extra pause and resume means assertions see the
     * page as it is after a resume that followed a pause.
     */
    private MoreGameWeb open(Intent intent) {
        ActivityController<MoreGameWeb> page = Robolectric.buildActivity(MoreGameWeb.class, intent).setup();
        page.pause().resume();
        return page.get();
    }

    @Test
    public void showOpensThePageOnTheUrlInTheAskedOrientation() {
        MoreGameWeb.show(game.activity, "https://games.example.com/more", false);
        // Show was given game.activity here, yet the test reads the start from the application's
        // shadow.
        Intent intent = shadowOf(game.activity.getApplication()).getNextStartedActivity();
        assertEquals(MoreGameWeb.class.getName(), intent.getComponent().getClassName());
        MoreGameWeb page = open(intent);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, page.getRequestedOrientation());
        assertEquals("https://games.example.com/more", shadowOf(page.wv).getLastLoadedUrl());
    }

    @Test
    public void withNoUrlThePageLoadsTheMoreGamesUrl() {
        MoreGameWeb.show(null);
        // With only a null url, the start is expected on game.activity itself, so it is read from
        // that activity's shadow.
        MoreGameWeb page = open(shadowOf(game.activity).getNextStartedActivity());
        assertEquals(Facade.Instance().getMoreUrl(page), shadowOf(page.wv).getLastLoadedUrl());
        // The default url is expected to be the local server's /more path on RunningGame.PORT,
        // which the CloudServer stub answers with a small HTML page.
        assertEquals("http://127.0.0.1:" + RunningGame.PORT + "/more", shadowOf(page.wv).getLastLoadedUrl());
    }

    @Test
    public void marketLinksOpenTheStoresPageAndOtherLinksLoadInThePage() {
        MoreGameWeb page = open(new Intent(game.activity, MoreGameWeb.class).putExtra(Intent.EXTRA_TEXT, "https://games.example.com/"));
        WebView wv = page.wv;
        assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "market://details?id=com.example.game"));
        assertEquals("https://play.google.com/store/apps/details?id=com.example.game",
                shadowOf(page).getNextStartedActivity().getDataString());
        // False leaves ordinary https links for the WebView to load itself.
        assertFalse(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "https://games.example.com/2"));
    }

    @Test
    public void bridgeAccessOpensAMarketLinkForAPackageName() {
        new MoreGameWeb.JavaScriptObject(game.activity).access("com.example.game");
        Intent intent = shadowOf(game.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.example.game", intent.getDataString());
    }

    @Test
    public void pageAlertShowsADialogAndMakeTextAToast() {
        MoreGameWeb page = open(new Intent(game.activity, MoreGameWeb.class).putExtra(Intent.EXTRA_TEXT, "https://games.example.com/"));
        // A JsResult with no receiver, whose shadow records whether it was confirmed or cancelled.
        JsResult alert = new JsResult(null);
        assertTrue(shadowOf(page.wv).getWebChromeClient().onJsAlert(page.wv, "https://games.example.com/", "Level up!", alert));
        assertEquals("Level up!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        // Idling the main looper runs the work queued by the cancel before the JsResult is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(alert).wasCancelled());
        new MoreGameWeb.JavaScriptObject(page).makeText("Saved");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }
}
