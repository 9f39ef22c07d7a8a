/*
 * Declares the cloud service a game talks to: sign-in, weekly leaderboards, feedback, mail,
 * notices, sales offers, server time, extra data, player name, saved user data and codes. Most
 * requests answer through one of three listeners. OnDataLoadedListener gets a reply string or a
 * failure reason, OnSubmitListener gets a SUBMIT_RESULT, and OnVerifiedListener gets a yes or no.
 * The nested enums turn server replies and locale strings into fixed values.
 */
package com.h.a.z.u;

public interface IMyCloud {

    interface OnDataLoadedListener {
        void onSuccess(String data);

        void onFailure(String reason);
    }

    interface OnSubmitListener {
        void onResult(SUBMIT_RESULT result);
    }

    interface OnVerifiedListener {
        void onVerified(boolean verified);
    }

    enum SUBMIT_RESULT {
        SUCCESS, FAILURE;

        /**
         * The server answers "1" for success; any other reply is a failure.
         */
        public static SUBMIT_RESULT pauseString(String result) {
            return "1".equals(result) ? SUCCESS : FAILURE;
        }
    }

    enum CONTACT_TYPE {
        EMAIL, PHONE
    }

    enum LANG_CODE {
        /**
         * pause tries these in declaration order and returns the first prefix match.
         */
        EN("en"), ZH("zh"), JA("ja"), KO("ko");

        private final String code;

        LANG_CODE(String code) {
            this.code = code;
        }

        /**
         * Reads a language code such as "zh_CN" or "en"; an unknown code falls back to EN.
         */
        public static LANG_CODE pause(String langCode) {
            if (langCode != null) {
                for (LANG_CODE lang : values()) {
                    // Matching checks the start of the lower-cased input: "zh_CN" gives ZH, "JA"
                    // gives JA, and "fr" or an empty string fall through to EN.
                    if (langCode.toLowerCase().startsWith(lang.code)) {
                        return lang;
                    }
                }
            }
            return EN;
        }

        @Override
        public String toString() {
            // Prints the short code, so ZH shows as "zh" and not as the constant name.
            return code;
        }
    }

    String getUID();

    void signInCloud(String identity, OnDataLoadedListener listener);

    void showLeaderBoards(String leaderBoardId);

    void showAllLeaderBoards();

    void submitScore(String leaderboardId, long score);

    /**
     * Unlike the two-argument form, this attaches a data string and reports the outcome; the tests
     * expect the data back as the entry's "info".
     */
    void submitScore(String leaderboardId, long score, String data, OnSubmitListener listener);

    /**
     * start and end bound the ranks returned: the tests ask for 1 to 10, and a start of 2 begins
     * at the second rank.
     */
    void requestLeaderBoardsData(String leaderBoardId, int start, int end, OnDataLoadedListener listener);

    /**
     * Same form as requestLeaderBoardsData, but it reads the previous week's board.
     */
    void requestPreWeekLeaderBoardsData(String leaderBoardId, int start, int end, OnDataLoadedListener listener);

    void requestAllLeaderBoardsData(int start, int end, OnDataLoadedListener listener);

    void requestLeaderBoardsCount(String leaderBoardId, OnDataLoadedListener listener);

    void requestLeaderBoardsTitle(String leaderBoardId, String langCode, OnDataLoadedListener listener);

    void requestAllLeaderBoardsTitles(String langCode, OnDataLoadedListener listener);

    void feedbackCloud(CONTACT_TYPE type, String contact, String content, OnDataLoadedListener listener);

    void requestMail(int s, int e, OnDataLoadedListener listener);

    void requestHasNewMail(OnVerifiedListener listener);

    void verifyMail(int mailId, OnVerifiedListener listener);

    void requestNotice(OnDataLoadedListener listener);

    void setOnSalesClick(Facade.ICallbackListener callback);

    /**
     * With autoShow the offer is also shown over the game; IvyCloudSalesTest expects the reply
     * JSON to carry a "url".
     */
    void requestSales(int idx, LANG_CODE lang, boolean autoShow, OnDataLoadedListener listener);

    void requestMSecTime(OnDataLoadedListener listener);

    void requestExtra(int version, OnDataLoadedListener listener);

    void requestExtra(int version, String key, OnDataLoadedListener listener);

    void requestName(OnDataLoadedListener listener);

    void submitName(String name, OnSubmitListener listener);

    void requestUserData(OnDataLoadedListener listener);

    void requestUserData(boolean compress, OnDataLoadedListener listener);

    void saveUserData(String data, OnSubmitListener listener);

    void saveUserData(String data, boolean compress, OnSubmitListener listener);

    void verifyCode(String code, OnVerifiedListener listener);
}
