/*
 * Client for a cloud HTTP API: it signs a device identity in to get a uid, then submits scores,
 * names and user data, fetches leaderboards, titles, mail, notices, extras and server time, and
 * shows downloaded sale pop-ups over the current activity. Most requests first wait for the Facade
 * to complete by re-running themselves from a complete handler. They then run firstCheck, which
 * needs an activity from onCreate, an initialised PluginConfig and a live network. Requests that
 * need a uid go through checkSignedHLCloud: with a stored uid they are sent at once, otherwise a
 * sign-in runs and the request is sent from its callback. The single instance shares the uid, the
 * rank-cache switch and the sales overlay across all callers.
 */
package com.h.a.z.u;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.h.a.z.u.df.PluginConfig;
import com.h.a.z.u.f.IPaymentResult;
import com.h.a.z.u.u.CommonUtil;
import com.h.a.z.u.u.HttpHelper;
import com.h.a.z.u.u.PluginUtils;
import com.h.a.z.u.u.dm.DownloadListener;
import com.h.a.z.u.u.dm.DownloadManager;
import com.h.a.z.u.u.dm.DownloadTask;

import java.io.File;
import java.io.FileInputStream;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Singleton implementation of IMyCloud. Its state is shared by every caller of Instance(), so a
 * sign-in started by one request fills _uid for all later ones, and one rank-cache switch covers
 * both weekly rank methods.
 */
public class IvyCloud implements IMyCloud {
    private static final String TAG = "IvyCloud";
    /**
     * Sent as the "v" parameter of every request made here.
     */
    private static final byte VERSION_CLOUD = 1;
    /**
     * Preference key for the millisecond time of the last rank fetch. Both the current-week and
     * previous-week methods read and write it, so a fetch of either restarts the ten-minute window
     * for both.
     */
    private static final String LAST_GET_LEADBOARD_DATA = ".IVY.GET.LEADBOARD.TIME";
    /**
     * Prefix for the cached rank payload; the leaderboard id, start and end are appended, giving
     * one cache entry per board and range.
     */
    private static final String LEADBOARD_DATA = ".IVY.LEADBOARD.";
    /**
     * Prefix for last week's cached rank payload, kept apart from this week's.
     */
    private static final String PRE_LEADBOARD_DATA = ".IVY.PRE.LEADBOARD.";
    /**
     * Created eagerly when the class loads; with the private constructor this is the only
     * instance.
     */
    private static final IvyCloud _instance = new IvyCloud();
    private final Facade facade = Facade.Instance();
    /**
     * Device identity sent to sign-in as "unicode". It is filled from facade.getUniqueIdentifier()
     * the first time checkSignedHLCloud needs it, and replaced by any identity given to
     * signInCloud.
     */
    private String userIdentity = null;
    /**
     * Overlay that hosts the sale pop-up; created on the first show and reused by every later one.
     */
    private RelativeLayout rl = null;
    /**
     * Window layout params used when the overlay is added to the activity's content; created
     * together with the overlay.
     */
    private WindowManager.LayoutParams wl = null;
    /**
     * Layout params for the pop-up frame inside the overlay; rebuilt on each show so the centring
     * rule is added to fresh params.
     */
    private RelativeLayout.LayoutParams rllp = null;
    /**
     * Countdown timer of the newest pop-up; a new show cancels it before starting its own.
     */
    private Timer salesTimer = null;
    /**
     * Receives the billing id when a type 1 sale image is tapped; set through setOnSalesClick and
     * may stay null.
     */
    private Facade.ICallbackListener onSalesClick = null;
    /**
     * App id cache filled by getAppID on first use.
     */
    private String _appId = null;
    /**
     * Activity given to onCreate; firstCheck fails while it is null, so no request goes out before
     * onCreate.
     */
    private Activity _context;
    /**
     * Uid from the last sign-in; null means not signed in. signInCloud clears it before every
     * sign-in, and checkSignedHLCloud starts a sign-in whenever it is null.
     */
    String _uid = null;
    /**
     * Private preferences opened lazily by getDB; they hold the mail version.
     */
    private SharedPreferences db = null;

    private IvyCloud() {
    }

    /**
     * Returns the single shared instance; the activity still has to be supplied through onCreate.
     */
    public static IvyCloud Instance() {
        return _instance;
    }


    /**
     * Opens the ".SDK.HLC" private preferences on first use and keeps them. It returns null while
     * no activity has been given, so callers must allow for null.
     */
    private SharedPreferences getDB() {
        if (db == null && _context != null) {
            db = _context.getSharedPreferences(".SDK.HLC", Context.MODE_PRIVATE);
        }
        return db;
    }

    /**
     * The activity is stored before sign-in starts because signInCloud's firstCheck needs
     * _context. The sign-in has no listener, so its result only lands in _uid.
     */
    public void onCreate(Activity context) {
        this._context = context;
        checkSignedHLCloud(null);
    }

    /**
     * Passes only when an activity is set, PluginConfig reports it has been initialised and the
     * network is available. Each failing case prints a hint and returns false without throwing.
     */
    private boolean firstCheck() {
        boolean ok = true;
        if (_context != null && PluginConfig.hasInit()) {
            ok = true;
            if (!CommonUtil.isNetAvailable(_context)) {
                ok = false;
                PluginUtils.println("Please connect to the network!");
            }
        } else {
            PluginUtils.println("Please call IvyCloud.onCreate() first!");
            ok = false;
        }

        return ok;
    }

    /**
     * Returns true when a uid is stored, so the caller sends its request at once with this._uid.
     * Otherwise it starts a sign-in and returns false, and the caller's request is sent later from
     * listener.onSuccess with the new uid. A sign-in failure reaches the listener as "10004"
     * whatever code signInCloud gave. Each call made while _uid is null starts its own sign-in
     * request.
     */
    private boolean checkSignedHLCloud(final OnDataLoadedListener listener) {
        // The identity is fetched only once and then kept; only a later signInCloud with another
        // identity replaces it.
        if (userIdentity == null) {
            userIdentity = facade.getUniqueIdentifier();
        }
        if (_uid == null) {
            if (listener != null) {
                signInCloud(userIdentity, new OnDataLoadedListener() {
                    @Override
                    public void onSuccess(String data) {
                        if (listener != null) {
                            listener.onSuccess(data);
                        }
                    }

                    @Override
                    public void onFailure(String reason) {
                        if (listener != null) {
                            listener.onFailure("10004");
                        }
                    }
                });
            } else {
                // With no listener the sign-in only fills _uid for later calls; the method still
                // reports false.
                signInCloud(userIdentity, null);
            }
            return false;
        }
        return true;
    }

    @Override
    public String getUID() {
        this.checkSignedHLCloud(null);
        return this._uid;
    }

    /**
     * Reads "ivy_cloud_appid" from the Facade, passing PluginConfig.CONF_APPID as the default, and
     * caches the result as a string; later calls return the cached value without asking again.
     */
    public String getAppID() {
        if (_appId == null) {
            _appId = "" + Facade.Instance().getProperty("ivy_cloud_appid", PluginConfig.CONF_APPID);
        }
        return _appId;
    }

