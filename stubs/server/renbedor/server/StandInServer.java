/*
 * Stand-in for the SDK's server, which can't be had: an in-process HTTP server on 127.0.0.1
 * that answers the requests LiObjRequest sends from a catalogue file, keeping its state in memory.
 */
package renbedor.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;

public final class StandInServer {
    private static final String MAIN = "MainCurrency";
    private static final String[] GAME_SUMS = {"Plays", "Wins", "Loses", "Exits", "Seconds", "Score",
            "Currency1", "Currency2", "Bonus"};

    private final JSONObject catalogue;
    private final HttpServer http;
    private final Map<String, JSONObject> users = new LinkedHashMap<>();
    private final Map<String, String> deviceUsers = new HashMap<>();
    private final Map<String, String> facebookUsers = new HashMap<>();
    private final Map<String, Map<String, Integer>> inventories = new HashMap<>();
    private final Map<String, JSONObject> analytics = new HashMap<>();
    private final Map<String, String> deviceTokens = new HashMap<>();
    private final Map<String, Integer> requestCounts = new HashMap<>();
    private final Set<String> appliedIapActions = new HashSet<>();
    private int userCount;
    private int registrations;

    private StandInServer(JSONObject catalogue) throws IOException {
        this.catalogue = catalogue;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
    }

    public static StandInServer start(File catalogue) throws IOException {
        StandInServer server = new StandInServer(parse(Files.readString(catalogue.toPath())));
        server.http.start();
        return server;
    }

    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/"; }

    public void stop() { http.stop(0); }

    public synchronized int registrations() { return registrations; }

    public synchronized JSONObject user(String userId) {
        JSONObject u = users.get(userId);
        return u == null ? null : copy(u);
    }

    public synchronized int inventory(String userId, String goodId) {
        return inventoryOf(userId).getOrDefault(goodId, 0);
    }

    public synchronized JSONObject analytics(String userId) { return copy(analyticsOf(userId)); }

    public synchronized String deviceToken(String userId) { return deviceTokens.get(userId); }

