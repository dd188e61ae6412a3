// Stand-in, not the real server: an in-memory HTTP server (127.0.0.1, free port) standing in for the game's
// server and for Facebook's Graph/sign-in service; the start and the tests run it in-process.
package com.garbevan.standin;

import com.garbevan.api.util.Aes256;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

public class GameServer {
    private static final String GAME_ID = "1";
    private final String mGameKey, mGameSecret;
    private final List<JSONObject> mAchievements;
    private String mGameVersion, mSignedIn;
    private final Map<Integer, JSONObject> mUsers = new HashMap<>();
    private final Map<Integer, Set<Integer>> mUnlocks = new HashMap<>();
    private final Map<Integer, JSONArray> mItems = new HashMap<>();
    private final Map<Integer, String> mLinks = new HashMap<>();
    private final Map<String, Integer> mDevices = new HashMap<>(), mUserKeys = new HashMap<>(), mSessions = new HashMap<>(), mRequests = new HashMap<>();
    private final Map<String, String> mProfiles = new HashMap<>(), mTokens = new HashMap<>();
    private final Map<String, List<String>> mWall = new HashMap<>();
    private boolean mMaintenance;
    private volatile File mWebUi;
    private JSONArray mManifest = new JSONArray();
    private HttpServer mServer;

    /** An answer other than ok: HTTP status and JSON body. */
    private static class Fail extends Exception {
        final int mStatus;
        final String mBody;

        Fail(int status, JSONObject body) {
            mStatus = status;
            mBody = body.toString();
        }
    }

    public GameServer(String gameKey, String gameSecret, String gameVersion, List<JSONObject> achievements) {
        mGameKey = gameKey;
        mGameSecret = gameSecret;
        mGameVersion = gameVersion;
        mAchievements = new ArrayList<>(achievements);
    }