    @Override
    public void signInCloud(final String identity, final OnDataLoadedListener listener) {
        this.userIdentity = identity;
        this._uid = null;

        // Until the Facade completes, the call is parked as a complete handler and repeated later
        // with the same identity and listener; _uid stays null in the meantime.
        if (!facade.hasComplete) {
            facade._addCompleteHandler(new Facade.ICompleteListener() {
                @Override
                public void success() {
                    signInCloud(identity, listener);
                }
            });
            return;
        }

        if (!this.firstCheck()) {
            if (listener != null) {
                listener.onFailure("10001");
            }
            return;
        }
        // The string array lists parameter names and values in alternating order, the layout every
        // request in this class uses.
        HttpHelper.makeRequest(true, PluginConfig.CLOUD_API_URL, new HttpHelper.IReceiveListener() {
            @Override
            public void onSuccess(byte[] result) throws Exception {
                // An empty reply leaves _uid null, and onSuccess still runs and passes that null
                // on.
                if (result != null && result.length > 0) {
                    _uid = new String(result).trim();
                }
                if (listener != null) {
                    listener.onSuccess(_uid);
                }
            }

            @Override
            public void onFailure(String reason) {
                if (listener != null) {
                    listener.onFailure("10002");
                }
            }
        }, new String[]{"v", "" + VERSION_CLOUD, "a", "uid", "appid", this.getAppID(), "unicode", identity});
    }

    @Override
    public void showLeaderBoards(final String leaderBoardId) {
        if (!facade.hasComplete) {
            facade._addCompleteHandler(new Facade.ICompleteListener() {
                @Override
                public void success() {
                    showLeaderBoards(leaderBoardId);
                }
            });
            return;
        }

        if (!this.firstCheck()) {
            return;
        }
    }

    @Override
    public void showAllLeaderBoards() {
        if (!facade.hasComplete) {
            facade._addCompleteHandler(new Facade.ICompleteListener() {
                @Override
                public void success() {
                    showAllLeaderBoards();
                }
            });
            return;
        }

        if (!this.firstCheck()) {
            return;
        }
    }

    @Override
    public void submitScore(final String leaderboardId, final long score) {

        if (!facade.hasComplete) {
            facade._addCompleteHandler(new Facade.ICompleteListener() {
                @Override
                public void success() {
                    submitScore(leaderboardId, score);
                }
            });
            return;
        }

        if (checkSignedHLCloud(new OnDataLoadedListener() {
            @Override
            public void onSuccess(String data) {
                submitScore(leaderboardId, score, "", null);
            }

            @Override
            public void onFailure(String reason) {

            }
        })) {
            submitScore(leaderboardId, score, "", null);
        }
    }

    // Rank data is served from the local cache until a score is submitted or the cache interval expires.
    private boolean canGetRank = true;

    @Override
    public void submitScore(final String leaderboardId, final long score, final String data, final OnSubmitListener listener) {
        if (!facade.hasComplete) {
            facade._addCompleteHandler(new Facade.ICompleteListener() {
                @Override
                public void success() {
                    submitScore(leaderboardId, score, data, listener);
                }
            });
            return;
        }

        if (!this.firstCheck()) {
            if (listener != null) {
                listener.onResult(SUBMIT_RESULT.FAILURE);
            }
            return;
        }
        // One receive handler serves both send paths below, so a reply is handled the same way
        // whether or not a sign-in came first.
        final HttpHelper.IReceiveListener _listener = new HttpHelper.IReceiveListener() {
            @Override
            public void onSuccess(byte[] result) throws Exception {
                String ret = "";
                if (result != null && result.length > 0) {
                    ret = new String(result).trim();
                }
                // Set even when the server's result is not a success, because any HTTP success
                // counts here; set before the listener, so a board it asks for is fetched anew.
                canGetRank = true;
                if (listener != null) {
                    listener.onResult(SUBMIT_RESULT.pauseString(ret));
                }
            }

            @Override
            public void onFailure(String reason) {
                if (listener != null) {
                    listener.onResult(SUBMIT_RESULT.FAILURE);
                }
            }
        };

        if (checkSignedHLCloud(new OnDataLoadedListener() {
            @Override
            public void onSuccess(String _uid) {
                // The callback parameter _uid hides the field and holds the uid just returned by
                // sign-in.
                HttpHelper.makeRequest(true, PluginConfig.CLOUD_API_URL, _listener, new String[]{"v", "" + VERSION_CLOUD, "a", "submit", "appid", getAppID(), "uid", _uid, "tag", leaderboardId, "score", "" + score, "info", data});
            }

            @Override
            public void onFailure(String reason) {
                if (listener != null) {
                    listener.onResult(SUBMIT_RESULT.FAILURE);
                }
            }
        })) {
            // Uid already stored: the request goes out at once with the field's value.
            HttpHelper.makeRequest(true, PluginConfig.CLOUD_API_URL, _listener, new String[]{"v", "" + VERSION_CLOUD, "a", "submit", "appid", getAppID(), "uid", this._uid, "tag", leaderboardId, "score", "" + score, "info", data});
        }
    }

    @Override
    public void requestLeaderBoardsData(final String leaderBoardId, final int start, final int end, final OnDataLoadedListener listener) {
        if (!facade.hasComplete) {
            facade._addCompleteHandler(new Facade.ICompleteListener() {
                @Override
                public void success() {
                    requestLeaderBoardsData(leaderBoardId, start, end, listener);
                }
            });
            return;
        }

        if (!this.firstCheck()) {
            if (listener != null) {
                listener.onFailure("10001");
            }
            return;
        }
        long now = System.currentTimeMillis();
        // Example: board "weekly", start 0, end 9 gives ".IVY.LEADBOARD.weekly.0.9", so each range
        // of a board is cached separately.
        final String cacheKey = LEADBOARD_DATA + leaderBoardId + "." + start + "." + end;
        // 10 * 60 * 1000 is 600000 ms, ten minutes. Example: last fetch at 1000000, now 1700000;
        // the gap of 700000 exceeds 600000, so fetching is enabled again. With no stored time the
        // default 0 makes the gap the whole clock value, which also enables fetching.
        if (!canGetRank && now - PluginConfig.getDB(LAST_GET_LEADBOARD_DATA, 0L) > 10 * 60 * 1000) {
            this.canGetRank = true;
        }
        if (this.canGetRank) {
            // Stamped before the request goes out, so a failed fetch still counts as the latest
            // fetch time. canGetRank stays true after a failure, so the next call fetches again
            // anyway.
            PluginConfig.putDB(LAST_GET_LEADBOARD_DATA, now);
            final OnDataLoadedListener _listener = new OnDataLoadedListener() {
                @Override
                public void onSuccess(String data) {
                    // Only a successful reply disables fetching and refreshes the cache of this board and range.
                    canGetRank = false;
                    PluginConfig.putDB(cacheKey, data);
                    if (listener != null) {
                        listener.onSuccess(data);
                    }
                }

                @Override
                public void onFailure(String reason) {
                    // The reason from IvyHttpReceiveHandler is passed on unchanged; the cache and
                    // the flag stay as they were.
                    if (listener != null) {
                        listener.onFailure(reason);
                    }
                }
            };
            if (checkSignedHLCloud(new OnDataLoadedListener() {
                @Override
                public void onSuccess(String _uid) {
                    HttpHelper.makeRequest(true, PluginConfig.CLOUD_API_URL,
                            new IvyHttpReceiveHandler(_listener),
                            new String[]{"v", "" + VERSION_CLOUD, "a", "rank", "appid", getAppID(), "uid", _uid, "tag", leaderBoardId, "start", "" + start, "end", "" + end});
                }

                @Override
                public void onFailure(String reason) {
                    if (listener != null) {
                        listener.onFailure("10004");
                    }
                }
            })) {
                HttpHelper.makeRequest(true, PluginConfig.CLOUD_API_URL,
                        new IvyHttpReceiveHandler(_listener),
                        new String[]{"v", "" + VERSION_CLOUD, "a", "rank", "appid", getAppID(), "uid", this._uid, "tag", leaderBoardId, "start", "" + start, "end", "" + end});
            }
        } else {
            // Read with "" as the default, so a key never stored counts as empty.
            String data = PluginConfig.getDB(cacheKey, "");
            // Empty cache for this key, such as a range not yet fetched while another range turned
            // canGetRank off, forces the flag on and calls again. The second call takes the fetch
            // branch, so this recursion goes only one level deep.
            if (data.length() < 1) {
                this.canGetRank = true;
                this.requestLeaderBoardsData(leaderBoardId, start, end, listener);
            } else if (listener != null) {
                listener.onSuccess(data);
            }
        }

    }