    public synchronized int requests(String action) { return requestCounts.getOrDefault(action, 0); }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String answer;
        try {
            answer = answer(new JSONObject(body)).toString();
        } catch (JSONException e) {
            answer = "{\"Status\": \"ERROR\", \"Message\": \"bad request\", \"Data\": {}}";
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private synchronized JSONObject answer(JSONObject req) throws JSONException {
        String action = req.optString("Action");
        requestCounts.merge(action, 1, Integer::sum);
        String userId = req.optString("UserID");
        JSONObject p = req.optJSONObject("Parameters");
        if (p == null) p = new JSONObject();
        switch (action) {
            case "REGISTER_DEVICE": {
                registrations++;
                String deviceId = req.optString("DeviceID");
                JSONObject u = users.get(deviceUsers.get(deviceId));
                if (u == null) {
                    JSONObject balance = catalogue.optJSONObject("InitialBalance");
                    if (balance == null) balance = new JSONObject();
                    u = newUser("Guest", false, balance.optInt("Main", 0), balance.optInt("Secondary", 0));
                    // An empty DeviceID is not a device: it gets a user but no mapping.
                    if (!deviceId.isEmpty()) deviceUsers.put(deviceId, u.getString("UserID"));
                }
                return ok(userData(u));
            }
            case "GET_USER": {
                JSONObject u = users.get(p.optString("UserID"));
                return u == null ? error("unknown user") : ok(userData(u));
            }
            case "GET_PROFILE_SETTINGS": {
                JSONObject settings = catalogue.optJSONObject("ProfileSettings");
                return ok(settings == null ? new JSONObject() : copy(settings));
            }
            case "GET_PROMOTIONS":
                return ok(new JSONObject().put("Promotions", list("Promotions")));
            case "GET_STORE": {
                JSONArray goods = list("VirtualGood");
                for (int i = 0; i < goods.length(); i++) {
                    JSONObject g = goods.getJSONObject(i);
                    g.put("VirtualGoodUserInventory", inventory(userId, g.optString("VirtualGoodID")));
                }
                return ok(new JSONObject().put("VirtualCurrency", list("VirtualCurrency"))
                        .put("VirtualGood", goods).put("VirtualGoodCategory", list("VirtualGoodCategory")));
            }
            case "GET_INVENTORY": {
                String id = p.optString("_id");
                if (!users.containsKey(id)) return error("unknown user");
                return ok(new JSONObject().put("Inventory", new JSONObject(inventoryOf(id))));
            }
            case "DO_IAP_ACTION":
                return iap(userId, req.getJSONArray("Parameters"));
            case "ADD_ANALYTICS":
                return addAnalytics(req.optString("ClassName"), analyticsOf(userId), p);
            case "LOGIN_WITH_FB": {
                String token = p.optString("FacebookAccessToken");
                if (token.isEmpty()) return error("missing Facebook token");
                JSONObject u = users.get(facebookUsers.get(token));
                if (u == null) {
                    u = newUser("FacebookUser", true, 0, 0);
                    facebookUsers.put(token, u.getString("UserID"));
                }
                return ok(userData(u));
            }
            case "GET_FACEBOOK_FRIENDS": {
                String me = facebookUsers.get(p.optString("FacebookAccessToken"));
                if (me == null) return error("unknown Facebook token");
                JSONArray friends = new JSONArray();
                for (JSONObject u : users.values()) {
                    String id = u.getString("UserID");
                    if (u.getBoolean("UserIsRegisteredFacebook") && !id.equals(me)) {
                        friends.put(new JSONObject().put("UserID", id).put("UserName", u.getString("UserName")));
                    }
                }
                return ok(new JSONObject().put("Friends", friends));
            }
            case "LOGOUT_USER": {
                JSONObject u = users.get(deviceUsers.get(req.optString("DeviceID")));
                return u == null ? error("unknown device") : ok(userData(u));
            }
            case "SET_DEVICE_TOKEN": {
                String token = p.optString("DeviceToken");
                if (token.isEmpty()) deviceTokens.remove(userId);
                else deviceTokens.put(userId, token);
                return ok(new JSONObject());
            }
            default:
                return error("unknown action: " + action);
        }
    }

    private JSONObject iap(String userId, JSONArray actions) throws JSONException {
        JSONObject user = users.get(userId);
        if (user == null) return error("unknown user");
        // Work on copies; commit only when every action fits.
        long main = user.getLong("UserMainCurrencyBalance");
        long secondary = user.getLong("UserSecondaryCurrencyBalance");
        Map<String, Integer> inv = new LinkedHashMap<>(inventoryOf(userId));
        Set<String> applied = new HashSet<>();
        String conflict = null;
        // A conflict doesn't stop the scan: a later ERROR still refuses the whole request.
        for (int i = 0; i < actions.length(); i++) {
            JSONObject a = actions.getJSONObject(i);
            String id = a.optString("IapActionID");
            if (appliedIapActions.contains(id) || !applied.add(id)) continue;
            String type = a.optString("IapActionType");
            String item = a.optString("IapActionItemID");
            int quantity = a.optInt("IapActionQuantity");
            boolean isMain = MAIN.equals(a.optString("IapActionCurrency", MAIN));
            long credit = a.optLong("IapActionCredit");
            long cost = 0;
            int goods = 0;
            switch (type) {
                case "BUY_VIRTUAL_CURRENCY":
                    return error("purchase verification refused");
                case "GIVE_VIRTUAL_CURRENCY": cost = -credit; break;
                case "USE_VIRTUAL_CURRENCY": cost = credit; break;
                case "BUY_VIRTUAL_GOOD":
                case "USE_VIRTUAL_GOOD":
                case "GIVE_VIRTUAL_GOOD": {
                    JSONObject good = good(item);
                    if (good == null) return error("unknown good: " + item);
                    goods = type.startsWith("USE") ? -quantity : quantity;
                    if (type.startsWith("BUY")) {
                        cost = (long) quantity * good.optInt(isMain
                                ? "VirtualGoodMainCurrencyPrice" : "VirtualGoodSecondaryCurrencyPrice");
                    }
                    break;
                }
                default:
                    return error("unknown IapActionType: " + type);
            }
            if (isMain) main -= cost; else secondary -= cost;
            if (goods != 0) inv.put(item, inv.getOrDefault(item, 0) + goods);
            if (conflict == null && (main < 0 || secondary < 0 || inv.getOrDefault(item, 0) < 0)) {
                conflict = "not enough for " + id;
            }
        }
        if (conflict == null) {
            user.put("UserMainCurrencyBalance", main).put("UserSecondaryCurrencyBalance", secondary);
            inv.values().removeIf(n -> n == 0);
            inventories.put(userId, inv);
            appliedIapActions.addAll(applied);
        }
        JSONObject data = userData(user).put("Inventory", new JSONObject(inventoryOf(userId)));
        return reply(conflict == null ? "OK" : "CONFLICT", conflict == null ? "" : conflict, data);
    }

    private JSONObject addAnalytics(String className, JSONObject sums, JSONObject p) throws JSONException {
        if (className.equals("Session")) {
            add(sums, "Sessions", p.optLong("NewSession"));
            add(sums, "Seconds", p.optLong("Seconds"));
            add(sums, "FirstOfDay", p.optLong("FirstOfDay"));
        } else if (className.equals("Game")) {
            JSONObject games = sums.getJSONObject("Games");
            String name = p.optString("Game");
            JSONObject g = games.optJSONObject(name);
            if (g == null) {
                g = new JSONObject();
                for (String k : GAME_SUMS) g.put(k, 0);
                games.put(name, g);
            }
            // Each report counts one toward the counter of its Result.
            String result = p.optString("Result");
            if (result.equals("WIN")) add(g, "Wins", 1);
            else if (result.equals("LOSE")) add(g, "Loses", 1);
            else if (result.equals("EXIT")) add(g, "Exits", 1);
            for (String k : GAME_SUMS) add(g, k, p.optLong(k)); // Wins/Loses/Exits aren't sent: adds 0
        } else {
            return error("unknown analytics class: " + className);
        }
        return ok(new JSONObject());
    }

    private JSONObject newUser(String namePrefix, boolean facebook, int main, int secondary) throws JSONException {
        int n = ++userCount;
        JSONObject u = new JSONObject().put("UserID", "user" + n).put("UserName", namePrefix + n)
                .put("UserIsRegistered", facebook).put("UserIsRegisteredFacebook", facebook)
                .put("UserMainCurrencyBalance", main).put("UserSecondaryCurrencyBalance", secondary);
        users.put("user" + n, u);
        return u;
    }

    private JSONObject good(String goodId) throws JSONException {
        JSONArray goods = catalogue.optJSONArray("VirtualGood");
        for (int i = 0; goods != null && i < goods.length(); i++) {
            if (goods.getJSONObject(i).optString("VirtualGoodID").equals(goodId)) return goods.getJSONObject(i);
        }
        return null;
    }

    private Map<String, Integer> inventoryOf(String userId) {
        return inventories.getOrDefault(userId, Map.of());
    }

    private JSONObject analyticsOf(String userId) {
        return analytics.computeIfAbsent(userId,
                k -> parse("{\"Sessions\": 0, \"Seconds\": 0, \"FirstOfDay\": 0, \"Games\": {}}"));
    }

    private JSONArray list(String key) throws JSONException {
        JSONArray a = catalogue.optJSONArray(key);
        return a == null ? new JSONArray() : new JSONArray(a.toString());
    }

    private static void add(JSONObject o, String key, long amount) throws JSONException {
        o.put(key, o.optLong(key) + amount);
    }

    private static JSONObject userData(JSONObject user) throws JSONException {
        return new JSONObject().put("User", copy(user));
    }

    private static JSONObject copy(JSONObject o) {
        return parse(o.toString());
    }

    private static JSONObject parse(String json) {
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject ok(JSONObject data) throws JSONException {
        return reply("OK", "", data);
    }

    private static JSONObject error(String message) throws JSONException {
        return reply("ERROR", message, new JSONObject());
    }

    private static JSONObject reply(String status, String message, JSONObject data) throws JSONException {
        return new JSONObject().put("Status", status).put("Message", message).put("Data", data);
    }
}
