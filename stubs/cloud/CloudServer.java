// Stand-in for the game's cloud API server (not here): a small HTTP server on 127.0.0.1 answering
// the form posts IvyCloud sends. Players' state is kept in memory; the operator's content (board
// titles, notice, mails, extra data, sale offers, redeem codes) comes from cloud.json beside it, and
// the sale images are served from this folder too.
package cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class CloudServer {
    private static final Map<Integer, CloudServer> running = new HashMap<>();

    private final JSONObject content;
    private final int port;
    private final Map<String, String> uids = new HashMap<>();
    private final Map<String, String> names = new HashMap<>();
    private final Map<String, String> userData = new HashMap<>();
    private final Set<String> claimed = new HashSet<>();
    private final List<String> feedback = new ArrayList<>();
    private Map<String, Map<String, Object[]>> thisWeek = new HashMap<>();
    private Map<String, Map<String, Object[]>> lastWeek = new HashMap<>();
    private long week = currentWeek();

    private CloudServer(int port) throws Exception {
        this.port = port;
        content = new JSONObject(new String(read(CloudServer.class.getResourceAsStream("cloud.json")), StandardCharsets.UTF_8));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server on the port once; later calls return the one already running. */
    public static synchronized CloudServer start(int port) throws Exception {
        if (!running.containsKey(port)) {
            running.put(port, new CloudServer(port));
        }
        return running.get(port);
    }

    /** Last week's boards are this week's, and this week starts empty. */
    public synchronized void startNewWeek() {
        lastWeek = thisWeek;
        thisWeek = new HashMap<>();
    }

    public synchronized List<String> feedback() {
        return new ArrayList<>(feedback);
    }

    private static long currentWeek() {
        return (System.currentTimeMillis() / 86400000L + 3) / 7;
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private void handle(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/img/")) {
                InputStream image = CloudServer.class.getResourceAsStream(path.substring(5));
                send(exchange, image == null ? 404 : 200, image == null ? "text/plain" : "image/png",
                        image == null ? "not found".getBytes() : read(image));
                return;
            }
            if (path.equals("/more")) {
                send(exchange, 200, "text/html", "<html><body>More games</body></html>".getBytes());
                return;
            }
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            String reply;
            synchronized (this) {
                if (week != currentWeek()) {
                    week = currentWeek();
                    startNewWeek();
                }
                reply = answer(form);
            }
            send(exchange, 200, "text/plain; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", ("" + e).getBytes());
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) {
        try {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(code, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String answer(Map<String, String> form) throws Exception {
        String uid = form.get("uid");
        String tag = form.get("tag");
        switch ("" + form.get("a")) {
            case "uid":
                String identity = form.get("unicode");
                if (!uids.containsKey(identity)) {
                    uids.put(identity, "" + (100001 + uids.size()));
                }
                return uids.get(identity);
            case "submit":
                Map<String, Object[]> board = thisWeek.computeIfAbsent(tag, k -> new HashMap<>());
                long score = Long.parseLong(form.get("score"));
                Object[] best = board.get(uid);
                if (best == null || (Long) best[0] < score) {
                    board.put(uid, new Object[]{score, form.getOrDefault("info", "")});
                }
                return "1";
            case "rank":
            case "prev_rank":
                Map<String, Map<String, Object[]>> boards = form.get("a").equals("rank") ? thisWeek : lastWeek;
                int start = Integer.parseInt(form.get("start"));
                int end = Integer.parseInt(form.get("end"));
                if (tag != null) {
                    return ranks(boards.get(tag), start, end).toString();
                }
                JSONObject all = new JSONObject();
                for (Map.Entry<String, Map<String, Object[]>> each : boards.entrySet()) {
                    all.put(each.getKey(), ranks(each.getValue(), start, end));
                }
                return all.toString();
            case "count":
                return "" + (thisWeek.containsKey(tag) ? thisWeek.get(tag).size() : 0);
            case "title":
                JSONObject titles = content.getJSONObject("boards");
                if (tag != null) {
                    return title(titles.optJSONObject(tag), form.get("lang"));
                }
                JSONObject allTitles = new JSONObject();
                for (Iterator<String> it = titles.keys(); it.hasNext(); ) {
                    String key = it.next();
                    allTitles.put(key, title(titles.getJSONObject(key), form.get("lang")));
                }
                return allTitles.toString();
            case "feedback":
                feedback.add(form.get("type") + " " + form.get("contact") + " " + form.get("data"));
                return "1";
            case "mail_list":
                JSONArray mails = content.getJSONArray("mails");
                JSONArray page = new JSONArray();
                for (int i = Integer.parseInt(form.get("start")); i < Math.min(Integer.parseInt(form.get("end")), mails.length()); i++) {
                    page.put(mails.get(i));
                }
                return new JSONObject().put("v", content.getInt("mail_version")).put("mails", page).toString();
            case "mail_check_sync":
                return content.getInt("mail_version") > Integer.parseInt(form.get("version")) ? "1" : "0";
            case "mail_get":
                int mid = Integer.parseInt(form.get("mid"));
                JSONArray allMails = content.getJSONArray("mails");
                for (int i = 0; i < allMails.length(); i++) {
                    if (allMails.getJSONObject(i).getInt("mid") == mid) {
                        return claimed.add(uid + " mail " + mid) ? "1" : "0";
                    }
                }
                return "0";
            case "notice":
                return content.getString("notice");
            case "msectime":
                return "" + System.currentTimeMillis();
            case "sales":
                JSONArray sales = content.getJSONArray("sales");
                int idx = Integer.parseInt(form.get("idx"));
                if (idx < 0 || idx >= sales.length()) {
                    return "{}";
                }
                JSONObject offer = sales.getJSONObject(idx);
                return new JSONObject().put("id", offer.getInt("id")).put("type", offer.getInt("type"))
                        .put("end", offer.getLong("end")).put("tip", title(offer.getJSONObject("tip"), form.get("lang")))
                        .put("url", "http://127.0.0.1:" + port + "/img/" + offer.getString("image")).toString();
            case "extra":
                JSONObject extra = content.getJSONObject("extra");
                if (Integer.parseInt(form.get("version")) >= extra.getInt("version")) {
                    return "";
                }
                JSONObject data = extra.getJSONObject("data");
                String key = form.get("key");
                if (key != null) {
                    data = new JSONObject().put(key, data.opt(key));
                }
                return new JSONObject().put("version", extra.getInt("version")).put("data", data).toString();
            case "name":
                if (form.containsKey("name")) {
                    names.put(uid, form.get("name"));
                    return "1";
                }
                return names.getOrDefault(uid, "");
            case "userdata":
                if (form.containsKey("data")) {
                    userData.put(uid, uncompress(form.get("data")));
                    return "1";
                }
                return userData.getOrDefault(uid, "");
            case "verify":
                JSONArray codes = content.getJSONArray("codes");
                for (int i = 0; i < codes.length(); i++) {
                    if (codes.getString(i).equals(form.get("code"))) {
                        return claimed.add(uid + " code " + form.get("code")) ? "1" : "0";
                    }
                }
                return "0";
            default:
                return "0";
        }
    }

    private JSONArray ranks(Map<String, Object[]> board, int start, int end) throws Exception {
        JSONArray result = new JSONArray();
        if (board == null) {
            return result;
        }
        List<Map.Entry<String, Object[]>> sorted = new ArrayList<>(board.entrySet());
        sorted.sort((a, b) -> Long.compare((Long) b.getValue()[0], (Long) a.getValue()[0]));
        for (int rank = Math.max(start, 1); rank <= Math.min(end, sorted.size()); rank++) {
            Map.Entry<String, Object[]> entry = sorted.get(rank - 1);
            result.put(new JSONObject().put("rank", rank).put("uid", entry.getKey())
                    .put("name", names.getOrDefault(entry.getKey(), "")).put("score", entry.getValue()[0])
                    .put("info", entry.getValue()[1]));
        }
        return result;
    }

    private static String title(JSONObject titles, String lang) {
        if (titles == null) {
            return "";
        }
        return titles.optString("" + lang, titles.optString("en"));
    }

    /** Undoes CommonUtil.compress (gzip, then Base64); other data is kept as it came. */
    private static String uncompress(String data) {
        try {
            byte[] bytes = Base64.getDecoder().decode(data);
            if (bytes.length > 2 && bytes[0] == (byte) 0x1f && bytes[1] == (byte) 0x8b) {
                return new String(read(new GZIPInputStream(new ByteArrayInputStream(bytes))), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            // not Base64: plain data
        }
        return data;
    }
}
