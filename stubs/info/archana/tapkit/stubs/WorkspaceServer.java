// A stand-in for the workspace server that Cloud talks to, for tests and runs by hand: the JDK's
// HTTP server on 127.0.0.1, serving the workspace in stubs/workspace.json and recording taps.
package info.archana.tapkit.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WorkspaceServer {

    /** The workspace as read from the file; tests may change it (e.g. put "pin" to null). */
    public final JSONObject data;
    /** Every tap recorded: uid, at (ms), outcome. */
    public final List<JSONObject> log = new CopyOnWriteArrayList<>();
    /** Added to the server's clock, so a test can let time pass. */
    public volatile long skew;

    private final Map<String, String[]> tokens = new HashMap<>(); // token -> device, role
    private final Set<String> guids = new HashSet<>();
    private HttpServer http;
    private int port;

    public WorkspaceServer(File file) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    /** Listens on 127.0.0.1 (0: a free port); after stop() it starts again on the same port. */
    public WorkspaceServer start(int p) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), p), 0);
        http.createContext("/", this::handle);
        http.start();
        port = http.getAddress().getPort();
        return this;
    }

    public WorkspaceServer start() throws IOException { return start(port); }

    public void stop() { http.stop(0); }

    public String url() { return "http://127.0.0.1:" + port + "/"; }

    public static void main(String[] a) throws Exception {
        WorkspaceServer s = new WorkspaceServer(new File(a.length > 1 ? a[1] : "stubs/workspace.json"))
                .start(a.length > 0 ? Integer.parseInt(a[0]) : 8080);
        System.out.println("Workspace server at " + s.url() + " (set it as Cloud's \"server\")");
    }

    // --- HTTP -------------------------------------------------------------

    private void handle(HttpExchange x) throws IOException {
        JSONObject out;
        try {
            String path = x.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            byte[] b = x.getRequestBody().readAllBytes();
            JSONObject in = b.length == 0 ? new JSONObject() : new JSONObject(new String(b, StandardCharsets.UTF_8));
            String auth = x.getRequestHeaders().getFirst("Authorization");
            synchronized (this) {
                String[] who = auth == null ? null : tokens.get(auth.replaceFirst("^Bearer ", ""));
                if (path.equals("join")) out = join(in);
                else if (who == null) out = no(401, "This phone is not in the workspace. Join it again.");
                else if (path.equals("sync")) out = sync(who);
                else if (path.equals("push")) out = push(in);
                else if (path.equals("desk")) out = desk(who);
                else if (path.equals("ping")) out = ok().put("site", data.optString("site"));
                else if (path.equals("verify")) out = verify(in);
                else out = no(404, "No such call: " + path);
            }
        } catch (Exception e) {
            out = no(400, "The workspace could not read that request.");
        }
        int code = (Integer) out.remove("code");
        byte[] body = out.toString().getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(code, body.length);
        try (OutputStream o = x.getResponseBody()) { o.write(body); }
    }

    private static JSONObject ok() {
        try { return new JSONObject().put("ok", true).put("code", 200); } catch (Exception e) { throw new RuntimeException(e); }
    }

    private static JSONObject no(int code, String why) {
        try { return new JSONObject().put("ok", false).put("error", why).put("code", code); } catch (Exception e) { throw new RuntimeException(e); }
    }

    // --- calls --------------------------------------------------------------

    private JSONObject join(JSONObject in) throws Exception {
        String code = in.optString("code").trim();
        JSONArray codes = data.getJSONArray("codes");
        for (int i = 0; i < codes.length(); i++) {
            JSONObject c = codes.getJSONObject(i);
            if (!c.getString("code").equalsIgnoreCase(code)) continue;
            String device = in.optString("device").trim();
            if (device.isEmpty()) device = "Phone " + (tokens.size() + 1);
            String token = UUID.randomUUID().toString();
            tokens.put(token, new String[]{device, c.optString("role")});
            return ok().put("token", token).put("site", data.optString("site"))
                    .put("role", c.optString("role")).put("device", device);
        }
        return no(404, "No workspace has the code " + code + ". Check it with whoever runs the workspace.");
    }

    private JSONObject sync(String[] who) throws Exception {
        return ok().put("site", data.optString("site")).put("role", who[1])
                .put("cards", data.getJSONArray("cards")).put("routines", data.getJSONArray("routines"))
                .put("meta", new JSONObject().put("pin", data.isNull("pin") ? JSONObject.NULL : data.get("pin")));
    }

    private JSONObject verify(JSONObject in) throws Exception {
        JSONArray console = data.getJSONArray("console");
        for (int i = 0; i < console.length(); i++) {
            JSONObject a = console.getJSONObject(i);
            if (a.getString("user").equalsIgnoreCase(in.optString("user")) && a.getString("pass").equals(in.optString("pass")))
                return ok();
        }
        return no(403, "That console account is not known here.");
    }

    /** Records each new event once (by guid), acknowledges it, and answers a pass per chip seen. */
    private JSONObject push(JSONObject in) throws Exception {
        JSONArray events = in.getJSONArray("events"), acked = new JSONArray();
        Map<String, JSONObject> passes = new LinkedHashMap<>();
        for (int i = 0; i < events.length(); i++) {
            JSONObject e = events.getJSONObject(i);
            String guid = e.optString("guid");
            if (guid.isEmpty()) continue;
            if (guids.add(guid) && "seen".equals(e.optString("kind"))) {
                String uid = e.optString("uid").toUpperCase(Locale.UK);
                // Taps held offline count at the time they were made; the last one per chip answers.
                long at = parse("yyyy-MM-dd HH:mm:ss", e.optString("at"));
                passes.put(uid, tap(uid, at > 0 ? at + skew : now()));
            }
            acked.put(guid);
        }
        return ok().put("acked", acked).put("passes", new JSONArray(passes.values()));
    }

    private JSONObject tap(String uid, long at) throws Exception {
        JSONObject v = visitorFor(uid), card = null, pass = new JSONObject().put("uid", uid).put("at", fmt("HH:mm", at));
        JSONArray cards = data.getJSONArray("cards");
        for (int i = 0; i < cards.length(); i++) if (cards.getJSONObject(i).optString("uid").equalsIgnoreCase(uid)) card = cards.getJSONObject(i);
        if (card != null) pass.put("card", new JSONObject().put("label", card.optString("label"))
                .put("owner", card.optString("name")).put("ref", card.optString("ref")).put("status", card.optString("status")));
        String outcome;
        if (v != null) {
            long arrived = v.optLong("arrived"), left = v.optLong("left");
            if (time(v, "validUntil", at) < at) outcome = "expired";
            else if (time(v, "validFrom", at) > at) outcome = "early";
            else if (left > 0) outcome = "done";
            else if (arrived > 0) outcome = at - arrived < 90_000 ? "again" : "left";
            else outcome = "arrived";
            if (outcome.equals("arrived")) v.put("arrived", at);
            if (outcome.equals("left")) v.put("left", at);
            pass.put("visitor", visitor(v, at));
        } else {
            outcome = card == null ? "unknown" : "active".equals(card.optString("status")) ? "card" : card.optString("status");
            pass.put("visitor", JSONObject.NULL);
        }
        log.add(new JSONObject().put("uid", uid).put("at", at).put("outcome", outcome));
        return pass.put("outcome", outcome);
    }

    /** The board: who is on site, who is still expected, and today's counts from the log. */
    private JSONObject desk(String[] who) throws Exception {
        long now = now();
        JSONArray onsite = new JSONArray(), expected = new JSONArray(), passes = new JSONArray();
        JSONArray vs = data.getJSONArray("visitors");
        for (int i = 0; i < vs.length(); i++) {
            JSONObject v = visitor(vs.getJSONObject(i), now);
            passes.put(v);
            JSONObject p = new JSONObject().put("name", v.get("name")).put("company", v.get("company")).put("host", v.get("host"));
            if (v.getString("status").equals("onsite")) onsite.put(p.put("since", v.getString("arrivedAt").substring(11)));
            else if (v.getString("status").equals("expected")) expected.put(p.put("since", ""));
        }
        int arrived = 0, left = 0;
        for (JSONObject t : log) {
            if (t.getString("outcome").equals("arrived")) arrived++;
            if (t.getString("outcome").equals("left")) left++;
        }
        return ok().put("site", data.optString("site")).put("device", who[0])
                .put("onsite", onsite).put("expected", expected).put("passes", passes)
                .put("today", new JSONObject().put("onsite", onsite.length()).put("expected", expected.length())
                        .put("arrived", arrived).put("left", left));
    }

    // --- visitors ---------------------------------------------------------------

    /** The visitor holding this pass today: one on site first, else one not yet gone. */
    private JSONObject visitorFor(String uid) throws Exception {
        JSONArray vs = data.getJSONArray("visitors");
        JSONObject best = null;
        for (int i = 0; i < vs.length(); i++) {
            JSONObject v = vs.getJSONObject(i);
            if (!v.optString("uid").equalsIgnoreCase(uid)) continue;
            if (v.optLong("arrived") > 0 && v.optLong("left") == 0) return v;
            if (best == null || best.optLong("left") > 0) best = v;
        }
        return best;
    }

    private static JSONObject visitor(JSONObject v, long now) throws Exception {
        long arrived = v.optLong("arrived"), left = v.optLong("left");
        String day = fmt("yyyy-MM-dd ", now);
        return new JSONObject().put("uid", v.optString("uid")).put("name", v.optString("name"))
                .put("company", v.optString("company")).put("host", v.optString("host"))
                .put("purpose", v.optString("purpose")).put("cardLabel", v.optString("cardLabel"))
                .put("validFrom", day + v.optString("validFrom")).put("validUntil", day + v.optString("validUntil"))
                .put("status", left > 0 ? "left" : arrived > 0 ? "onsite" : "expected")
                .put("arrivedAt", arrived > 0 ? fmt("yyyy-MM-dd HH:mm", arrived) : "")
                .put("leftAt", left > 0 ? fmt("yyyy-MM-dd HH:mm", left) : "")
                .put("minutes", arrived > 0 ? (Object) (((left > 0 ? left : now) - arrived) / 60_000) : JSONObject.NULL);
    }

    /** A time of day from the file, on the day of at. */
    private static long time(JSONObject v, String key, long at) {
        return parse("yyyy-MM-dd HH:mm", fmt("yyyy-MM-dd ", at) + v.optString(key));
    }

    private long now() { return System.currentTimeMillis() + skew; }

    private static String fmt(String pattern, long ms) {
        return new SimpleDateFormat(pattern, Locale.UK).format(new Date(ms));
    }

    private static long parse(String pattern, String s) {
        try { return new SimpleDateFormat(pattern, Locale.UK).parse(s).getTime(); } catch (Exception e) { return 0; }
    }
}
