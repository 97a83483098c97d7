/*
 * Stand-in for the app's sync server: the JSON/HTTP server that tasks/HttpRequestTask calls at
 * sync/state, sync/pull and sync/push, which cannot be had. Users are told apart by the token that
 * the sign-in stand-in hands out ("signin-standin:<user>"); per user and per type it keeps a change
 * counter and the pushed items, in memory. JDK only (no org.json), so it also runs on its own:
 *     java stubs/syncserver/SyncServer.java <port>
 */
package syncserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SyncServer implements HttpHandler {

    private static final String[] TYPES = {"folders", "notes", "attachments", "todo"};
    private static final String TOKEN_PREFIX = "signin-standin:";

    /** Per user, per type: the stored items by global id, each with its "version" set to the counter it was stored under. */
    private final Map<String, Map<String, Map<String, Map<String, String>>>> items = new HashMap<>();
    /** Per user, per type: the change counter. */
    private final Map<String, Map<String, Long>> counters = new HashMap<>();

    /** Starts the server on the loopback address; port 0 takes a free one (see getAddress()). */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new SyncServer());
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("Sync stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/%s");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        // GET sends its parameters in the query, POST in the form-encoded body.
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> params = new HashMap<>();
        for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        String token = params.get("token");
        String path = exchange.getRequestURI().getPath();
        String reply = null;
        int status = 200;
        if (token == null || !token.startsWith(TOKEN_PREFIX)) {
            status = 401;
        } else {
            String user = token.substring(TOKEN_PREFIX.length());
            try {
                synchronized (this) {
                    items.putIfAbsent(user, new HashMap<>());
                    counters.putIfAbsent(user, new HashMap<>());
                    switch (path.substring(path.lastIndexOf('/') + 1)) {
                        case "state": reply = state(user); break;
                        case "pull": reply = pull(user, members(params.getOrDefault("state", "{}"))); break;
                        case "push": reply = push(user, members(params.getOrDefault("state", "{}")),
                                members(params.getOrDefault("data", "{}"))); break;
                        default: status = 404;
                    }
                }
            } catch (RuntimeException e) {
                status = 400;
                reply = null;
            }
        }
        byte[] bytes = reply == null ? new byte[0] : reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private long counter(String user, String type) {
        return counters.get(user).getOrDefault(type, 0L);
    }

    private Map<String, Map<String, String>> stored(String user, String type) {
        return items.get(user).computeIfAbsent(type, t -> new LinkedHashMap<>());
    }

    /** {"folders":C1,"notes":C2,"attachments":C3,"todo":C4} */
    private String state(String user) {
        Map<String, String> state = new LinkedHashMap<>();
        for (String type : TYPES)
            state.put(type, Long.toString(counter(user, type)));
        return write(state);
    }

    /** Every item stored after the client's counters, with the current counters. */
    private String pull(String user, Map<String, String> since) {
        Map<String, String> reply = new LinkedHashMap<>();
        reply.put("state", state(user));
        for (String type : TYPES) {
            Map<String, Map<String, String>> changed = new LinkedHashMap<>();
            for (Map.Entry<String, Map<String, String>> item : stored(user, type).entrySet())
                if (number(item.getValue().get("version")) > number(since.get(type)))
                    changed.put(item.getKey(), item.getValue());
            // A subnote names its parent note by parent_id; the client needs the parent first.
            List<String> ordered = new ArrayList<>();
            while (!changed.isEmpty())
                parentFirst(changed, changed.keySet().iterator().next(), ordered);
            reply.put(type, "[" + String.join(",", ordered) + "]");
        }
        return write(reply);
    }

    private static void parentFirst(Map<String, Map<String, String>> pending, String globalId, List<String> ordered) {
        Map<String, String> item = pending.remove(globalId);
        if (pending.containsKey(item.get("parent_id")))
            parentFirst(pending, item.get("parent_id"), ordered);
        ordered.add(write(item));
    }

    /** Stores the pushed items under a new counter and answers "saved" with the counters. */
    private String push(String user, Map<String, String> state, Map<String, String> data) {
        Map<String, String> reply = new LinkedHashMap<>();
        reply.put("saved", "true");
        for (String type : TYPES) {
            long before = counter(user, type);
            long answer = before;
            if (data.containsKey(type)) {
                List<Map<String, String>> pushed = new ArrayList<>();
                for (String item : members(data.get(type)).values())
                    pushed.add(members(item));
                // Above the old counter, so other devices see the change, and not below the pushed
                // versions, so the pushing device is up to date with its own rows.
                long now = pushed.isEmpty() ? before : before + 1;
                for (Map<String, String> item : pushed)
                    now = Math.max(now, number(item.get("version")));
                for (Map<String, String> item : pushed) {
                    if (item.get("global_id") == null)
                        continue;
                    item.put("version", Long.toString(now));
                    stored(user, type).put(item.get("global_id"), item);
                }
                counters.get(user).put(type, now);
                // A client that had not seen every earlier push keeps its counter, so that its next
                // run pulls what the other devices pushed.
                answer = before <= number(state.get(type)) ? now : number(state.get(type));
            }
            reply.put(type, Long.toString(answer));
        }
        return write(reply);
    }

    private static long number(String raw) {
        return raw == null ? 0 : (long) Double.parseDouble(raw.replace("\"", ""));
    }

    // Minimal JSON: an object or array is split into its members' raw text (an array's keys are
    // the indexes), and written back from raw members; strings stay as sent, quotes included.

    private static Map<String, String> members(String json) {
        Map<String, String> members = new LinkedHashMap<>();
        String s = json.trim();
        boolean isObject = s.startsWith("{");
        int i = 1;
        while (true) {
            while (i < s.length() && " \t\r\n,".indexOf(s.charAt(i)) >= 0)
                i++;
            if (i >= s.length() - 1)
                return members;
            String key = Integer.toString(members.size());
            if (isObject) {
                int end = skip(s, i);
                key = s.substring(i + 1, end - 1);
                i = s.indexOf(':', end) + 1;
            }
            int end = skip(s, i);
            if (end <= i)
                throw new IllegalArgumentException("Bad JSON at " + i + ": " + s);
            members.put(key, s.substring(i, end).trim());
            i = end;
        }
    }

    /** Returns the index just past the JSON value that starts at or after i. */
    private static int skip(String s, int i) {
        int depth = 0;
        boolean inString = false;
        for (; i < s.length(); i++) {
            char c = s.charAt(i);
            if (inString) {
                if (c == '\\') {
                    i++;
                } else if (c == '"') {
                    inString = false;
                    if (depth == 0)
                        return i + 1;
                }
            } else if (c == '"') {
                inString = true;
            } else if (c == '{' || c == '[') {
                depth++;
            } else if (c == '}' || c == ']') {
                if (--depth <= 0)
                    return depth == 0 ? i + 1 : i;
            } else if (depth == 0 && (c == ',' || c == ':')) {
                return i;
            }
        }
        return i;
    }

    private static String write(Map<String, String> members) {
        StringBuilder json = new StringBuilder("{");
        for (Map.Entry<String, String> member : members.entrySet())
            json.append(json.length() > 1 ? "," : "").append('"').append(member.getKey()).append("\":").append(member.getValue());
        return json.append('}').toString();
    }
}
