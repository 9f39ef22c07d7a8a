/*
 * Drives each IvyCloud request against the CloudServer on RunningGame.PORT and checks what the
 * listeners are told. start() builds a fresh RunningGame for each test, running the start-up calls
 * again on the same singletons. Each test uses its own board tag. otherPlayerSubmits posts
 * straight to the cloud url to add a second player without going through IvyCloud.
 */
package com.h.a.z.u;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.h.a.z.u.IMyCloud.CONTACT_TYPE;
import com.h.a.z.u.IMyCloud.SUBMIT_RESULT;
import com.h.a.z.u.df.PluginConfig;
import com.h.a.z.u.u.HttpHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IvyCloudTest {
    private RunningGame game;
    /**
     * IvyCloud is a singleton, so this is the same object every RunningGame starts.
     */
    private final IvyCloud cloud = IvyCloud.Instance();

    @Before
    public void start() throws Exception {
        game = new RunningGame();
    }

    /**
     * thisWeek chooses the current or the previous week's board; both ask for ranks 1 to 10 and
     * parse the reply as a JSON array.
     */
    private JSONArray board(boolean thisWeek, String tag) throws Exception {
        if (thisWeek) {
            cloud.requestLeaderBoardsData(tag, 1, 10, game);
        } else {
            cloud.requestPreWeekLeaderBoardsData(tag, 1, 10, game);
        }
        return new JSONArray((String) game.next());
    }

    private void otherPlayerSubmits(String tag, long score) {
        // Submits as uid "other" straight to CLOUD_API_URL, with the fields given as name, value
        // pairs.
        HttpHelper.makeRequest(true, PluginConfig.CLOUD_API_URL, null, true, "a", "submit", "uid", "other", "tag", tag, "score", "" + score);
    }

    @Test
    public void signInGivesTheSameUidForThisIdentity() throws Exception {
        String identity = Facade.Instance().getUniqueIdentifier();
        cloud.signInCloud(identity, game);
        String uid = (String) game.next();
        assertNotNull(uid);
        cloud.signInCloud(identity, game);
        // Signing in again with the same identity must give the same uid, and getUID then returns
        // it.
        assertEquals(uid, game.next());
        assertEquals(uid, cloud.getUID());
    }

    @Test
    public void submittedScoreShowsOnThisWeeksBoard() throws Exception {
        cloud.submitScore("week", 120, "level 3", game);
        assertEquals(SUBMIT_RESULT.SUCCESS, game.next());
        JSONObject first = board(true, "week").getJSONObject(0);
        assertEquals(120, first.getLong("score"));
        assertEquals("level 3", first.getString("info"));
        assertEquals(cloud.getUID(), first.getString("uid"));
        // The two-argument submit has no listener, so the board is polled up to 100 times, 20 ms
        // apart, until 300 is on top.
        cloud.submitScore("week", 300);
        for (int i = 0; i < 100 && board(true, "week").getJSONObject(0).getLong("score") != 300; i++) {
            Thread.sleep(20);
        }
        assertEquals(300, board(true, "week").getJSONObject(0).getLong("score"));
    }

    @Test
    public void lastWeeksBoardHoldsTheScoresOfTheWeekBefore() throws Exception {
        cloud.submitScore("prev", 42, "", game);
        assertEquals(SUBMIT_RESULT.SUCCESS, game.next());
        // After the server starts a new week, the score submitted before it must appear on the
        // previous week's board.
        game.server.startNewWeek();
        assertEquals(42, board(false, "prev").getJSONObject(0).getLong("score"));
    }

    @Test
    public void everyBoardIsListed() throws Exception {
        cloud.submitScore("all-a", 7, "", game);
        assertEquals(SUBMIT_RESULT.SUCCESS, game.next());
        cloud.requestAllLeaderBoardsData(1, 10, game);
        JSONObject all = new JSONObject((String) game.next());
        // The reply maps each board tag to its array of entries.
        assertEquals(7, all.getJSONArray("all-a").getJSONObject(0).getLong("score"));
    }

    @Test
    public void countsThePlayersOnTheBoard() throws Exception {
        otherPlayerSubmits("counted", 5);
        cloud.submitScore("counted", 9, "", game);
        assertEquals(SUBMIT_RESULT.SUCCESS, game.next());
        cloud.requestLeaderBoardsCount("counted", game);
        // The count comes back as text; the two players are "other" and this install.
        assertEquals("2", game.next());
    }

    @Test
    public void titlesComeInTheAskedLanguageOrEnglish() throws Exception {
        cloud.requestLeaderBoardsTitle("level", "zh", game);
        // zh has its own title; fr has none, so the English title is returned.
        assertEquals("关卡排行", game.next());
        cloud.requestLeaderBoardsTitle("level", "fr", game);
        assertEquals("Top levels", game.next());
        cloud.requestAllLeaderBoardsTitles("en", game);
        assertEquals("Richest players", new JSONObject((String) game.next()).getString("coins"));
    }

    @Test
    public void feedbackReachesTheServer() throws Exception {
        cloud.feedbackCloud(CONTACT_TYPE.EMAIL, "ann@example.com", "Great game", game);
        assertEquals("1", game.next());
        // The server's feedback must hold the contact type's name, the contact and the text,
        // joined by spaces.
        assertTrue(game.server.feedback().contains("EMAIL ann@example.com Great game"));
    }

    @Test
    public void mailIsListedStoresItsVersionAndIsClaimedOnce() throws Exception {
        cloud.requestMail(0, 10, game);
        JSONObject mail = new JSONObject((String) game.next());
        assertEquals(2, mail.getJSONArray("mails").length());
        cloud.requestHasNewMail(game);
        // Once mail has been listed, no new mail is reported.
        assertEquals(false, game.next());
        cloud.verifyMail(2, game);
        // Mail 2 verifies true only the first time; 99, an id not listed, gives false.
        assertEquals(true, game.next());
        cloud.verifyMail(2, game);
        assertEquals(false, game.next());
        cloud.verifyMail(99, game);
        assertEquals(false, game.next());
    }

    @Test
    public void noticeAndServerTime() throws Exception {
        cloud.requestNotice(game);
        assertEquals("Double coins this weekend!", game.next());
        cloud.requestMSecTime(game);
        // Server time is in milliseconds and must be within a minute of this machine's clock.
        assertTrue(Math.abs(Long.parseLong((String) game.next()) - System.currentTimeMillis()) < 60000);
    }

    @Test
    public void extraDataIsSentWhenTheGameIsBehind() throws Exception {
        cloud.requestExtra(1, game);
        JSONObject extra = new JSONObject((String) game.next());
        // A game at version 1 gets version 3 with all its data; with a key it gets only that key's
        // data; at version 3 the reply is empty.
        assertEquals(3, extra.getInt("version"));
        assertEquals("50", extra.getJSONObject("data").getString("daily_bonus"));
        cloud.requestExtra(1, "event", game);
        JSONObject data = new JSONObject((String) game.next()).getJSONObject("data");
        assertEquals("spring", data.getString("event"));
        assertFalse(data.has("daily_bonus"));
        cloud.requestExtra(3, game);
        assertEquals("", game.next());
    }

    @Test
    public void playerNameIsStoredAndRead() throws Exception {
        cloud.submitName("Ann", game);
        assertEquals(SUBMIT_RESULT.SUCCESS, game.next());
        cloud.requestName(game);
        assertEquals("Ann", game.next());
    }

    @Test
    public void savedUserDataLoadsBack() throws Exception {
        cloud.saveUserData("{\"level\":7,\"name\":\"Ann\"}", game);
        assertEquals(SUBMIT_RESULT.SUCCESS, game.next());
        cloud.requestUserData(game);
        // The JSON text comes back exactly as it was saved.
        assertEquals("{\"level\":7,\"name\":\"Ann\"}", game.next());
    }

    @Test
    public void codeIsRedeemedOnce() throws Exception {
        cloud.verifyCode("GIFT100", game);
        // A code redeems once: true, then false; an unknown code gives false.
        assertEquals(true, game.next());
        cloud.verifyCode("GIFT100", game);
        assertEquals(false, game.next());
        cloud.verifyCode("NO-SUCH-CODE", game);
        assertEquals(false, game.next());
    }

    @Test
    public void boardIsCachedUntilASubmitAndTheWeeksAreKeptApart() throws Exception {
        cloud.submitScore("cached", 10, "", game);
        assertEquals(SUBMIT_RESULT.SUCCESS, game.next());
        // The trace: after this install's submit the board has 1 entry. Another player's submit
        // leaves it at 1, since the cached board is served. The previous week gives 0 and leaves
        // this week's cache alone. This install's next submit refreshes the board, so 20 is on top
        // and rank 2 holds 11.
        assertEquals(1, board(true, "cached").length());
        otherPlayerSubmits("cached", 20);
        assertEquals(1, board(true, "cached").length());
        assertEquals(0, board(false, "cached").length());
        assertEquals(1, board(true, "cached").length());
        cloud.submitScore("cached", 11, "", game);
        assertEquals(SUBMIT_RESULT.SUCCESS, game.next());
        assertEquals(20, board(true, "cached").getJSONObject(0).getLong("score"));
        cloud.requestLeaderBoardsData("cached", 2, 10, game);
        assertEquals(11, new JSONArray((String) game.next()).getJSONObject(0).getLong("score"));
    }

    @Test
    public void unreachableServerReports10002() throws Exception {
        // Port 1 on loopback should refuse connections, so data requests report failure 10002 and
        // submits report FAILURE.
        PluginConfig.CLOUD_API_URL = "http://127.0.0.1:1/api";
        cloud.requestMSecTime(game);
        assertEquals("failure 10002", game.next());
        cloud.submitName("Bob", game);
        assertEquals(SUBMIT_RESULT.FAILURE, game.next());
    }

    @Test
    public void savingEmptyUserDataReturnsSilently() throws Exception {
        // Saving empty data must call no listener, so results is still empty after the looper
        // settles.
        cloud.saveUserData("", game);
        game.settle();
        assertTrue(game.results.isEmpty());
    }
}
