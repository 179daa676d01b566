// Stand-in for the puzzle server (a game's server, not rebuilt here): the endpoints of
// eu.lanvadex.app.dao.PuzzlexService under /api/v1, plus puzzle images under /media and avatars under
// /avatars, kept in memory. "Authorization: Bearer <token>" names the user.
// Run alone: mvn -q compile exec:java (host and port from the app's demo settings).
package eu.lanvadex.server;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class PuzzleServer implements HttpHandler {

    public static class User {
        public String id, name, email, password, facebookId, token;
        public final Map<String, String> devices = new LinkedHashMap<String, String>(); // uuid -> regid
    }

    public static class Receiver {
        public User user;
        public String status, receivedAt, openedAt, solvedAt;
    }

    public static class Puzzle {
        public String id, createdAt;
        public User createdBy;
        public int piecesH, piecesV;
        public List<Integer> ordering;
        public byte[] image;
        public final List<Receiver> receivers = new ArrayList<Receiver>();
    }

    private static class HttpError extends Exception {
        final int status;
        final Object body;

        HttpError(int status, Object body) {
            this.status = status;
            this.body = body;
        }
    }

    private final Gson gson = new Gson();
    private final Map<String, User> users = new LinkedHashMap<String, User>();
    private final Map<String, Puzzle> puzzles = new LinkedHashMap<String, Puzzle>();
    private final String baseUrl;
    private HttpServer server;

    public PuzzleServer(String host, int port) {
        baseUrl = "http://" + host + ":" + port;
    }

    public static void main(String[] args) throws IOException {
        String strings = new String(Files.readAllBytes(new File("src/main/res/values/strings.xml").toPath()), StandardCharsets.UTF_8);
        String host = setting(strings, "demo_server_host");
        int port = Integer.parseInt(setting(strings, "demo_server_port"));
        new PuzzleServer(host, port).start();
        System.out.println("Puzzle server stand-in listening on http://" + host + ":" + port);
    }

    private static String setting(String strings, String name) {
        Matcher m = Pattern.compile("<string name=\"" + name + "\">([^<]*)</string>").matcher(strings);
        if (!m.find())
            throw new IllegalStateException("No " + name + " in strings.xml");
        return m.group(1);
    }

    public PuzzleServer start() throws IOException {
        java.net.URL url = new java.net.URL(baseUrl);
        server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
        server.createContext("/", this);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized User addUser(String name, String email, String password, String facebookId) {
        User user = new User();
        user.id = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        user.name = name;
        user.email = email;
        user.password = password;
        user.facebookId = facebookId;
        user.token = UUID.randomUUID().toString();
        users.put(user.id, user);
        return user;
    }

    public synchronized User findUser(String email) {
        for (User user : users.values())
            if (email.equals(user.email))
                return user;
        return null;
    }

    public synchronized List<User> getUsers() {
        return new ArrayList<User>(users.values());
    }

    public synchronized Puzzle getPuzzle(String id) {
        return puzzles.get(id);
    }

    public synchronized List<Puzzle> getPuzzles() {
        return new ArrayList<Puzzle>(puzzles.values());
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object body;
        byte[] raw = null;
        try {
            byte[] request = readAll(exchange.getRequestBody());
            synchronized (this) {
                String path = exchange.getRequestURI().getPath();
                if (path.startsWith("/media/") || path.startsWith("/avatars/")) {
                    raw = image(path);
                    body = null;
                } else {
                    body = route(exchange.getRequestMethod(), path, exchange, request);
                }
            }
        } catch (HttpError e) {
            status = e.status;
            body = e.body;
        } catch (RuntimeException e) {
            status = 400;
            body = result(false, "error", String.valueOf(e));
        }
        if (raw != null) {
            exchange.getResponseHeaders().set("Content-Type", "image/png");
        } else {
            raw = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        }
        exchange.sendResponseHeaders(status, raw.length);
        OutputStream out = exchange.getResponseBody();
        out.write(raw);
        out.close();
    }

    private Object route(String method, String path, HttpExchange exchange, byte[] request) throws HttpError {
        if (!path.startsWith("/api/v1/"))
            throw new HttpError(404, result(false, "error", "Not found"));
        String[] p = path.substring("/api/v1/".length()).split("/");
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Map<String, String> form = contentType.startsWith("application/x-www-form-urlencoded")
                ? parseForm(new String(request, StandardCharsets.UTF_8)) : new HashMap<String, String>();
        if (method.equals("POST") && path.equals("/api/v1/users"))
            return register(form);
        if (method.equals("POST") && path.equals("/api/v1/auth"))
            return authenticate(form);
        if (method.equals("POST") && path.equals("/api/v1/fbauth"))
            return authenticateFacebook(form);
        User me = authenticatedUser(exchange);
        if (method.equals("GET") && p.length == 2 && p[0].equals("users"))
            return user(p[1].equals("self") ? me : users.get(p[1]), p[1].equals("self"));
        if (method.equals("GET") && path.equals("/api/v1/feed"))
            return feed(me);
        if (method.equals("POST") && p.length == 2 && p[0].equals("p") && p[1].equals("create"))
            return puzzle(create(me, contentType, request));
        if (p.length >= 2 && p[0].equals("p")) {
            Puzzle puzzle = puzzles.get(p[1]);
            if (puzzle == null)
                throw new HttpError(404, result(false, "error", "No such puzzle"));
            if (method.equals("GET") && p.length == 2)
                return puzzle(puzzle);
            if (method.equals("POST") && p.length == 3 && p[2].equals("share"))
                return share(puzzle, new String(request, StandardCharsets.UTF_8));
            if (method.equals("POST") && p.length == 3 && p[2].equals("status"))
                return setStatus(me, puzzle, form.get("status"));
        }
        if (method.equals("POST") && path.equals("/api/v1/contacts/check"))
            return checkContacts(me, form);
        if (method.equals("POST") && path.equals("/api/v1/gcm/add_device")) {
            me.devices.put(form.get("uuid"), form.get("regid"));
            return result(true, null, null);
        }
        throw new HttpError(404, result(false, "error", "Not found"));
    }

    private User authenticatedUser(HttpExchange exchange) throws HttpError {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header != null && header.startsWith("Bearer ")) {
            String token = header.substring("Bearer ".length());
            for (User user : users.values())
                if (token.equals(user.token))
                    return user;
        }
        throw new HttpError(401, result(false, "error", "invalid_token"));
    }

    private Object register(Map<String, String> form) throws HttpError {
        Map<String, List<String>> errors = new LinkedHashMap<String, List<String>>();
        for (String field : new String[]{"name", "email", "password"}) {
            if (form.get(field) == null || form.get(field).trim().isEmpty())
                errors.put(field, Arrays.asList("The " + field + " field is required"));
        }
        if (!errors.containsKey("email") && findUser(form.get("email")) != null)
            errors.put("email", Arrays.asList("The email has already been taken"));
        if (!errors.isEmpty()) {
            Map<String, Object> body = result(false, "error", "Validation failed");
            body.put("errors", errors);
            throw new HttpError(422, body);
        }
        return signedIn(addUser(form.get("name"), form.get("email"), form.get("password"), null));
    }

    private Object authenticate(Map<String, String> form) throws HttpError {
        User user = findUser(String.valueOf(form.get("email")));
        if (user == null || !user.password.equals(form.get("password")))
            return result(false, "error", "Invalid email or password");
        return signedIn(user);
    }

    /**
     * The access token is the account's Facebook id; a new account gets a user of its own.
     */
    private Object authenticateFacebook(Map<String, String> form) throws HttpError {
        String facebookId = form.get("access_token");
        if (facebookId == null || facebookId.isEmpty())
            throw new HttpError(401, result(false, "error", "Invalid access token"));
        for (User user : users.values())
            if (facebookId.equals(user.facebookId))
                return signedIn(user);
        return signedIn(addUser("Facebook user " + facebookId, null, null, facebookId));
    }

    private Map<String, Object> signedIn(User user) throws HttpError {
        Map<String, Object> body = result(true, "token", user.token);
        body.put("user", user(user, true));
        return body;
    }

    private Map<String, Object> user(User user, boolean withToken) throws HttpError {
        if (user == null)
            throw new HttpError(404, result(false, "error", "No such user"));
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        json.put("id", user.id);
        json.put("name", user.name);
        json.put("email", user.email);
        json.put("avatar_url", baseUrl + "/avatars/" + user.id + ".png");
        if (withToken)
            json.put("token", user.token);
        return json;
    }

    private Map<String, Object> puzzle(Puzzle puzzle) throws HttpError {
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        json.put("id", puzzle.id);
        json.put("url", baseUrl + "/p/" + puzzle.id);
        json.put("image", "/media/" + puzzle.id + ".jpg");
        json.put("pieces_h", puzzle.piecesH);
        json.put("pieces_v", puzzle.piecesV);
        json.put("pieces_ordering", puzzle.ordering);
        json.put("created_by", user(puzzle.createdBy, false));
        json.put("created_timestamp", puzzle.createdAt);
        return json;
    }

    private Map<String, Object> received(Receiver receiver) throws HttpError {
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        json.put("user", user(receiver.user, false));
        json.put("status", receiver.status);
        json.put("received_timestamp", receiver.receivedAt);
        json.put("opened_timestamp", receiver.openedAt);
        json.put("solved_timestamp", receiver.solvedAt);
        return json;
    }

    private Object feed(User me) throws HttpError {
        List<Object> created = new ArrayList<Object>();
        List<Object> received = new ArrayList<Object>();
        for (Puzzle puzzle : puzzles.values()) {
            if (puzzle.createdBy == me) {
                Map<String, Object> json = puzzle(puzzle);
                List<Object> receivers = new ArrayList<Object>();
                for (Receiver receiver : puzzle.receivers)
                    receivers.add(received(receiver));
                json.put("receivers", receivers);
                created.add(json);
            }
            for (Receiver receiver : puzzle.receivers) {
                if (receiver.user == me) {
                    Map<String, Object> json = received(receiver);
                    json.put("puzzle", puzzle(puzzle));
                    received.add(json);
                }
            }
        }
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        json.put("created", created);
        json.put("received", received);
        return json;
    }

    private Puzzle create(User me, String contentType, byte[] request) throws HttpError {
        Map<String, byte[]> parts = parseMultipart(contentType, request);
        if (parts.get("image") == null || parts.get("pieces_h") == null || parts.get("pieces_v") == null
                || parts.get("pieces_ordering") == null)
            throw new HttpError(422, result(false, "error", "image, pieces_h, pieces_v and pieces_ordering are required"));
        return addPuzzle(me, Integer.parseInt(text(parts.get("pieces_h"))), Integer.parseInt(text(parts.get("pieces_v"))),
                gson.<List<Integer>>fromJson(text(parts.get("pieces_ordering")), new TypeToken<List<Integer>>() {}.getType()),
                parts.get("image"));
    }

    public synchronized Puzzle addPuzzle(User createdBy, int piecesH, int piecesV, List<Integer> ordering, byte[] image) {
        Puzzle puzzle = new Puzzle();
        puzzle.id = UUID.randomUUID().toString().replace("-", "").substring(0, 10);
        puzzle.createdBy = createdBy;
        puzzle.createdAt = now();
        puzzle.image = image;
        puzzle.piecesH = piecesH;
        puzzle.piecesV = piecesV;
        puzzle.ordering = ordering;
        puzzles.put(puzzle.id, puzzle);
        return puzzle;
    }

    public synchronized Receiver addReceiver(Puzzle puzzle, User user) {
        Receiver receiver = new Receiver();
        receiver.user = user;
        receiver.status = "R";
        receiver.receivedAt = now();
        puzzle.receivers.add(receiver);
        return receiver;
    }

    /**
     * Gives the puzzle to the app users among the contacts, found by id, e-mail or Facebook id.
     */
    private Object share(Puzzle puzzle, String json) {
        List<Map<String, Object>> contacts = gson.fromJson(json, new TypeToken<List<Map<String, Object>>>() {}.getType());
        int shared = 0;
        for (Map<String, Object> contact : contacts) {
            for (User user : users.values()) {
                if (user == puzzle.createdBy || !(user.id.equals(contact.get("id"))
                        || (user.email != null && user.email.equals(contact.get("email")))
                        || (user.facebookId != null && user.facebookId.equals(contact.get("facebook_id")))))
                    continue;
                boolean already = false;
                for (Receiver receiver : puzzle.receivers)
                    already |= receiver.user == user;
                if (!already) {
                    addReceiver(puzzle, user);
                    shared++;
                }
            }
        }
        Map<String, Object> body = result(true, null, null);
        body.put("shared", shared);
        return body;
    }

    private Object setStatus(User me, Puzzle puzzle, String status) throws HttpError {
        for (Receiver receiver : puzzle.receivers) {
            if (receiver.user != me)
                continue;
            if ("O".equals(status) && receiver.openedAt == null)
                receiver.openedAt = now();
            else if ("S".equals(status))
                receiver.solvedAt = now();
            else if (!"O".equals(status))
                throw new HttpError(422, result(false, "error", "Unknown status " + status));
            // A solved puzzle stays solved when it is opened again.
            if (!"S".equals(receiver.status))
                receiver.status = status;
            return result(true, null, null);
        }
        throw new HttpError(403, result(false, "error", "Not a receiver of this puzzle"));
    }

    /**
     * Answers the users whose SHA-1 hex of e-mail or Facebook id is among the comma-joined hashes.
     */
    private Object checkContacts(User me, Map<String, String> form) throws HttpError {
        List<String> emails = Arrays.asList(String.valueOf(form.get("emails")).split(","));
        List<String> facebookIds = Arrays.asList(String.valueOf(form.get("facebook_ids")).split(","));
        List<Object> matches = new ArrayList<Object>();
        for (User user : users.values()) {
            String[] hashes = {user.email == null ? null : sha1(user.email), user.facebookId == null ? null : sha1(user.facebookId)};
            for (int i = 0; i < 2; i++) {
                if (hashes[i] != null && (i == 0 ? emails : facebookIds).contains(hashes[i])) {
                    Map<String, Object> match = user(user, false);
                    match.put("hash", hashes[i]);
                    matches.add(match);
                }
            }
        }
        Map<String, Object> body = result(true, null, null);
        body.put("matches", matches);
        return body;
    }

    private byte[] image(String path) throws HttpError {
        Matcher m = Pattern.compile("/(media|avatars)/(\\w+)\\.(jpg|png)").matcher(path);
        if (m.matches() && m.group(1).equals("media") && puzzles.containsKey(m.group(2)))
            return puzzles.get(m.group(2)).image;
        if (m.matches() && m.group(1).equals("avatars") && users.containsKey(m.group(2))) {
            // An avatar of one colour a user.
            BufferedImage avatar = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            int rgb = Color.HSBtoRGB((m.group(2).hashCode() & 0xff) / 255f, 0.6f, 0.8f);
            for (int y = 0; y < 64; y++)
                for (int x = 0; x < 64; x++)
                    avatar.setRGB(x, y, rgb);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            try {
                ImageIO.write(avatar, "png", png);
            } catch (IOException e) {
                throw new HttpError(500, result(false, "error", e.toString()));
            }
            return png.toByteArray();
        }
        throw new HttpError(404, result(false, "error", "Not found"));
    }

    private static Map<String, Object> result(boolean success, String key, Object value) {
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        body.put("success", success);
        if (key != null)
            body.put(key, value);
        return body;
    }

    public static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private static String sha1(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return form;
    }

    /**
     * Splits a multipart/form-data body into its parts by name.
     */
    private static Map<String, byte[]> parseMultipart(String contentType, byte[] body) {
        Map<String, byte[]> parts = new HashMap<String, byte[]>();
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType);
        if (!b.find())
            return parts;
        byte[] delimiter = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, headersStart);
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            if (next < 0 || headersEnd < 0 || headersEnd > next)
                break;
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.ISO_8859_1);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (name.find())
                parts.put(name.group(1), Arrays.copyOfRange(body, headersEnd + 4, next - 2));
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++)
                if (data[i + j] != pattern[j])
                    continue outer;
            return i;
        }
        return -1;
    }

    private static String text(byte[] data) {
        return new String(data, StandardCharsets.UTF_8).trim();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1)
            out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