    @Override
    public void requestPreWeekLeaderBoardsData(final String leaderBoardId, final int start, final int end, final OnDataLoadedListener listener) {
        if (!facade.hasComplete) {
            facade._addCompleteHandler(new Facade.ICompleteListener() {
                @Override
                public void success() {
                    requestPreWeekLeaderBoardsData(leaderBoardId, start, end, listener);
                }
            });
            return;
        }

        if (!this.firstCheck()) {
            if (listener != null) {
                listener.onFailure("10001");
            }
            return;
        }
        long now = System.currentTimeMillis();
        // Example: board "weekly", start 0, end 9 gives ".IVY.PRE.LEADBOARD.weekly.0.9".
        final String cacheKey = PRE_LEADBOARD_DATA + leaderBoardId + "." + start + "." + end;
        if (!canGetRank && now - PluginConfig.getDB(LAST_GET_LEADBOARD_DATA, 0L) > 10 * 60 * 1000) {
            this.canGetRank = true;
        }
        if (this.canGetRank) {
            PluginConfig.putDB(LAST_GET_LEADBOARD_DATA, now);
            final OnDataLoadedListener _listener = new OnDataLoadedListener() {
                @Override
                public void onSuccess(String data) {
                    canGetRank = false;
                    PluginConfig.putDB(cacheKey, data);
                    if (listener != null) {
                        listener.onSuccess(data);
                    }
                }

                @Override
                public void onFailure(String reason) {
                    if (listener != null) {
                        listener.onFailure(reason);
                    }
                }
            };
            if (checkSignedHLCloud(new OnDataLoadedListener() {
                @Override
                public void onSuccess(String _uid) {
                    HttpHelper.makeRequest(true, PluginConfig.CLOUD_API_URL,
                            new IvyHttpReceiveHandler(_listener),
                            new String[]{"v", "" + VERSION_CLOUD, "a", "prev_rank", "appid", getAppID(), "uid", _uid, "tag", leaderBoardId, "start", "" + start, "end", "" + end});
                }

                @Override
                public void onFailure(String reason) {
                    if (listener != null) {
                        listener.onFailure("10004");
                    }
                }
            })) {
                HttpHelper.makeRequest(true, PluginConfig.CLOUD_API_URL,
                        new IvyHttpReceiveHandler(_listener),
                        new String[]{"v", "" + VERSION_CLOUD, "a", "prev_rank", "appid", getAppID(), "uid", this._uid, "tag", leaderBoardId, "start", "" + start, "end", "" + end});
            }
        } else {
            // An empty entry switches fetching back on and repeats the call once, as in the
            // current-week method.
            String data = PluginConfig.getDB(cacheKey, "");
            if (data.length() < 1) {
                this.canGetRank = true;
                this.requestPreWeekLeaderBoardsData(leaderBoardId, start, end, listener);
            } else if (listener != null) {
                listener.onSuccess(data);
            }
        }

    }


    @Override
    public void requestAllLeaderBoardsData(final int start, final int end, final OnDataLoadedListener listener) {
        if (!facade.hasComplete) {
            facade._addCompleteHandler(new Facade.ICompleteListener() {
                @Override
                public void success() {
                    requestAllLeaderBoardsData(start, end, listener);
                }
            });
            return;
        }

        if (!this.firstCheck()) {
            if (listener != null) {
                listener.onFailure("10001");
            }
            return;
        }


        if (checkSignedHLCloud(new OnDataLoadedListener() {
            @Override
            public void onSuccess(String _uid) {
                HttpHelper.makeRequest(true, PluginConfig.CLOUD_API_URL,
                        new IvyHttpReceiveHandler(listener),
                        new String[]{"v", "" + VERSION_CLOUD, "a", "rank", "appid", getAppID(), "uid", _uid, "start", "" + start, "end", "" + end});
            }

            @Override
            public void onFailure(String reason) {
                if (listener != null) {
                    listener.onFailure("10004");
                }
            }
        })) {
            HttpHelper.makeRequest(true, PluginConfig.CLOUD_API_URL,
                    new IvyHttpReceiveHandler(listener),
                    new String[]{"v", "" + VERSION_CLOUD, "a", "rank", "appid", getAppID(), "uid", this._uid, "start", "" + start, "end", "" + end});
        }
    }

    @Override
    public void requestLeaderBoardsCount(final String leaderBoardId, final OnDataLoadedListener listener) {
        if (!facade.hasComplete) {
            facade._addCompleteHandler(new Facade.ICompleteListener() {
                @Override
                public void success() {
                    requestLeaderBoardsCount(leaderBoardId, listener);
                }
            });
            return;
        }

        if (!this.firstCheck()) {
            if (listener != null) {
                listener.onFailure("10001");
            }
            return;
        }


        if (checkSignedHLCloud(new OnDataLoadedListener() {
            @Override
            public void onSuccess(String _uid) {
                HttpHelper.makeRequest(true, PluginConfig.CLOUD_API_URL,
                        new IvyHttpReceiveHandler(listener),
                        new String[]{"v", "" + VERSION_CLOUD, "a", "count", "appid", getAppID(), "uid", _uid, "tag", leaderBoardId});
            }

            @Override
            public void onFailure(String reason) {
                if (listener != null) {
                    listener.onFailure("10004");
                }
            }
        })) {
            HttpHelper.makeRequest(true, PluginConfig.CLOUD_API_URL,
                    new IvyHttpReceiveHandler(listener),
                    new String[]{"v", "" + VERSION_CLOUD, "a", "count", "appid", getAppID(), "uid", this._uid, "tag", leaderBoardId});
        }
    }

