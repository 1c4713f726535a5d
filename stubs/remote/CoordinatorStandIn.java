// Stand-in for the remote-match coordinator server (can't be had here): serves the endpoints and
// room JSON that engine/RemoteMatchSession uses (join, GET room, POST moves, POST score), keeps
// the room by the rules of Go (19x19, captures, suicide illegal, simple ko, exactly as
// rules/GoRules.kt replays it), plays the other colour itself with legal moves, ends the game on
// two consecutive passes or at the move limit, asks the device to score as referee and finishes
// with the result from its black_lead and the game's SGF. JDK only; listens on 127.0.0.1.
package com.brinotra.lumingo.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public final class CoordinatorStandIn {
    private static final int N = 19;
    private static final String STAND_IN_LABEL = "Coordinator stand-in";

    private final HttpServer server;
    private final Map<String, Room> rooms = new HashMap<>();

    private CoordinatorStandIn(HttpServer server) {
        this.server = server;
    }

    /** Starts on 127.0.0.1:port (0 = a free port). */
    public static CoordinatorStandIn start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        CoordinatorStandIn standIn = new CoordinatorStandIn(server);
        server.createContext("/v1/matches/", standIn::handle);
        server.start();
        return standIn;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Creates a room. deviceColor ("black" or "white") is the seat the joining device gets; the
     * stand-in plays the other. The game ends at two consecutive passes or once moveLimit moves
     * (passes included) have been played.
     */
    public synchronized void createMatch(String id, String joinToken, String deviceColor, int moveLimit) {
        rooms.put(id, new Room(id, joinToken, colorOf(deviceColor), moveLimit));
    }

    /** Args: [port] [match_id] [join_token] [device_color] [move_limit]. Blocks until killed. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        String id = args.length > 1 ? args[1] : "m1";
        String token = args.length > 2 ? args[2] : UUID.randomUUID().toString().substring(0, 8);
        String color = args.length > 3 ? args[3] : "black";
        int limit = args.length > 4 ? Integer.parseInt(args[4]) : 120;
        CoordinatorStandIn standIn = start(port);
        standIn.createMatch(id, token, color, limit);
        System.out.println("base_url=" + standIn.baseUrl());
        System.out.println("match_id=" + id);
        System.out.println("join_token=" + token);
        System.out.flush();
    }

    // ---------- HTTP ----------

    private static final class HttpError extends RuntimeException {
        final int status;
        final String code;

        HttpError(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        Object body;
        try {
            String body0 = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this) {
                body = route(ex.getRequestMethod(), ex.getRequestURI().getPath(), body0,
                        ex.getRequestHeaders().getFirst("Authorization"));
            }
        } catch (HttpError e) {
            status = e.status;
            body = obj("error", obj("code", e.code, "message", e.getMessage()));
        } catch (RuntimeException e) {
            status = 400;
            body = obj("error", obj("code", "bad_request", "message", String.valueOf(e.getMessage())));
        }
        byte[] bytes = Json.write(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object route(String method, String path, String text, String auth) {
        String[] parts = path.substring("/v1/matches/".length()).split("/");
        Room room = rooms.get(parts[0]);
        if (room == null || parts.length > 2) throw new HttpError(404, "not_found", "no such match");
        String action = parts.length == 2 ? parts[1] : "";
        boolean get = action.isEmpty();
        if (!method.equals(get ? "GET" : "POST")) throw new HttpError(405, "method_not_allowed", method + " not allowed");
        Map<String, Object> body = get ? Map.of() : asMap(Json.parse(text));
        switch (action) {
            case "join":
                return room.join(body);
            case "":
                room.checkToken(auth);
                return room.json();
            case "moves":
                room.checkToken(auth);
                return room.move(body);
            case "score":
                room.checkToken(auth);
                return room.score(body);
            default:
                throw new HttpError(404, "not_found", "no such endpoint");
        }
    }

    // ---------- room ----------

    private static final class Room {
        final String id;
        final String joinToken;
        final int deviceColor;
        final int moveLimit;
        final Random random;
        String deviceId;
        String deviceLabel;
        String playerToken;
        String state = "waiting";
        int revision = 1;
        final List<int[]> moves = new ArrayList<>(); // {color, x, y}; x = -1 for a pass
        int[] board = new int[N * N];
        int koX = -1;
        int koY = -1;
        double deviceRate;
        Map<String, Object> result;
        String sgf;

        Room(String id, String joinToken, int deviceColor, int moveLimit) {
            this.id = id;
            this.joinToken = joinToken;
            this.deviceColor = deviceColor;
            this.moveLimit = moveLimit;
            this.random = new Random(id.hashCode());
        }

        int nextColor() {
            return moves.size() % 2 == 0 ? 1 : 2;
        }

        Map<String, Object> join(Map<String, Object> body) {
            if (!joinToken.equals(body.get("join_token"))) throw new HttpError(403, "bad_join_token", "join token rejected");
            String device = str(body, "device_id");
            String label = str(body, "label");
            if (playerToken != null && !device.equals(deviceId)) throw new HttpError(409, "seat_taken", "the seat is already taken");
            if (playerToken == null) {
                deviceId = device;
                deviceLabel = label;
                playerToken = UUID.randomUUID().toString();
                state = "playing";
                revision++;
                if (nextColor() != deviceColor) standInTurn();
            }
            return obj("color", colorName(deviceColor), "player_token", playerToken, "state", json());
        }

        void checkToken(String auth) {
            if (playerToken == null || !("Bearer " + playerToken).equals(auth)) {
                throw new HttpError(401, "unauthorized", "missing or invalid player token");
            }
        }

        Map<String, Object> move(Map<String, Object> body) {
            if (!state.equals("playing")) throw new HttpError(409, "not_playing", "room is " + state);
            checkRevision(body);
            if (nextColor() != deviceColor) throw new HttpError(409, "not_your_turn", "it is not your turn");
            Map<String, Object> move = asMap(body.get("move"));
            if (Boolean.TRUE.equals(move.get("pass"))) {
                apply(deviceColor, -1, -1);
            } else {
                int x = integer(move, "x");
                int y = integer(move, "y");
                String reason = apply(deviceColor, x, y);
                if (reason != null) throw new HttpError(422, "illegal_move", reason);
            }
            if (body.get("telemetry") instanceof Map) {
                Object rate = ((Map<?, ?>) body.get("telemetry")).get("positions_per_second");
                if (rate instanceof Double) deviceRate = (Double) rate;
            }
            afterMove();
            if (state.equals("playing")) {
                standInTurn();
            }
            return json();
        }

        Map<String, Object> score(Map<String, Object> body) {
            if (!state.equals("scoring")) throw new HttpError(409, "not_scoring", "room is " + state);
            checkRevision(body);
            if (!(body.get("black_lead") instanceof Double) || ((Double) body.get("black_lead")).isInfinite()) {
                throw new HttpError(400, "bad_request", "black_lead must be a finite number");
            }
            double lead = (Double) body.get("black_lead");
            double margin = Math.abs(lead);
            String winner = lead > 0 ? "black" : lead < 0 ? "white" : "draw";
            String text = lead == 0 ? "0" : (lead > 0 ? "B+" : "W+") + String.format(Locale.US, "%.1f", margin);
            result = obj("winner", winner, "margin", margin, "text", text);
            sgf = sgf(text);
            state = "finished";
            revision++;
            return json();
        }

        void checkRevision(Map<String, Object> body) {
            if (integer(body, "revision") != revision) {
                throw new HttpError(409, "stale_revision", "revision " + integer(body, "revision") + " is not the current " + revision);
            }
        }

        /** Plays or passes for color; returns null when done, or the reason the move is illegal. */
        String apply(int color, int x, int y) {
            if (x < 0) {
                koX = -1;
                koY = -1;
            } else {
                Play play = play(board, x, y, color, koX, koY);
                if (play.reason != null) return play.reason;
                board = play.board;
                koX = play.koX;
                koY = play.koY;
            }
            moves.add(new int[] {color, x, y});
            revision++;
            return null;
        }

        void afterMove() {
            int n = moves.size();
            boolean twoPasses = n >= 2 && moves.get(n - 1)[1] < 0 && moves.get(n - 2)[1] < 0;
            if (twoPasses || n >= moveLimit) {
                state = "scoring";
                revision++;
            }
        }

        /** The stand-in's move: a capture if one exists, else a legal point near the stones. */
        void standInTurn() {
            int color = 3 - deviceColor;
            boolean devicePassed = !moves.isEmpty() && moves.get(moves.size() - 1)[1] < 0;
            int[] choice = devicePassed ? null : choose(color);
            apply(color, choice == null ? -1 : choice[0], choice == null ? -1 : choice[1]);
            afterMove();
        }

        int[] choose(int color) {
            List<int[]> captures = new ArrayList<>();
            List<int[]> near = new ArrayList<>();
            List<int[]> other = new ArrayList<>();
            for (int y = 0; y < N; y++) {
                for (int x = 0; x < N; x++) {
                    Play play = play(board, x, y, color, koX, koY);
                    if (play.reason != null || ownEye(x, y, color)) continue;
                    int[] point = {x, y};
                    if (play.captured > 0) captures.add(point);
                    else if (liberties(play.board, x, y) < 2) continue;
                    else if (nearStones(x, y)) near.add(point);
                    else if (x >= 2 && x <= 16 && y >= 2 && y <= 16) other.add(point);
                }
            }
            List<int[]> pool = !captures.isEmpty() ? captures : !near.isEmpty() ? near : other;
            return pool.isEmpty() ? null : pool.get(random.nextInt(pool.size()));
        }

        boolean ownEye(int x, int y, int color) {
            for (int[] d : DIRS) {
                int nx = x + d[0];
                int ny = y + d[1];
                if (nx >= 0 && nx < N && ny >= 0 && ny < N && board[ny * N + nx] != color) return false;
            }
            return true;
        }

        boolean nearStones(int x, int y) {
            for (int ny = Math.max(0, y - 2); ny <= Math.min(N - 1, y + 2); ny++) {
                for (int nx = Math.max(0, x - 2); nx <= Math.min(N - 1, x + 2); nx++) {
                    if (board[ny * N + nx] != 0) return true;
                }
            }
            return false;
        }

        Map<String, Object> json() {
            List<Object> moveList = new ArrayList<>();
            int[] counts = new int[3];
            for (int[] m : moves) {
                counts[m[0]]++;
                moveList.add(m[1] < 0 ? obj("color", colorName(m[0]), "pass", true)
                        : obj("color", colorName(m[0]), "pass", false, "x", m[1], "y", m[2]));
            }
            List<Object> boardList = new ArrayList<>();
            for (int v : board) boardList.add(v);
            Object device = playerToken == null ? null : obj("label", deviceLabel);
            Object standIn = obj("label", STAND_IN_LABEL);
            Map<String, Object> room = new LinkedHashMap<>();
            room.put("id", id);
            room.put("state", state);
            room.put("revision", revision);
            room.put("moves", moveList);
            room.put("board", boardList);
            room.put("ko", koX < 0 ? null : obj("x", koX, "y", koY));
            room.put("next_player", colorName(nextColor()));
            room.put("referee_color", colorName(deviceColor));
            room.put("turn_deadline_ms", null);
            room.put("score_deadline_ms", null);
            room.put("players", deviceColor == 1 ? obj("black", device, "white", standIn) : obj("black", standIn, "white", device));
            room.put("telemetry", obj(
                    "black", obj("moves", counts[1], "positions_per_second", deviceColor == 1 ? deviceRate : 0.0),
                    "white", obj("moves", counts[2], "positions_per_second", deviceColor == 2 ? deviceRate : 0.0)));
            room.put("result", result);
            room.put("sgf", sgf);
            room.put("error", null);
            return room;
        }

        String sgf(String re) {
            String deviceName = esc(deviceLabel == null ? "" : deviceLabel);
            StringBuilder s = new StringBuilder("(;GM[1]FF[4]CA[UTF-8]SZ[19]KM[6.5]RU[Japanese]");
            s.append("PB[").append(deviceColor == 1 ? deviceName : STAND_IN_LABEL).append(']');
            s.append("PW[").append(deviceColor == 2 ? deviceName : STAND_IN_LABEL).append(']');
            s.append("GN[").append(esc(id)).append("]RE[").append(re).append(']');
            for (int[] m : moves) {
                s.append(';').append(m[0] == 1 ? 'B' : 'W').append('[');
                if (m[1] >= 0) s.append((char) ('a' + m[1])).append((char) ('a' + m[2]));
                s.append(']');
            }
            return s.append(')').toString();
        }
    }

    // ---------- rules (same as rules/GoRules.kt: index y * 19 + x, 0 empty, 1 black, 2 white) ----------

    private static final int[][] DIRS = {{-1, 0}, {1, 0}, {0, -1}, {0, 1}};

    private static final class Play {
        String reason;
        int[] board;
        int captured;
        int koX = -1;
        int koY = -1;
    }

    private static Play play(int[] stones, int x, int y, int color, int koX, int koY) {
        Play p = new Play();
        if (x < 0 || x >= N || y < 0 || y >= N) p.reason = "off the board";
        else if (stones[y * N + x] != 0) p.reason = "point occupied";
        else if (x == koX && y == koY) p.reason = "ko: immediate retake";
        if (p.reason != null) return p;
        int[] next = stones.clone();
        next[y * N + x] = color;
        int lastCaptured = -1;
        for (int[] d : DIRS) {
            int nx = x + d[0];
            int ny = y + d[1];
            if (nx < 0 || nx >= N || ny < 0 || ny >= N || next[ny * N + nx] != 3 - color) continue;
            List<Integer> group = group(next, nx, ny);
            if (liberties(next, group) == 0) {
                for (int i : group) next[i] = 0;
                p.captured += group.size();
                lastCaptured = group.get(0);
            }
        }
        List<Integer> own = group(next, x, y);
        int ownLiberties = liberties(next, own);
        if (ownLiberties == 0) {
            p.reason = "suicide";
            return p;
        }
        if (p.captured == 1 && own.size() == 1 && ownLiberties == 1) {
            p.koX = lastCaptured % N;
            p.koY = lastCaptured / N;
        }
        p.board = next;
        return p;
    }

    private static List<Integer> group(int[] stones, int x, int y) {
        int color = stones[y * N + x];
        List<Integer> order = new ArrayList<>(List.of(y * N + x));
        boolean[] seen = new boolean[N * N];
        seen[y * N + x] = true;
        for (int head = 0; head < order.size(); head++) {
            int cur = order.get(head);
            for (int[] d : DIRS) {
                int nx = cur % N + d[0];
                int ny = cur / N + d[1];
                if (nx < 0 || nx >= N || ny < 0 || ny >= N) continue;
                int ni = ny * N + nx;
                if (!seen[ni] && stones[ni] == color) {
                    seen[ni] = true;
                    order.add(ni);
                }
            }
        }
        return order;
    }

    private static int liberties(int[] stones, List<Integer> group) {
        boolean[] seen = new boolean[N * N];
        int count = 0;
        for (int cur : group) {
            for (int[] d : DIRS) {
                int nx = cur % N + d[0];
                int ny = cur / N + d[1];
                if (nx < 0 || nx >= N || ny < 0 || ny >= N) continue;
                int ni = ny * N + nx;
                if (stones[ni] == 0 && !seen[ni]) {
                    seen[ni] = true;
                    count++;
                }
            }
        }
        return count;
    }

    private static int liberties(int[] stones, int x, int y) {
        return liberties(stones, group(stones, x, y));
    }

    // ---------- small helpers ----------

    private static int colorOf(String name) {
        if (name.equals("black")) return 1;
        if (name.equals("white")) return 2;
        throw new IllegalArgumentException("color must be black or white: " + name);
    }

    private static String colorName(int color) {
        return color == 1 ? "black" : "white";
    }

    private static String esc(String s) {
        return s.replace("\\", "\\\\").replace("]", "\\]");
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object o) {
        if (!(o instanceof Map)) throw new HttpError(400, "bad_request", "expected a JSON object");
        return (Map<String, Object>) o;
    }

    private static String str(Map<String, Object> m, String key) {
        if (!(m.get(key) instanceof String)) throw new HttpError(400, "bad_request", key + " must be a string");
        return (String) m.get(key);
    }

    private static int integer(Map<String, Object> m, String key) {
        Object v = m.get(key);
        if (!(v instanceof Double) || (Double) v != Math.rint((Double) v)) {
            throw new HttpError(400, "bad_request", key + " must be an integer");
        }
        return ((Double) v).intValue();
    }

    /** Tiny JSON: objects to LinkedHashMap, arrays to ArrayList, numbers to Double. */
    private static final class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object parse(String text) {
            Json j = new Json(text);
            Object v = j.value();
            j.ws();
            if (j.i != text.length()) throw new HttpError(400, "bad_request", "trailing characters in JSON");
            return v;
        }

        private void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        private RuntimeException bad() {
            return new HttpError(400, "bad_request", "malformed JSON at " + i);
        }

        private Object value() {
            ws();
            if (i >= s.length()) throw bad();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                ws();
                if (s.startsWith("}", i)) {
                    i++;
                    return m;
                }
                while (true) {
                    ws();
                    if (!s.startsWith("\"", i)) throw bad();
                    String key = string();
                    ws();
                    if (!s.startsWith(":", i++)) throw bad();
                    m.put(key, value());
                    ws();
                    if (s.startsWith(",", i)) i++;
                    else if (s.startsWith("}", i++)) return m;
                    else throw bad();
                }
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                ws();
                if (s.startsWith("]", i)) {
                    i++;
                    return l;
                }
                while (true) {
                    l.add(value());
                    ws();
                    if (s.startsWith(",", i)) i++;
                    else if (s.startsWith("]", i++)) return l;
                    else throw bad();
                }
            }
            if (c == '"') return string();
            for (String word : new String[] {"true", "false", "null"}) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word.equals("true"));
                }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            try {
                return Double.valueOf(s.substring(start, i));
            } catch (NumberFormatException e) {
                throw bad();
            }
        }

        private String string() {
            StringBuilder b = new StringBuilder();
            i++;
            while (i < s.length()) {
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c != '\\') {
                    b.append(c);
                    continue;
                }
                if (i >= s.length()) break;
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': b.append('\n'); break;
                    case 't': b.append('\t'); break;
                    case 'r': b.append('\r'); break;
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'u':
                        if (i + 4 > s.length()) throw bad();
                        b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                        i += 4;
                        break;
                    default: b.append(e);
                }
            }
            throw bad();
        }

        static String write(Object v) {
            StringBuilder b = new StringBuilder();
            write(b, v);
            return b.toString();
        }

        private static void write(StringBuilder b, Object v) {
            if (v == null || v instanceof Boolean || v instanceof Integer) {
                b.append(v);
            } else if (v instanceof Double) {
                double d = (Double) v;
                b.append(d == Math.rint(d) && Math.abs(d) < 1e15 ? String.valueOf((long) d) : String.valueOf(d));
            } else if (v instanceof String) {
                b.append('"');
                for (char c : ((String) v).toCharArray()) {
                    if (c == '"' || c == '\\') b.append('\\').append(c);
                    else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
                }
                b.append('"');
            } else if (v instanceof Map) {
                b.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    if (!first) b.append(',');
                    first = false;
                    write(b, e.getKey());
                    b.append(':');
                    write(b, e.getValue());
                }
                b.append('}');
            } else {
                b.append('[');
                boolean first = true;
                for (Object o : (List<?>) v) {
                    if (!first) b.append(',');
                    first = false;
                    write(b, o);
                }
                b.append(']');
            }
        }
    }
}
