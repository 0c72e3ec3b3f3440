/*
 * Stand-in replacement for the app's API server (not the real service). A JDK-only HTTP server on
 * 127.0.0.1 answering every path the app's ApiManager calls, with users, tokens, password resets,
 * favorites, ratings, play stats, listening data and selections held in memory, and its songs,
 * styles and tags read from a data file (see Catalog). Started standalone with
 * `java ... com.zensalia.apiserver.ApiServer [port]` or in-process with ApiServer.start(port).
 *
 * Answers follow simple rules:
 * - A selection is the styles[i] and tags[i] parameters. A song matches it when it has one of the
 *   selected styles or one of the selected tags; an empty selection matches every song. A request
 *   without any of them uses the user's last selection, and a request with them stores it.
 * - playlist: the matching songs in catalogue order. charts: the matching songs by average rating
 *   (ratings above 0, every user), then by play count, then by id. digest: the ten newest matching
 *   songs by upload date.
 * - rating: the first matching song, in catalogue order, that is still available (no end date
 *   passed) and that the user has not rated yet (a skip, rating 0, counts as rated); [] when none.
 * - score: for each of the user's ratings, points_rating when the rating is above 0 after more than
 *   5 seconds of listening, plus points_listening for every 8 seconds listened (as the app counts).
 *   badgeRatingNb: badge_reset_value plus such ratings made since badge_reset_date, the first day of
 *   the current month.
 */