    @Override
    public void requestLeaderBoardsTitle(final String leaderBoardId, final String langCode, final OnDataLoadedListener listener) {

        if (!facade.hasComplete) {
            facade._addCompleteHandler(new Facade.ICompleteListener() {
                @Override
                public void success() {
                    requestLeaderBoardsTitle(leaderBoardId, langCode, listener);
                }
            });
            return;
        }

        if (!this.firstCheck()) {
            if (listener != null) {
                listener.onFailure("10001");
            }
            return;
        }


        if (checkSignedHLCloud(new OnDataLoadedListener() {
            @Override
            public void onSuccess(String _uid) {
                HttpHelper.makeRequest(true, PluginConfig.CLOUD_API_URL,
                        new IvyHttpReceiveHandler(listener),
                        new String[]{"v", "" + VERSION_CLOUD, "a", "title", "appid", getAppID(), "uid", _uid, "tag", leaderBoardId, "lang", langCode});
            }

            @Override
            public void onFailure(String reason) {
                if (listener != null) {
                    listener.onFailure("10004");
                }
            }
        })) {
            HttpHelper.makeRequest(true, PluginConfig.CLOUD_API_URL,
                    new IvyHttpReceiveHandler(listener),
                    new String[]{"v", "" + VERSION_CLOUD, "a", "title", "appid", this.getAppID(), "uid", this._uid, "tag", leaderBoardId, "lang", langCode});
        }
    }

    @Override
    public void requestAllLeaderBoardsTitles(final String langCode, final OnDataLoadedListener listener) {
        if (!facade.hasComplete) {
            facade._addCompleteHandler(new Facade.ICompleteListener() {
                @Override
                public void success() {
                    requestAllLeaderBoardsTitles(langCode, listener);
                }
            });
            return;
        }

        if (!this.firstCheck()) {
            if (listener != null) {
                listener.onFailure("10001");
            }
            return;
        }


        if (checkSignedHLCloud(new OnDataLoadedListener() {
            @Override
            public void onSuccess(String _uid) {
                HttpHelper.makeRequest(true, PluginConfig.CLOUD_API_URL,
                        new IvyHttpReceiveHandler(listener),
                        new String[]{"v", "" + VERSION_CLOUD, "a", "title", "appid", getAppID(), "uid", _uid, "lang", langCode});
            }

            @Override
            public void onFailure(String reason) {
                if (listener != null) {
                    listener.onFailure("10004");
                }
            }
        })) {
            HttpHelper.makeRequest(true, PluginConfig.CLOUD_API_URL,
                    new IvyHttpReceiveHandler(listener),
                    new String[]{"v", "" + VERSION_CLOUD, "a", "title", "appid", this.getAppID(), "uid", this._uid, "lang", langCode});
        }
    }

    @Override
    public void feedbackCloud(final CONTACT_TYPE type, final String contact, final String content, final OnDataLoadedListener listener) {
        if (!facade.hasComplete) {
            facade._addCompleteHandler(new Facade.ICompleteListener() {

                @Override
                public void success() {
                    feedbackCloud(type, contact, content, listener);
                }
            });
            return;
        }

        if (!this.firstCheck()) {
            if (listener != null) {
                listener.onFailure("10001");
            }
            return;
        }


        if (checkSignedHLCloud(new OnDataLoadedListener() {
            @Override
            public void onSuccess(String uid) {
                HttpHelper.makeRequest(true, PluginConfig.CLOUD_API_URL,
                        new IvyHttpReceiveHandler(listener),
                        new String[]{"v", "" + VERSION_CLOUD, "a", "feedback", "appid", getAppID(), "uid", uid, "type", type.toString(), "contact", contact, "data", content});
            }

            @Override
            public void onFailure(String reason) {
                if (listener != null) {
                    listener.onFailure("10004");
                }
            }
        })) {
            HttpHelper.makeRequest(true, PluginConfig.CLOUD_API_URL,
                    new IvyHttpReceiveHandler(listener),
                    new String[]{"v", "" + VERSION_CLOUD, "a", "feedback", "appid", getAppID(), "uid", this._uid, "type", type.toString(), "contact", contact, "data", content});
        }
    }

    /**
     * Returns the mail version last saved by checkMailData. It returns 0 when none is stored, when
     * no preferences are open or when the read throws. Mail requests send it as "version".
     */
    private int getMailVersion() {
        int v = 0;
        try {
            SharedPreferences db = this.getDB();
            if (db != null) {
                v = db.getInt("MAIL_VERSION", 0);
            }
        } catch (Exception e) {
        }
        return v;
    }

    /**
     * Parses the reply as JSON and saves its integer "v" under MAIL_VERSION with a synchronous
     * commit, then hands the text back unchanged. If the text is not JSON, or "v" is missing or
     * not an int, the caller gets "{}" and the stored version stays the same. Example: a reply
     * {"v":3,...} stores 3, and later mail requests send version 3.
     */
    private String checkMailData(String string) {
        try {
            SharedPreferences db = this.getDB();
            JSONObject data = new JSONObject(string);
            int v = data.getInt("v");
            db.edit().putInt("MAIL_VERSION", v).commit();
        } catch (Exception e) {
            string = "{}";
        }
        return string;
    }
    @Override
    public void requestMail(final int s, final int e, final OnDataLoadedListener listener) {
        if (!facade.hasComplete) {
            facade._addCompleteHandler(new Facade.ICompleteListener() {
                @Override
                public void success() {
                    requestMail(s, e, listener);
                }
            });
            return;
        }

        if (!this.firstCheck()) {
            if (listener != null) {
                listener.onFailure("10001");
            }
            return;
        }

        final HttpHelper.IReceiveListener _listener = new HttpHelper.IReceiveListener() {
            @Override
            public void onSuccess(byte[] result) throws Exception {
                String ret = "";
                if (result != null && result.length > 0) {
                    ret = new String(result).trim();
                }
                if (listener != null) {
                    listener.onSuccess(checkMailData(ret));
                }
            }

            @Override
            public void onFailure(String reason) {
                if (listener != null) {
                    listener.onFailure("10002");
                }
            }
        };
        if (checkSignedHLCloud(new OnDataLoadedListener() {
            @Override
            public void onSuccess(String uid) {
                // The version is read as the request is built, after any sign-in, so it reflects
                // the latest saved reply.
                HttpHelper.makeRequest(true, PluginConfig.CLOUD_API_URL,
                        _listener,
                        new String[]{"v", "" + VERSION_CLOUD, "a", "mail_list", "appid", getAppID(), "uid", uid, "start",""+s,"end",""+e,"version", ""+getMailVersion()});
            }

            @Override
            public void onFailure(String reason) {
                if (listener != null) {
                    listener.onFailure("10004");
                }
            }
        })) {
            HttpHelper.makeRequest(true, PluginConfig.CLOUD_API_URL,
                    _listener,
                    new String[]{"v", "" + VERSION_CLOUD, "a", "mail_list", "appid", getAppID(), "uid", this._uid, "start",""+s,"end",""+e,"version", ""+getMailVersion()});
        }
    }