    public synchronized String start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        if (mServer != null) mServer.stop(0);
    }

    public synchronized void setGameVersion(String v) { mGameVersion = v; }

    /** While on, the session calls (create, switch) answer the error "maintenance". */
    public synchronized void setMaintenance(boolean on) { mMaintenance = on; }

    /** The account the Graph sign-in hands out tokens for (null: none); every signed-in account stays a known profile. */
    public synchronized void signInFacebook(String facebookUserId, String name) {
        mSignedIn = facebookUserId;
        if (facebookUserId != null) mProfiles.put(facebookUserId, name);
    }

    public synchronized void register(int userId) { set(mUsers.get(userId), "guest", false); }

    public synchronized void setWebUiFolder(File dir) {
        mWebUi = dir;
        mManifest = new JSONArray();
        try (Stream<Path> files = Files.walk(dir.toPath())) {
            for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
                byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(f));
                mManifest.put(json("path", dir.toPath().relativize(f).toString().replace(File.separatorChar, '/'), "sha1", HexFormat.of().formatHex(sha1)));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized void setItems(int userId, JSONArray items) { mItems.put(userId, items); }

    public synchronized void dropSessions() { mSessions.clear(); }

    public synchronized JSONObject getUser(int userId) {
        JSONObject u = mUsers.get(userId);
        try {
            return u == null ? null : new JSONObject(u.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized List<String> getWallPosts(String facebookUserId) { return new ArrayList<>(mWall.getOrDefault(facebookUserId, List.of())); }

    public synchronized int getRequestCount(String path) { return mRequests.getOrDefault(path, 0); }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), out;
        int status = 200;
        try {
            synchronized (this) { mRequests.merge(path, 1, Integer::sum); }
            if (path.startsWith("/webui/")) {
                serveFile(ex, path.substring("/webui/".length()));
                return;
            }
            Map<String, String> p = params(ex.getRequestURI().getRawQuery());
            p.putAll(params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            synchronized (this) { out = (path.startsWith("/graph/") ? graph(path.substring("/graph/".length()), p) : api(path, p)).toString(); }
        } catch (Fail f) {
            status = f.mStatus;
            out = f.mBody;
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            out = "{\"status\":\"error\",\"code\":\"server_error\",\"message\":" + JSONObject.quote(String.valueOf(e)) + "}";
        }
        send(ex, status, out.getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    private JSONObject api(String path, Map<String, String> p) throws Exception {
        switch (path) {
            case "/api/session/create": {
                String udid = p.get("udid"), key = p.get("user_key");
                if (mMaintenance) throw error("maintenance", "the server is under maintenance");
                if (!present(udid) && !present(key)) throw error("missing_parameter", "udid or user_key is required");
                game(p, "game_key");
                if (present(udid)) return session(mDevices.computeIfAbsent(udid, k -> newUser()));
                if (!mUserKeys.containsKey(key)) throw error("invalid_user_credentials", "unknown user_key");
                return session(mUserKeys.computeIfAbsent(key, k -> newUser()));
            }
            case "/api/session/generate_user_key": {
                game(p, "game_key", "time");
                String key = UUID.randomUUID().toString();
                mUserKeys.put(key, null);
                return ok("user_key", Aes256.encryptString(mGameSecret, key));
            }
            case "/api/session/switch": {
                if (mMaintenance) throw error("maintenance", "the server is under maintenance");
                game(p, "game_key", "provider", "token");
                Integer u = "facebook".equals(p.get("provider")) ? linkedUser(mTokens.get(p.get("token"))) : null;
                if (u == null) throw error("not_found", "no user is linked to this account");
                return session(u);
            }
            case "/api/achievement/unlock": {
                int u = user(p, "achievements");
                JSONObject user = mUsers.get(u);
                Set<Integer> done = mUnlocks.computeIfAbsent(u, k -> new LinkedHashSet<>());
                JSONArray unlocked = new JSONArray();
                for (String id : p.get("achievements").split(",")) {
                    JSONObject a = master(id.trim());
                    if (a != null && done.add(a.getInt("id"))) {
                        unlocked.put(a);
                        set(user, "achievement_point", user.getInt("achievement_point") + a.optInt("value"));
                    }
                }
                return ok("achievements", unlocked);
            }
            case "/api/achievement/unlocks": {
                Integer u = user(p);
                if (present(p.get("game")) && !GAME_ID.equals(p.get("game"))) throw error("not_found", "unknown game");
                if (present(p.get("user")) && (u = byName(p.get("user"))) == null) throw error("not_found", "unknown user");
                JSONArray unlocked = new JSONArray();
                for (int id : mUnlocks.getOrDefault(u, Set.of())) unlocked.put(master(String.valueOf(id)));
                return ok("achievements", unlocked);
            }
            case "/api/item/histories":
                return ok("items", mItems.getOrDefault(user(p), new JSONArray()));
            case "/api/user/update": {
                int u = user(p, "username");
                Integer other = byName(p.get("username"));
                if (other != null && other != u) throw error("already_exists", "the username is taken");
                return ok("user", set(mUsers.get(u), "username", p.get("username")));
            }
            case "/api/facebook/link": {
                int u = user(p, "token");
                String fb = mTokens.get(p.get("token"));
                if (fb == null) throw error("not_found", "unknown Facebook token");
                Integer other = linkedUser(fb);
                if (other != null && other != u) throw error("already_exists", "the Facebook account is linked to another user");
                mLinks.put(u, fb);
                return ok("user", set(mUsers.get(u), "guest", false));
            }
            case "/api/facebook/unlink": {
                int u = user(p);
                if (mLinks.remove(u) == null) throw error("not_found", "no Facebook account is linked");
                return ok("user", mUsers.get(u));
            }
            case "/api/webui/manifest":
                return ok("files", mManifest);
            default:
                throw new Fail(404, json("status", "error", "code", "not_found", "message", "unknown path " + path));
        }
    }

    private JSONObject graph(String path, Map<String, String> p) throws Fail {
        if (path.equals("oauth/access_token")) {
            // Only client_id is checked. Facebook's access_token endpoint also needs the app's
            // client_secret and a sign-in code, which this stub neither asks for nor checks; it
            // simply issues a token for whichever account signInFacebook last set.
            if (!present(p.get("client_id"))) throw graphError(400, "client_id is required");
            // Nobody signed in: the user closed the sign-in, which is answered as the user's cancel.
            if (mSignedIn == null) throw new Fail(400, json("error", json("message", "the user canceled the sign-in", "code", "user_denied")));
            String token = UUID.randomUUID().toString();
            mTokens.put(token, mSignedIn);
            return json("access_token", token, "expires", 3600, "user_id", mSignedIn);
        }
        // The expires value of 3600 is never enforced here: a token stays valid until auth/logout
        // removes it, unlike Facebook, whose tokens stop working once they expire.
        String me = mTokens.get(p.get("access_token"));
        if (me == null) throw graphError(400, "invalid token");
        if (path.equals("auth/logout")) {
            mTokens.remove(p.get("access_token"));
            return json("result", true);
        }
        String[] parts = path.split("/");
        String id = parts[0].equals("me") ? me : parts[0], name = mProfiles.get(id);
        if (name != null && parts.length == 1)
            return json("id", id, "name", name, "first_name", name.split(" ")[0], "username", name.toLowerCase().replaceAll("\\s+", "."));
        if (name != null && parts.length == 2 && parts[1].equals("feed")) {
            if (!"post".equals(p.get("method")) || !present(p.get("message"))) throw graphError(400, "method=post and message are required");
            List<String> posts = mWall.computeIfAbsent(id, k -> new ArrayList<>());
            posts.add(p.get("message"));
            return json("id", id + "_" + posts.size());
        }
        throw graphError(404, "not found");
    }

    private void serveFile(HttpExchange ex, String path) throws Exception {
        File root = mWebUi == null ? null : mWebUi.getCanonicalFile(), f = root == null ? null : new File(root, path).getCanonicalFile();
        if (f == null || !f.toPath().startsWith(root.toPath()) || !f.isFile())
            throw new Fail(404, json("status", "error", "code", "not_found", "message", "no file " + path));
        String type = URLConnection.guessContentTypeFromName(f.getName());
        send(ex, 200, Files.readAllBytes(f.toPath()), type == null ? "application/octet-stream" : type);
    }

    private static void send(HttpExchange ex, int status, byte[] body, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject session(int userId) {
        String session = UUID.randomUUID().toString();
        mSessions.put(session, userId);
        JSONObject game = json("id", GAME_ID, "version", mGameVersion, "achievements", new JSONArray(mAchievements));
        return ok("session", session, "user", mUsers.get(userId), "game", game);
    }

    private int newUser() {
        int id = mUsers.size() + 1;
        mUsers.put(id, json("id", id, "username", "user" + id, "game_id", GAME_ID, "guest", true, "achievement_point", 0));
        return id;
    }

    /** The session's user, after checking the other required parameters. */
    private int user(Map<String, String> p, String... names) throws Fail {
        need(p, "session");
        Integer u = mSessions.get(p.get("session"));
        if (u == null) throw error("invalid_session", "invalid session");
        need(p, names);
        return u;
    }

    private void game(Map<String, String> p, String... names) throws Fail {
        need(p, names);
        if (!mGameKey.equals(p.get("game_key"))) throw error("invalid_game", "unknown game_key");
    }

    private static void need(Map<String, String> p, String... names) throws Fail {
        for (String n : names) if (!present(p.get(n))) throw error("missing_parameter", n + " is required");
    }

    private static boolean present(String s) { return s != null && !s.isEmpty(); }

    private JSONObject master(String id) {
        for (JSONObject a : mAchievements) if (String.valueOf(a.opt("id")).equals(id)) return a;
        return null;
    }

    private Integer byName(String username) {
        for (Map.Entry<Integer, JSONObject> e : mUsers.entrySet()) if (username.equals(e.getValue().optString("username"))) return e.getKey();
        return null;
    }

    private Integer linkedUser(String facebookUserId) {
        for (Map.Entry<Integer, String> e : mLinks.entrySet()) if (e.getValue().equals(facebookUserId)) return e.getKey();
        return null;
    }

    private static Map<String, String> params(String s) {
        Map<String, String> m = new HashMap<>();
        if (s != null) for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (!kv.isEmpty()) m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static Fail error(String code, String message) { return new Fail(200, json("status", "error", "code", code, "message", message)); }

    private static Fail graphError(int status, String message) { return new Fail(status, json("error", json("message", message))); }

    private static JSONObject ok(Object... kv) { return set(json(kv), "status", "ok"); }

    private static JSONObject json(Object... kv) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) set(o, (String) kv[i], kv[i + 1]);
        return o;
    }

    private static JSONObject set(JSONObject o, String key, Object value) {
        try {
            return o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