package com.zensalia.apiserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer {

    private static final String JSON = "application/json; charset=utf-8";
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final Pattern INDEXED = Pattern.compile("(\\w+)\\[(\\d+)\\]");
    private static final List<String> PROTECTED_PATHS = Arrays.asList("/api/user", "/api/user/basic",
            "/api/styles", "/api/tags", "/api/playlists", "/api/playlist", "/api/charts", "/api/digest",
            "/api/favorites", "/api/rating", "/api/stats", "/api/listening", "/api/share", "/api/challenge");

    private static class User {
        int id;
        String name;
        String email;
        String password;
        /** null while unknown. */
        Integer age;
        /** -1 while unknown, else what putBasicInfos sent (0 male, 1 female). */
        int gender = -1;
        String facebookId;
        List<Integer> favorites = new ArrayList<>();
        Map<Integer, Rating> ratings = new LinkedHashMap<>();
        List<Integer> lastStyles = new ArrayList<>();
        List<Integer> lastTags = new ArrayList<>();
        List<Listening> listening = new ArrayList<>();
        /** The last email PUT /api/challenge sent, null before. */
        String challengeEmail;
    }

    private static class Rating {
        int rating;
        int ratingTime;
        long at;
    }

    private static class Listening {
        int songId;
        Object data;
    }

    private static class Selection {
        List<Integer> styles;
        List<Integer> tags;

        boolean matches(Catalog.Song song) {
            if (styles.isEmpty() && tags.isEmpty()) {
                return true;
            }
            for (int id : song.styles) {
                if (styles.contains(id)) {
                    return true;
                }
            }
            for (int id : song.tags) {
                if (tags.contains(id)) {
                    return true;
                }
            }
            return false;
        }
    }

    private static class Reply {
        int status;
        String type;
        byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private final Catalog catalog;
    private final HttpServer server;
    private final ExecutorService executor;
    private final SecureRandom random = new SecureRandom();
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, Integer> accessTokens = new HashMap<>();
    private final Map<String, Integer> refreshTokens = new HashMap<>();
    private final Set<Integer> pendingResets = new HashSet<>();
    /** Song id to stat name ("play", "buy", ...) to count. */
    private final Map<Integer, Map<String, Integer>> stats = new HashMap<>();
    private int nextUserId = 1;

    /** Starts a server on 127.0.0.1; port 0 picks any free port. */
    public static ApiServer start(int port) throws IOException {
        String data = System.getProperty("zensalia.api.data", "stubs/api/catalog.txt");
        return new ApiServer(Catalog.load(Paths.get(data)), port);
    }

    private ApiServer(Catalog catalog, int port) throws IOException {
        this.catalog = catalog;
        User demo = addUser("Demo", "demo@zensalia.test", "demo1234");
        demo.age = 30;
        demo.gender = 0;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "api-server");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        ApiServer api = start(port);
        System.err.println("[api] listening on http://127.0.0.1:" + api.port()
                + " (demo account demo@zensalia.test / demo1234)");
    }

    private String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    // ---- HTTP plumbing ----

    private void handle(HttpExchange exchange) {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath().replaceAll("/{2,}", "/");
        Reply reply;
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String text = new String(body, StandardCharsets.UTF_8);
            Map<String, String> params = new LinkedHashMap<>();
            parseForm(exchange.getRequestURI().getRawQuery(), params);
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            Object json = null;
            if (contentType != null && contentType.contains("json") && !text.trim().isEmpty()) {
                json = new JsonParser(text).parse();
            } else if (contentType != null && contentType.contains("x-www-form-urlencoded")) {
                parseForm(text, params);
            }
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            synchronized (this) {
                reply = route(method, path, params, json, authorization);
            }
        } catch (IllegalArgumentException e) {
            reply = json(400, "{\"error\":" + q(String.valueOf(e.getMessage())) + "}");
        } catch (Exception e) {
            e.printStackTrace();
            reply = json(500, "{\"error\":\"server error\"}");
        }
        String sent = reply.status + " " + (reply.body == null ? 0 : reply.body.length) + "b";
        try {
            send(exchange, reply);
        } catch (IOException e) {
            sent += " (client gone: " + e.getMessage() + ")";
        }
        System.err.println("[api] " + method + " " + exchange.getRequestURI() + " -> " + sent);
    }

    private static void send(HttpExchange exchange, Reply reply) throws IOException {
        Headers headers = exchange.getResponseHeaders();
        byte[] body = reply.body == null ? new byte[0] : reply.body;
        if (reply.type != null) {
            headers.set("Content-Type", reply.type);
        }
        if (body.length == 0) {
            exchange.sendResponseHeaders(reply.status, -1);
        } else {
            exchange.sendResponseHeaders(reply.status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private static void parseForm(String form, Map<String, String> params) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static Reply json(int status, String json) {
        return new Reply(status, JSON, json.getBytes(StandardCharsets.UTF_8));
    }

    private static Reply empty(int status) {
        return new Reply(status, null, null);
    }

    private Reply route(String method, String path, Map<String, String> params, Object json, String authorization)
            throws IOException {
        boolean get = method.equals("GET");
        if (path.equals("/oauth/v2/token") && method.equals("POST")) {
            return token(params);
        }
        if (path.equals("/api/register") && method.equals("POST")) {
            return register(params);
        }
        if (path.equals("/api/password/check") && get) {
            return passwordCheck(params);
        }
        if (path.equals("/api/password/reset") && method.equals("POST")) {
            return passwordReset(params);
        }
        if (path.equals("/api/facebook") && method.equals("POST")) {
            return facebook(params);
        }
        if (path.equals("/versions") && get) {
            return versions();
        }
        if (path.startsWith("/covers/") && get) {
            return cover(path.substring("/covers/".length()));
        }
        if (path.startsWith("/tracks/") && get) {
            return track(path.substring("/tracks/".length()));
        }
        if (!PROTECTED_PATHS.contains(path)) {
            return json(404, "{\"error\":\"not found\"}");
        }
        User user = authenticated(authorization);
        if (user == null) {
            return json(401, "{\"error\":\"access_denied\"}");
        }
        switch (method + " " + path) {
            case "GET /api/user":
                return json(200, "[" + userJson(user) + "]");
            case "PUT /api/user":
                return putUser(user, params);
            case "PUT /api/user/basic":
                user.age = intParam(params, "age");
                user.gender = intParam(params, "gender");
                return empty(200);
            case "GET /api/styles":
                return json(200, "{\"styles\":" + itemsJson(catalog.styles, true) + "}");
            case "GET /api/tags":
                return json(200, "{\"tags\":" + itemsJson(catalog.tags, false) + "}");
            case "GET /api/playlists": {
                Selection selection = selection(user, params);
                return json(200, "{\"playlist\":" + songsJson(playlist(selection))
                        + ",\"charts\":" + songsJson(charts(selection))
                        + ",\"digest\":" + songsJson(digest(selection)) + "}");
            }
            case "GET /api/playlist":
                return json(200, songsJson(playlist(selection(user, params))));
            case "GET /api/charts":
                return json(200, songsJson(charts(selection(user, params))));
            case "GET /api/digest":
                return json(200, songsJson(digest(selection(user, params))));
            case "GET /api/favorites":
                return json(200, songsJson(songs(user.favorites)));
            case "PUT /api/favorites":
                return putFavorites(user, params);
            case "GET /api/rating":
                return ratingSong(user, params);
            case "PUT /api/rating":
                return putRating(user, params);
            case "PUT /api/stats":
                return putStats(params);
            case "POST /api/listening":
                return postListening(user, json);
            case "GET /api/share": {
                Catalog.Song song = catalog.song(intParam(params, "songId"));
                if (song == null) {
                    return json(404, "{\"error\":\"unknown song\"}");
                }
                return json(200, "{\"url\":" + q(baseUrl() + "/share/" + song.id) + "}");
            }
            case "PUT /api/challenge":
                user.challengeEmail = params.getOrDefault("email", user.email);
                return empty(200);
            default:
                return json(405, "{\"error\":\"method not allowed\"}");
        }
    }

    // ---- accounts and tokens ----

    private User addUser(String name, String email, String password) {
        User user = new User();
        user.id = nextUserId++;
        user.name = name;
        user.email = email;
        user.password = password;
        users.put(user.id, user);
        return user;
    }

    private User byEmail(String email) {
        if (email == null) {
            return null;
        }
        for (User user : users.values()) {
            if (user.email.equalsIgnoreCase(email.trim())) {
                return user;
            }
        }
        return null;
    }

    private User authenticated(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return null;
        }
        Integer id = accessTokens.get(authorization.substring("Bearer ".length()).trim());
        return id == null ? null : users.get(id);
    }

    private String newToken() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /** grant_type password (username is the email) or refresh_token; a refresh token is used once. */
    private Reply token(Map<String, String> params) {
        String grant = params.get("grant_type");
        User user = null;
        if ("password".equals(grant)) {
            user = byEmail(params.get("username"));
            if (user != null && !user.password.equals(params.get("password"))) {
                user = null;
            }
        } else if ("refresh_token".equals(grant)) {
            Integer id = refreshTokens.remove(params.getOrDefault("refresh_token", ""));
            user = id == null ? null : users.get(id);
        }
        if (user == null) {
            return json(400, "{\"error\":\"invalid_grant\"}");
        }
        String access = newToken();
        String refresh = newToken();
        accessTokens.put(access, user.id);
        refreshTokens.put(refresh, user.id);
        return json(200, "{\"access_token\":" + q(access) + ",\"refresh_token\":" + q(refresh) + "}");
    }

    private Reply register(Map<String, String> params) {
        String name = params.getOrDefault("name", "").trim();
        String email = params.getOrDefault("email", "").trim();
        String password = params.getOrDefault("password", "");
        if (name.isEmpty() || email.isEmpty() || password.isEmpty()) {
            return json(400, "{\"error\":\"name, email and password are required\"}");
        }
        if (byEmail(email) != null) {
            return json(409, "{\"error\":\"email already registered\"}");
        }
        addUser(name, email, password);
        return empty(201);
    }

    /** An empty name, email or password keeps the current one; another user's email is refused. */
    private Reply putUser(User user, Map<String, String> params) {
        String name = params.getOrDefault("name", "").trim();
        String email = params.getOrDefault("email", "").trim();
        String password = params.getOrDefault("password", "");
        if (!email.isEmpty()) {
            User other = byEmail(email);
            if (other != null && other != user) {
                return json(200, "[{\"result\":\"error\"}]");
            }
            user.email = email;
        }
        if (!name.isEmpty()) {
            user.name = name;
        }
        if (!password.isEmpty()) {
            user.password = password;
            pendingResets.remove(user.id);
        }
        return json(200, "[{\"result\":\"success\"}]");
    }

    /** 400 unknown email, 403 when a reset is already pending (until the password changes). */
    private Reply passwordCheck(Map<String, String> params) {
        User user = byEmail(params.get("email"));
        if (user == null) {
            return json(400, "{\"error\":\"unknown email\"}");
        }
        if (pendingResets.contains(user.id)) {
            return json(403, "{\"error\":\"reset already requested\"}");
        }
        return empty(200);
    }

    private Reply passwordReset(Map<String, String> params) {
        User user = byEmail(params.get("username"));
        if (user == null) {
            return json(400, "{\"error\":\"unknown email\"}");
        }
        pendingResets.add(user.id);
        return empty(200);
    }

    /** The account of a Facebook user id, made on first use with a generated email and password. */
    private Reply facebook(Map<String, String> params) {
        String facebookId = params.getOrDefault("userID", "").trim();
        if (facebookId.isEmpty()) {
            return json(400, "{\"error\":\"userID is required\"}");
        }
        User user = null;
        for (User candidate : users.values()) {
            if (facebookId.equals(candidate.facebookId)) {
                user = candidate;
            }
        }
        if (user == null) {
            user = addUser("Facebook user", "fb" + facebookId + "@facebook.zensalia.test", newToken().substring(0, 12));
            user.facebookId = facebookId;
        }
        return json(200, "[{\"result\":\"Success\",\"Email\":" + q(user.email) + ",\"Password\":" + q(user.password) + "}]");
    }

    private LocalDateTime badgeResetDate() {
        return LocalDate.now().withDayOfMonth(1).atStartOfDay();
    }

    private int score(User user) {
        int pointsRating = catalog.intSetting("points_rating");
        int pointsListening = catalog.intSetting("points_listening");
        int score = 0;
        for (Rating rating : user.ratings.values()) {
            if (rating.rating > 0 && rating.ratingTime > 5) {
                score += pointsRating;
            }
            if (rating.ratingTime > 0) {
                score += pointsListening * (rating.ratingTime / 8);
            }
        }
        return score;
    }

    private int badgeRatingNb(User user) {
        long since = badgeResetDate().atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        int nb = catalog.intSetting("badge_reset_value");
        for (Rating rating : user.ratings.values()) {
            if (rating.rating > 0 && rating.ratingTime > 5 && rating.at >= since) {
                nb++;
            }
        }
        return nb;
    }

    private String userJson(User user) {
        return "{\"id\":" + user.id
                + ",\"name\":" + q(user.name)
                + ",\"email\":" + q(user.email)
                + ",\"score\":" + score(user)
                + ",\"age\":" + (user.age == null ? "null" : String.valueOf(user.age))
                + ",\"gender\":" + user.gender
                + ",\"profilPictureURL\":\"none\""
                + ",\"badgeRatingNb\":" + badgeRatingNb(user)
                // Not read by the app: shows what PUT /api/challenge stored, the last email or null.
                + ",\"challengeEmail\":" + q(user.challengeEmail) + "}";
    }

    private Reply versions() {
        return json(200, "{\"android_app_version\":" + q(catalog.setting("android_app_version", "3.0.6"))
                + ",\"styles_tags_version\":" + q(catalog.setting("styles_tags_version", "1"))
                + ",\"badge_active\":" + Boolean.parseBoolean(catalog.setting("badge_active", "false"))
                + ",\"points_rating\":" + catalog.intSetting("points_rating")
                + ",\"points_listening\":" + catalog.intSetting("points_listening")
                + ",\"rating_goal\":" + catalog.intSetting("rating_goal")
                + ",\"badge_reset_value\":" + catalog.intSetting("badge_reset_value")
                + ",\"badge_reset_date\":" + q(badgeResetDate().format(DATE_FORMAT)) + "}");
    }

    // ---- styles, tags and song lists ----

    /** nbSelect is the number of users whose last selection holds the item. */
    private String itemsJson(List<Catalog.Item> items, boolean styles) {
        List<Catalog.Item> sorted = new ArrayList<>(items);
        sorted.sort(Comparator.comparingInt(item -> item.order));
        StringBuilder sb = new StringBuilder("[");
        for (Catalog.Item item : sorted) {
            int nbSelect = 0;
            for (User user : users.values()) {
                if ((styles ? user.lastStyles : user.lastTags).contains(item.id)) {
                    nbSelect++;
                }
            }
            if (sb.length() > 1) {
                sb.append(',');
            }
            sb.append("{\"id\":").append(item.id)
                    .append(",\"nbSelect\":").append(nbSelect)
                    .append(",\"fr\":").append(q(item.fr))
                    .append(",\"en\":").append(q(item.en))
                    .append(",\"order\":").append(item.order)
                    .append('}');
        }
        return sb.append(']').toString();
    }

    /** Values of the keys name[0], name[1]... in index order. */
    private static List<Integer> indexed(Map<String, String> params, String name) {
        TreeMap<Integer, Integer> values = new TreeMap<>();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            Matcher matcher = INDEXED.matcher(entry.getKey());
            if (matcher.matches() && (name == null || matcher.group(1).equals(name))) {
                values.put(Integer.parseInt(matcher.group(2)), Integer.parseInt(entry.getValue().trim()));
            }
        }
        return new ArrayList<>(values.values());
    }

    private Selection selection(User user, Map<String, String> params) {
        Selection selection = new Selection();
        selection.styles = indexed(params, "styles");
        selection.tags = indexed(params, "tags");
        if (selection.styles.isEmpty() && selection.tags.isEmpty()) {
            selection.styles = user.lastStyles;
            selection.tags = user.lastTags;
        } else {
            user.lastStyles = selection.styles;
            user.lastTags = selection.tags;
        }
        return selection;
    }

    private List<Catalog.Song> playlist(Selection selection) {
        List<Catalog.Song> songs = new ArrayList<>();
        for (Catalog.Song song : catalog.songs) {
            if (selection.matches(song)) {
                songs.add(song);
            }
        }
        return songs;
    }

    private double averageRating(int songId) {
        int sum = 0;
        int count = 0;
        for (User user : users.values()) {
            Rating rating = user.ratings.get(songId);
            if (rating != null && rating.rating > 0) {
                sum += rating.rating;
                count++;
            }
        }
        return count == 0 ? 0 : (double) sum / count;
    }

    private int plays(int songId) {
        Map<String, Integer> songStats = stats.get(songId);
        return songStats == null ? 0 : songStats.getOrDefault("play", 0);
    }

    private List<Catalog.Song> charts(Selection selection) {
        List<Catalog.Song> songs = playlist(selection);
        Map<Integer, Double> ratings = new HashMap<>();
        for (Catalog.Song song : songs) {
            ratings.put(song.id, averageRating(song.id));
        }
        songs.sort(Comparator.comparingDouble((Catalog.Song song) -> -ratings.get(song.id))
                .thenComparingInt(song -> -plays(song.id))
                .thenComparingInt(song -> song.id));
        return songs;
    }

    private List<Catalog.Song> digest(Selection selection) {
        List<Catalog.Song> songs = playlist(selection);
        songs.sort(Comparator.comparing((Catalog.Song song) -> song.uploadDate).reversed());
        return songs.size() > 10 ? new ArrayList<>(songs.subList(0, 10)) : songs;
    }

    private List<Catalog.Song> songs(List<Integer> ids) {
        List<Catalog.Song> songs = new ArrayList<>();
        for (int id : ids) {
            Catalog.Song song = catalog.song(id);
            if (song != null) {
                songs.add(song);
            }
        }
        return songs;
    }

    private static boolean available(Catalog.Song song) {
        return song.endDate == null
                || LocalDateTime.parse(song.endDate, DATE_FORMAT).isAfter(LocalDateTime.now());
    }

    private static String date(String date) {
        return date == null ? "null" : "{\"date\":" + q(date + ".000000") + "}";
    }

    private static String idsJson(List<Integer> ids) {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < ids.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(ids.get(i));
        }
        return sb.append(']').toString();
    }

    /**
     * Links are stand-ins on example.com. The app takes the Deezer track id as the text after the
     * last "/" less its final character, hence the trailing "?".
     */
    private static String songJson(Catalog.Song song) {
        String links = "https://example.com/zensalia/";
        return "{\"Id\":" + song.id
                + ",\"ArtistName\":" + q(song.artist)
                + ",\"TrackTitle\":" + q(song.title)
                + ",\"CoverPicture\":" + q(song.coverPicture())
                + ",\"SongFile\":" + q(song.songFile())
                + ",\"WebLink\":" + q(links + "songs/" + song.id)
                + ",\"BuyLink\":" + q(links + "buy/" + song.id)
                + ",\"SpotifyLink\":" + q(links + "spotify/track/" + song.id)
                + ",\"DeezerLink\":" + q(links + "deezer/track/" + song.id + "?")
                + ",\"AppleLink\":" + q(links + "apple/track/" + song.id)
                + ",\"UploadDate\":" + date(song.uploadDate)
                + ",\"startTimer\":" + song.startTimer
                + ",\"Tags\":" + idsJson(song.tags)
                + ",\"Styles\":" + idsJson(song.styles)
                + ",\"EndDate\":" + date(song.endDate) + "}";
    }

    private static String songsJson(List<Catalog.Song> songs) {
        StringBuilder sb = new StringBuilder("[");
        for (Catalog.Song song : songs) {
            if (sb.length() > 1) {
                sb.append(',');
            }
            sb.append(songJson(song));
        }
        return sb.append(']').toString();
    }

    // ---- favorites, ratings, stats, listening ----

    /** The favorites become the known song ids of the indexed parameters (any name, e.g. ids[0]). */
    private Reply putFavorites(User user, Map<String, String> params) {
        List<Integer> favorites = new ArrayList<>();
        for (int id : indexed(params, null)) {
            if (catalog.song(id) != null && !favorites.contains(id)) {
                favorites.add(id);
            }
        }
        user.favorites = favorites;
        return empty(200);
    }

    private Reply ratingSong(User user, Map<String, String> params) {
        for (Catalog.Song song : playlist(selection(user, params))) {
            if (available(song) && !user.ratings.containsKey(song.id)) {
                return json(200, "[" + songJson(song) + "]");
            }
        }
        return json(200, "[]");
    }

    private Reply putRating(User user, Map<String, String> params) {
        Catalog.Song song = catalog.song(intParam(params, "songId"));
        if (song == null) {
            return json(400, "{\"error\":\"unknown song\"}");
        }
        selection(user, params);
        Rating rating = new Rating();
        rating.rating = intParam(params, "rating");
        rating.ratingTime = (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE,
                Long.parseLong(params.getOrDefault("ratingTime", "0").trim())));
        rating.at = System.currentTimeMillis();
        user.ratings.put(song.id, rating);
        return empty(200);
    }

    /** songIds may hold one id or several separated by commas; unknown ids are skipped. */
    private Reply putStats(Map<String, String> params) {
        String stat = params.get("stat");
        if (stat == null || stat.isEmpty()) {
            return json(400, "{\"error\":\"stat is required\"}");
        }
        for (String id : params.getOrDefault("songIds", "").split(",")) {
            if (!id.trim().isEmpty() && catalog.song(Integer.parseInt(id.trim())) != null) {
                stats.computeIfAbsent(Integer.parseInt(id.trim()), key -> new HashMap<>()).merge(stat, 1, Integer::sum);
            }
        }
        return empty(200);
    }

    private Reply postListening(User user, Object json) {
        if (!(json instanceof Map) || !(((Map<?, ?>) json).get("song_id") instanceof Double)) {
            return json(400, "{\"error\":\"song_id and listening_data are required\"}");
        }
        Map<?, ?> body = (Map<?, ?>) json;
        Listening listening = new Listening();
        listening.songId = ((Double) body.get("song_id")).intValue();
        listening.data = body.get("listening_data");
        user.listening.add(listening);
        return empty(200);
    }

    // ---- media ----

    /** <id>/cover_small.png or <id>/cover_large.png. */
    private Reply cover(String path) throws IOException {
        String[] parts = path.split("/");
        Catalog.Song song = parts.length == 2 && parts[0].matches("\\d+") ? catalog.song(Integer.parseInt(parts[0])) : null;
        if (song == null || !parts[1].startsWith("cover_")) {
            return json(404, "{\"error\":\"not found\"}");
        }
        return new Reply(200, "image/png", catalog.cover(song, parts[1].contains("cover_large")));
    }

    /** <id>.wav */
    private Reply track(String file) {
        Catalog.Song song = file.matches("\\d+\\.wav") ? catalog.song(Integer.parseInt(file.substring(0, file.length() - 4))) : null;
        if (song == null) {
            return json(404, "{\"error\":\"not found\"}");
        }
        return new Reply(200, "audio/wav", catalog.track(song));
    }

    // ---- JSON ----

    private static int intParam(Map<String, String> params, String name) {
        String value = params.get(name);
        if (value == null) {
            throw new IllegalArgumentException(name + " is required");
        }
        return Integer.parseInt(value.trim());
    }

    /** A JSON string literal; characters outside ASCII are written as \\u escapes. */
    private static String q(String s) {
        if (s == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder("\"");
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20 || c > 0x7e) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    /** Reads JSON into Map, List, String, Double, Boolean or null. */
    private static class JsonParser {
        private final String s;
        private int i;

        JsonParser(String s) {
            this.s = s;
        }

        Object parse() {
            try {
                Object value = value();
                space();
                if (i != s.length()) {
                    throw new IllegalArgumentException("bad JSON at " + i);
                }
                return value;
            } catch (IndexOutOfBoundsException e) {
                throw new IllegalArgumentException("truncated JSON");
            }
        }

        private void space() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }

        private void expect(char c) {
            space();
            if (s.charAt(i) != c) {
                throw new IllegalArgumentException("bad JSON at " + i + ", expected " + c);
            }
            i++;
        }

        private Object value() {
            space();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                i++;
                space();
                if (s.charAt(i) == '}') {
                    i++;
                    return map;
                }
                while (true) {
                    space();
                    String key = string();
                    expect(':');
                    map.put(key, value());
                    space();
                    if (s.charAt(i) == ',') {
                        i++;
                    } else {
                        expect('}');
                        return map;
                    }
                }
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                i++;
                space();
                if (s.charAt(i) == ']') {
                    i++;
                    return list;
                }
                while (true) {
                    list.add(value());
                    space();
                    if (s.charAt(i) == ',') {
                        i++;
                    } else {
                        expect(']');
                        return list;
                    }
                }
            }
            if (c == '"') {
                return string();
            }
            if (s.startsWith("true", i)) {
                i += 4;
                return Boolean.TRUE;
            }
            if (s.startsWith("false", i)) {
                i += 5;
                return Boolean.FALSE;
            }
            if (s.startsWith("null", i)) {
                i += 4;
                return null;
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
                i++;
            }
            if (start == i) {
                throw new IllegalArgumentException("bad JSON at " + i);
            }
            return Double.parseDouble(s.substring(start, i));
        }

        private String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            while (true) {
                char c = s.charAt(i++);
                if (c == '"') {
                    return sb.toString();
                }
                if (c != '\\') {
                    sb.append(c);
                    continue;
                }
                char e = s.charAt(i++);
                switch (e) {
                    case 'b':
                        sb.append('\b');
                        break;
                    case 'f':
                        sb.append('\f');
                        break;
                    case 'n':
                        sb.append('\n');
                        break;
                    case 'r':
                        sb.append('\r');
                        break;
                    case 't':
                        sb.append('\t');
                        break;
                    case 'u':
                        sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                        i += 4;
                        break;
                    default:
                        sb.append(e);
                }
            }
        }
    }
}