    @Override
    public void requestHasNewMail(final OnVerifiedListener listener) {
        if (!facade.hasComplete) {
            facade._addCompleteHandler(new Facade.ICompleteListener() {
                @Override
                public void success() {
                    requestHasNewMail(listener);
                }
            });
            return;
        }

        if (!this.firstCheck()) {
            if (listener != null) {
                listener.onVerified(false);
            }
            return;
        }

        final HttpHelper.IReceiveListener _listener = new HttpHelper.IReceiveListener() {
            @Override
            public void onSuccess(byte[] result) throws Exception {
                String ret = "";
                if (result != null && result.length > 0) {
                    ret = new String(result).trim();
                }
                if (listener != null) {
                    listener.onVerified(ret.equals("1"));
                }
            }

            @Override
            public void onFailure(String reason) {
                if (listener != null) {
                    listener.onVerified(false);
                }
            }
        };
        if (checkSignedHLCloud(new OnDataLoadedListener() {
            @Override
            public void onSuccess(String uid) {
                HttpHelper.makeRequest(true, PluginConfig.CLOUD_API_URL,
                        _listener,
                        new String[]{"v", "" + VERSION_CLOUD, "a", "mail_check_sync", "appid", getAppID(), "uid", uid,"version",""+getMailVersion()});
            }

            @Override
            public void onFailure(String reason) {
                if (listener != null) {
                    listener.onVerified(false);
                }
            }
        })) {
            HttpHelper.makeRequest(true, PluginConfig.CLOUD_API_URL,
                    _listener,
                    new String[]{"v", "" + VERSION_CLOUD, "a", "mail_check_sync", "appid", getAppID(), "uid", this._uid,"version",""+getMailVersion()});
        }
    }
    @Override
    public void verifyMail(final int mailId, final OnVerifiedListener listener) {
        if (!facade.hasComplete) {
            facade._addCompleteHandler(new Facade.ICompleteListener() {
                @Override
                public void success() {
                    verifyMail(mailId, listener);
                }
            });
            return;
        }

        if (!this.firstCheck()) {
            if (listener != null) {
                listener.onVerified(false);
            }
            return;
        }
        final HttpHelper.IReceiveListener _listener = new HttpHelper.IReceiveListener() {
            @Override
            public void onSuccess(byte[] result) throws Exception {
                String ret = "";
                if (result != null && result.length > 0) {
                    ret = new String(result).trim();
                }
                if (listener != null) {
                    listener.onVerified(ret.equals("1"));
                }
            }

            @Override
            public void onFailure(String reason) {
                if (listener != null) {
                    listener.onVerified(false);
                }
            }
        };
        if (checkSignedHLCloud(new OnDataLoadedListener() {
            @Override
            public void onSuccess(String uid) {
                HttpHelper.makeRequest(true, PluginConfig.CLOUD_API_URL,
                        _listener,
                        new String[]{"v", "" + VERSION_CLOUD, "a", "mail_get", "appid", getAppID(), "uid", uid,"mid",""+mailId});
            }

            @Override
            public void onFailure(String reason) {
                if (listener != null) {
                    listener.onVerified(false);
                }
            }
        })) {
            HttpHelper.makeRequest(true, PluginConfig.CLOUD_API_URL,
                    _listener,
                    new String[]{"v", "" + VERSION_CLOUD, "a", "mail_get", "appid", getAppID(), "uid", this._uid,"mid",""+mailId});
        }
    }

    @Override
    public void requestNotice(final OnDataLoadedListener listener) {
        if (!facade.hasComplete) {
            facade._addCompleteHandler(new Facade.ICompleteListener() {
                @Override
                public void success() {
                    requestNotice(listener);
                }
            });
            return;
        }

        if (checkSignedHLCloud(new OnDataLoadedListener() {
            @Override
            public void onSuccess(String _uid) {
                HttpHelper.makeRequest(true, PluginConfig.CLOUD_API_URL,
                        new IvyHttpReceiveHandler(listener),
                        new String[]{"v", "" + VERSION_CLOUD, "a", "notice", "appid", getAppID()});
            }

            @Override
            public void onFailure(String reason) {
                if (listener != null) {
                    listener.onFailure("10004");
                }
            }
        })) {
            HttpHelper.makeRequest(true, PluginConfig.CLOUD_API_URL,
                    new IvyHttpReceiveHandler(listener),
                    new String[]{"v", "" + VERSION_CLOUD, "a", "notice", "appid", getAppID()});
        }
    }

    /**
     * Shows the image at imgPath as a full-screen pop-up over the activity, with a countdown to
     * end (epoch seconds), and handles tap and close. It returns at once if there is no activity
     * or the file is missing. All view work runs on the UI thread, and any exception while
     * building is only printed.
     */
    private void _showHLSales(final Activity context, final int idx, final int type, final int billingId, final int end, final String imgPath) {
        if (context == null || !new File(imgPath).exists()) {
            return;
        }
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    final boolean repeat;
                    // Whether the offer can be bought again comes from the Facade's payment info
                    // for billingId. No entry counts as repeatable; otherwise "repeat" must be
                    // above 0, with a default of 1. Example: {"repeat":0} makes repeat false.
                    JSONObject paymentInfo = Facade.Instance().paymentInfo();
                    JSONObject obj = paymentInfo.optJSONObject("" + billingId);
                    if (obj == null) {
                        repeat = true;
                    } else {
                        repeat = (obj.optInt("repeat", 1) > 0);
                    }
                    // A non-repeatable offer that was already bought, marked by
                    // BILLING_SUCCESS_<id> set true by the payment callback below, is not shown
                    // again.
                    if (!repeat && PluginConfig.getDB("BILLING_SUCCESS_" + billingId, false)) {
                        return;
                    }
                    Resources res = context.getResources();
                    String pkgName = context.getPackageName();
                    LayoutInflater inflater = context.getLayoutInflater();
                    // The layout is looked up by name at run time, so the app must ship an
                    // "i_vy_ad_sales" layout with views tagged "lefttime", "imgview" and
                    // "closebtn", and optionally "_animation".
                    final FrameLayout frame = (FrameLayout) inflater.inflate(res.getIdentifier("i_vy_ad_sales", "layout", pkgName), null);
                    // The overlay and its window params are built only once; later pop-ups reuse
                    // them.
                    if (rl == null) {
                        if (wl == null) {
                            wl = new WindowManager.LayoutParams();
                        }
                        rl = new RelativeLayout(context);
                    }
                    rl.setClickable(true);
                    rllp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    // Added to the window content only while detached, so repeated shows do not
                    // stack overlays.
                    if (rl.getParent() == null) {
                        context.getWindow().addContentView(rl, wl);
                    }
                    // The previous pop-up is cleared before the new frame goes in, so only one
                    // sale shows at a time.
                    rl.removeAllViews();
                    rllp.addRule(RelativeLayout.CENTER_IN_PARENT);
                    rl.addView(frame, rllp);
                    rl.bringToFront();
                    rl.bringChildToFront(frame);
                    // ARGB 0xb3000000 is black with alpha 0xb3 (179 of 255, about 70% opaque),
                    // which dims the content below.
                    frame.setBackgroundColor(0xb3000000);
                    rl.setVisibility(View.VISIBLE);
                    // Scales from half to full size about the centre in 300 ms. The overshoot
                    // interpolator carries it briefly past full size before it settles, and
                    // fill-after keeps the final scale.
                    ScaleAnimation animation = new ScaleAnimation(0.5f, 1f, 0.5f, 1f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
                    animation.setDuration(300l);
                    animation.setFillAfter(true);
                    animation.setInterpolator(new OvershootInterpolator());

                    // A view tagged "_animation" is animated on its own when present; otherwise
                    // the whole overlay is.
                    View v = rl.findViewWithTag("_animation");
                    if (v != null) {
                        v.startAnimation(animation);
                    } else {
                        rl.startAnimation(animation);
                    }
                    Facade.Instance().trackEvent("SALES_SHOW", "" + idx, 0l);
                    final TextView text = frame.findViewWithTag("lefttime");
                    // The language is checked once per show, so the countdown text keeps that
                    // language while visible.
                    final boolean isZh = Facade.getLangCode().startsWith("zh");
                    // Each call stops the previous sale's timer and creates a new one; the expiry
                    // check stops the timer of its own sale.
                    if (salesTimer != null) {
                        salesTimer.cancel();
                    }
                    // The local timer is captured by the task and the click handlers, so they stop
                    // this pop-up's timer even after salesTimer points to a newer one.
                    final Timer timer = salesTimer = new Timer();

                    TimerTask task = new TimerTask() {
                        public void run() {
                            context.runOnUiThread(new Runnable() {
                                public void run() {
                                    // end is in seconds and currentTimeMillis is in milliseconds,
                                    // so dividing by 1000 puts both in seconds.
                                    int left = (int) (end - System.currentTimeMillis() / 1000);
                                    // Once end has passed, the expired text is shown and the timer
                                    // stops; the pop-up stays until closed or tapped.
                                    if (left < 0) {
                                        text.setText(isZh ? "已到期！" : "Has Expired!");
                                        timer.cancel();
                                        timer.purge();
                                    } else {
                                        String str = isZh ? "剩余" : "Left ";
                                        int d = 0;
                                        int h = 0;
                                        int m = 0;
                                        int s = 0;
                                        // Worked example: left 90061 gives d 1 and leaves 3661,
                                        // then h 1 leaves 61, then m 1 leaves s 1, shown as "Left
                                        // 1 days 01:01:01". Below one day the days part is left
                                        // out, so 59 shows "Left 00:00:59".
                                        if (left >= 3600 * 24) {
                                            d = left / (3600 * 24);
                                            left -= d * 3600 * 24;
                                        }
                                        if (left >= 3600) {
                                            h = left / (3600);
                                            left -= h * 3600;
                                        }
                                        if (left >= 60) {
                                            m = left / (60);
                                            left -= m * 60;
                                        }
                                        s = left;
                                        if (d > 0) {
                                            str += d + (isZh ? "天零" : " days ");
                                        }
                                        // Each unit below 10 gets a leading zero; the hours never
                                        // exceed 23 here because whole days were taken out first.
                                        str += (h > 9 ? h : "0" + h) + ":" + (m > 9 ? m : "0" + m) + ":" + (s > 9 ? s : "0" + s);
                                        text.setText(str);
                                    }
                                }
                            });
                        }
                    };
                    // The first tick runs at once and then every 1000 ms on the timer thread. Each
                    // tick posts to the UI thread because the TextView may only be changed there.
                    salesTimer.schedule(task, 0, 1000);
                    ImageView adImage = frame.findViewWithTag("imgview");
                    // The image is decoded full size from the file and the stream is closed after
                    // decoding; if decoding fails, decodeStream yields null and the view shows no
                    // image.
                    FileInputStream imageStream = new FileInputStream(imgPath);
                    Bitmap adbmp = BitmapFactory.decodeStream(imageStream);
                    imageStream.close();
                    adImage.setImageBitmap(adbmp);
                    adImage.setClickable(true);
                    adImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Type 1 hands the billing id to the onSalesClick callback instead of
                            // buying. Any other type starts a purchase through Facade.doBilling.
                            if (type == 1) {
                                if (onSalesClick != null) {
                                    onSalesClick.callback("" + billingId);
                                }
                                rl.removeAllViews();
                                rl.setVisibility(View.GONE);
                            } else {
                                if (!repeat) {
                                    // For a non-repeatable offer, a temporary payment callback
                                    // marks the purchase when it succeeds. That mark is what keeps
                                    // the check above from showing the offer again.
                                    Facade.Instance().setTempPaymentCallback(new IPaymentResult() {
                                        @Override
                                        public void onTimesOut(int id, Object... args) {

                                        }

                                        @Override
                                        public void onSuccess(int id, Object... args) {
                                            // The key uses the id passed to onSuccess, and saveDB
                                            // persists it at once.
                                            PluginConfig.putDB("BILLING_SUCCESS_" + id, true);
                                            PluginConfig.saveDB();
                                        }

                                        @Override
                                        public void onFailure(int id, Object... args) {

                                        }

                                        @Override
                                        public void onCancel(int id, Object... args) {

                                        }
                                    });
                                }
                                Facade.Instance().doBilling(billingId);
                            }
                            // Every tap is tracked as SALES_CLICK with the slot index. The tap
                            // then stops this pop-up's countdown and hides the overlay.
                            Facade.Instance().trackEvent("SALES_CLICK", "" + idx, 0l);
                            timer.cancel();
                            rl.removeAllViews();
                            rl.setVisibility(View.GONE);
                        }
                    });
                    // The close button is searched for in the whole overlay. Closing only stops
                    // the countdown and hides the overlay; no event is tracked.
                    View btn = rl.findViewWithTag("closebtn");
                    btn.setClickable(true);
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            timer.cancel();
                            rl.removeAllViews();
                            rl.setVisibility(View.GONE);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void setOnSalesClick(Facade.ICallbackListener callback) {
        // Replaces any earlier callback; with null, tapping a type 1 sale only closes the pop-up.
        this.onSalesClick = callback;
    }

    /**
     * Uses the Facade's current language, converted through LANG_CODE.pause.
     */
    public void requestSales(final int idx, final boolean autoShow, final OnDataLoadedListener listener) {
        requestSales(idx, LANG_CODE.pause(Facade.getLangCode()), autoShow, listener);
    }

    @Override
    public void requestSales(final int idx, final LANG_CODE lang, final boolean autoShow, final OnDataLoadedListener listener) {
        if (!facade.hasComplete) {
            facade._addCompleteHandler(new Facade.ICompleteListener() {
                @Override
                public void success() {
                    requestSales(idx, lang, autoShow, listener);
                }
            });
            return;
        }

        if (!this.firstCheck()) {
            if (listener != null) {
                listener.onFailure("10001");
            }
            return;
        }

        HttpHelper.makeRequest(true, PluginConfig.CLOUD_API_URL, new HttpHelper.IReceiveListener() {
            @Override
            public void onSuccess(byte[] result) throws Exception {
                String ret = "";
                if (result != null && result.length > 0) {
                    ret = new String(result).trim();
                    try {
                        JSONObject obj = new JSONObject(ret);
                        String url = obj.optString("url");
                        // optString returns "" for a missing key, so the length test is what
                        // rejects a reply without a url.
                        if (url != null && url.length() > 0) {
                            if (listener != null) {
                                listener.onSuccess(ret);
                            }

                            if (autoShow) {
                                final int id = obj.getInt("id");
                                final int end = obj.getInt("end");
                                final int type = obj.getInt("type");

                                String filepath = null;
                                // Images are kept under ".ivyapps/p/" on external storage when it
                                // is mounted, and otherwise under "p/" in the app's files
                                // directory.
                                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                                    filepath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.ivyapps/p/";
                                } else {
                                    filepath = _context.getFilesDir().getAbsolutePath() + "/p/";
                                }

                                // The file is named by the MD5 of the url, so the same url reuses
                                // the downloaded image and a new url gets a new file.
                                String filename = CommonUtil.md5(url);
                                final File file = new File(filepath + filename);
                                // isFile also rules out a directory that happens to carry that
                                // name.
                                if (file.exists() && file.isFile()) {
                                    _showHLSales(_context, idx, type, id, end, file.getAbsolutePath());
                                } else {
                                    final String tip = obj.optString("tip");
                                    DownloadTask task = new DownloadTask();
                                    task.setUrl(url);
                                    task.setDownloadSavePath(file.getAbsolutePath());
                                    // The file name also serves as the task id and name.
                                    task.setId(filename);
                                    task.setName(filename);
                                    DownloadManager.getInstance().addDownloadTask(task, new DownloadListener() {
                                        @Override
                                        public void onDownloadUpdated(DownloadTask task, long finishedSize, long trafficSpeed) {

                                        }

                                        @Override
                                        public void onDownloadSuccessed(DownloadTask task) {
                                            // The pop-up appears only after the download
                                            // completes, using the activity held at that moment.
                                            _showHLSales(_context, idx, type, id, end, file.getAbsolutePath());
                                        }

                                        @Override
                                        public void onDownloadStart(DownloadTask task) {

                                        }

                                        @Override
                                        public void onDownloadRetry(DownloadTask task) {

                                        }

                                        @Override
                                        public void onDownloadResumed(DownloadTask task) {

                                        }

                                        @Override
                                        public void onDownloadPaused(DownloadTask task) {

                                        }

                                        @Override
                                        public void onDownloadFailed(DownloadTask task) {
                                            PluginUtils.println("Download [" + task.getUrl() + "] error : " + task.getStatus());
                                            // On download failure the optional "tip" text from the
                                            // reply is shown as a toast; the listener hears
                                            // nothing more, since success was already reported.
                                            if (tip != null && tip.length() > 0) {
                                                CommonUtil.Toast(tip);
                                            }
                                        }

                                        @Override
                                        public void onDownloadCanceled(DownloadTask task) {

                                        }
                                    });
                                }
                            }
                            // Leaves before the failure report below once a url was found, whether
                            // or not an image is shown.
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Reached for an empty reply, text that is not JSON or a reply without a url; the
                // reply is printed and "10003" reported only when a listener is set.
                if (listener != null) {
                    PluginUtils.println(ret);
                    listener.onFailure("10003");
                }
            }

            @Override
            public void onFailure(String reason) {
                if (listener != null) {
                    listener.onFailure("10002");
                }
            }
        }, new String[]{"v", "" + VERSION_CLOUD, "a", "sales", "appid", getAppID(), "lang", lang.toString(), "idx", "" + idx});

    }

    @Override
    public void requestMSecTime(final OnDataLoadedListener listener) {
        if (!facade.hasComplete) {
            facade._addCompleteHandler(new Facade.ICompleteListener() {
                @Override
                public void success() {
                    requestMSecTime(listener);
                }
            });
            return;
        }

        if (!this.firstCheck()) {
            if (listener != null) {
                listener.onFailure("10001");
            }
            return;
        }

        HttpHelper.makeRequest(true, PluginConfig.CLOUD_API_URL,
                new IvyHttpReceiveHandler(listener),
                new String[]{"v", "" + VERSION_CLOUD, "a", "msectime", "appid", getAppID()});
    }

    @Override
    public void requestExtra(final int version, final OnDataLoadedListener listener) {
        if (!facade.hasComplete) {
            facade._addCompleteHandler(new Facade.ICompleteListener() {
                @Override
                public void success() {
                    requestExtra(version, listener);
                }
            });
            return;
        }

        if (!this.firstCheck()) {
            if (listener != null) {
                listener.onFailure("10001");
            }
            return;
        }

        HttpHelper.makeRequest(true, PluginConfig.CLOUD_API_URL,
                new IvyHttpReceiveHandler(listener),
                new String[]{"v", "" + VERSION_CLOUD, "a", "extra", "appid", getAppID(), "version", version + ""});
    }

    @Override
    public void requestExtra(final int version, final String key, final OnDataLoadedListener listener) {
        if (!facade.hasComplete) {
            facade._addCompleteHandler(new Facade.ICompleteListener() {
                @Override
                public void success() {
                    requestExtra(version, key, listener);
                }
            });
            return;
        }

        if (!this.firstCheck()) {
            if (listener != null) {
                listener.onFailure("10001");
            }
            return;
        }

        HttpHelper.makeRequest(true, PluginConfig.CLOUD_API_URL,
                new IvyHttpReceiveHandler(listener),
                new String[]{"v", "" + VERSION_CLOUD, "a", "extra", "appid", getAppID(), "version", version + "", "key", key});
    }

    @Override
    public void requestName(final OnDataLoadedListener listener) {
        if (!facade.hasComplete) {
            facade._addCompleteHandler(new Facade.ICompleteListener() {
                @Override
                public void success() {
                    requestName(listener);
                }
            });
            return;
        }

        if (!this.firstCheck()) {
            if (listener != null) {
                listener.onFailure("10001");
            }
            return;
        }

        if (checkSignedHLCloud(new OnDataLoadedListener() {
            @Override
            public void onSuccess(String uid) {
                HttpHelper.makeRequest(true, PluginConfig.CLOUD_API_URL,
                        new IvyHttpReceiveHandler(listener),
                        new String[]{"v", "" + VERSION_CLOUD, "a", "name", "appid", getAppID(), "uid", uid});
            }

            @Override
            public void onFailure(String reason) {
                if (listener != null) {
                    listener.onFailure("10004");
                }
            }
        })) {
            HttpHelper.makeRequest(true, PluginConfig.CLOUD_API_URL,
                    new IvyHttpReceiveHandler(listener),
                    new String[]{"v", "" + VERSION_CLOUD, "a", "name", "appid", getAppID(), "uid", this._uid});
        }
    }

    @Override
    public void submitName(final String name, final OnSubmitListener listener) {
        if (!facade.hasComplete) {
            facade._addCompleteHandler(new Facade.ICompleteListener() {
                @Override
                public void success() {
                    submitName(name, listener);
                }
            });
            return;
        }

        if (!this.firstCheck()) {
            if (listener != null) {
                listener.onResult(SUBMIT_RESULT.FAILURE);
            }
            return;
        }
        final HttpHelper.IReceiveListener _listener = new HttpHelper.IReceiveListener() {
            @Override
            public void onSuccess(byte[] result) throws Exception {
                String ret = "";
                if (result != null && result.length > 0) {
                    ret = new String(result).trim();
                }
                if (listener != null) {
                    listener.onResult(SUBMIT_RESULT.pauseString(ret));
                }
            }

            @Override
            public void onFailure(String reason) {
                if (listener != null) {
                    listener.onResult(SUBMIT_RESULT.FAILURE);
                }
            }
        };

        if (checkSignedHLCloud(new OnDataLoadedListener() {
            @Override
            public void onSuccess(String _uid) {
                HttpHelper.makeRequest(true, PluginConfig.CLOUD_API_URL, _listener, new String[]{"v", "" + VERSION_CLOUD, "a", "name", "appid", getAppID(), "uid", _uid, "name", name});
            }

            @Override
            public void onFailure(String reason) {
                if (listener != null) {
                    listener.onResult(SUBMIT_RESULT.FAILURE);
                }
            }
        })) {
            HttpHelper.makeRequest(true, PluginConfig.CLOUD_API_URL, _listener, new String[]{"v", "" + VERSION_CLOUD, "a", "name", "appid", getAppID(), "uid", this._uid, "name", name});
        }
    }

    @Override
    public void requestUserData(final OnDataLoadedListener listener) {
        // Delegates with compress set to true.
        requestUserData(true, listener);
    }

    @Override
    public void requestUserData(final boolean compress, final OnDataLoadedListener listener) {
        if (!facade.hasComplete) {
            facade._addCompleteHandler(new Facade.ICompleteListener() {
                @Override
                public void success() {
                    requestUserData(compress, listener);
                }
            });
            return;
        }

        if (!this.firstCheck()) {
            if (listener != null) {
                listener.onFailure("10001");
            }
            return;
        }
        if (checkSignedHLCloud(new OnDataLoadedListener() {
            @Override
            public void onSuccess(String _uid) {
                HttpHelper.makeRequest(true, PluginConfig.CLOUD_API_URL,
                        new IvyHttpReceiveHandler(listener),
                        new String[]{"v", "" + VERSION_CLOUD, "a", "userdata", "appid", getAppID(), "uid", _uid});
            }

            @Override
            public void onFailure(String reason) {
                if (listener != null) {
                    listener.onFailure("10004");
                }
            }
        })) {
            HttpHelper.makeRequest(true, PluginConfig.CLOUD_API_URL,
                    new IvyHttpReceiveHandler(listener),
                    new String[]{"v", "" + VERSION_CLOUD, "a", "userdata", "appid", getAppID(), "uid", this._uid});
        }
    }

    @Override
    public void saveUserData(final String data, final OnSubmitListener listener) {
        // Delegates with compress set to true, so data is compressed before upload.
        saveUserData(data, true, listener);
    }

    @Override
    public void saveUserData(final String data, final boolean compress, final OnSubmitListener listener) {
        if (!facade.hasComplete) {
            facade._addCompleteHandler(new Facade.ICompleteListener() {
                @Override
                public void success() {
                    saveUserData(data, compress, listener);
                }
            });
            return;
        }

        if (data == null || data.length() < 1) {
            return;
        }

        if (!this.firstCheck()) {
            if (listener != null) {
                listener.onResult(SUBMIT_RESULT.FAILURE);
            }
            return;
        }

        // Compressed once here, before any sign-in, so both send paths upload the same value.
        final String _data = compress ? CommonUtil.compress(data) : data;

        final HttpHelper.IReceiveListener _listener = new HttpHelper.IReceiveListener() {
            @Override
            public void onSuccess(byte[] result) throws Exception {
                String ret = "";
                if (result != null && result.length > 0) {
                    ret = new String(result).trim();
                }
                if (listener != null) {
                    listener.onResult(SUBMIT_RESULT.pauseString(ret));
                }
            }

            @Override
            public void onFailure(String reason) {
                if (listener != null) {
                    listener.onResult(SUBMIT_RESULT.FAILURE);
                }
            }
        };

        if (checkSignedHLCloud(new OnDataLoadedListener() {
            @Override
            public void onSuccess(String _uid) {
                HttpHelper.makeRequest(true, PluginConfig.CLOUD_API_URL, _listener, new String[]{"v", "" + VERSION_CLOUD, "a", "userdata", "appid", getAppID(), "uid", _uid, "data", _data});
            }

            @Override
            public void onFailure(String reason) {
                if (listener != null) {
                    listener.onResult(SUBMIT_RESULT.FAILURE);
                }
            }
        })) {
            HttpHelper.makeRequest(true, PluginConfig.CLOUD_API_URL, _listener, new String[]{"v", "" + VERSION_CLOUD, "a", "userdata", "appid", getAppID(), "uid", this._uid, "data", _data});
        }
    }

    @Override
    public void verifyCode(final String code, final OnVerifiedListener listener) {
        if (!facade.hasComplete) {
            facade._addCompleteHandler(new Facade.ICompleteListener() {
                @Override
                public void success() {
                    verifyCode(code, listener);
                }
            });
            return;
        }

        if (!this.firstCheck()) {
            if (listener != null) {
                listener.onVerified(false);
            }
            return;
        }

        final HttpHelper.IReceiveListener _listener = new HttpHelper.IReceiveListener() {
            @Override
            public void onSuccess(byte[] result) throws Exception {
                String ret = "";
                if (result != null && result.length > 0) {
                    ret = new String(result).trim();
                }
                if (listener != null) {
                    listener.onVerified(ret.equals("1"));
                }
            }

            @Override
            public void onFailure(String reason) {
                if (listener != null) {
                    listener.onVerified(false);
                }
            }
        };

        if (checkSignedHLCloud(new OnDataLoadedListener() {
            @Override
            public void onSuccess(String _uid) {
                HttpHelper.makeRequest(true, PluginConfig.CLOUD_API_URL, _listener, new String[]{"v", "" + VERSION_CLOUD, "a", "verify", "appid", getAppID(), "uid", _uid, "code", code});
            }

            @Override
            public void onFailure(String reason) {
                if (listener != null) {
                    listener.onVerified(false);
                }
            }
        })) {
            HttpHelper.makeRequest(true, PluginConfig.CLOUD_API_URL, _listener, new String[]{"v", "" + VERSION_CLOUD, "a", "verify", "appid", getAppID(), "uid", this._uid, "code", code});
        }
    }
}
