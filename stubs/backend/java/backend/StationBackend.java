// Stand-in for the station's back end: app status, config plist, now-playing API (HTTPS), live feed and votes, dedications, push registration, images, pages, RSS and streams.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringJoiner;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Plain HTTP on 127.0.0.1:{backend.port} (default 8089), the now-playing API over HTTPS on
 * {backend.httpsPort} (default 8443). Answers come from the files under {backend.data}
 * (default stubs/backend/data); the settings backend.config, backend.status, backend.date,
 * backend.fail, backend.pubOption, backend.lang, backend.trackSeconds and backend.feedTop are read on each request.
 */
public class StationBackend {
    /**
     * The keys of each feed item, in output order. idlivefeeds comes from the item's id and every
     * other key from the "{id}.{field}" entry of livefeed.properties; a field with no entry is
     * left out of the item.
     */
    private static final String[] FIELDS = {"idlivefeeds", "date_publication", "message", "auteur", "urlyoutube",
            "idyoutube", "type", "auteur_nom", "auteur_photo", "photo", "photo_width", "photo_height", "type_perso",
            "question", "sondageactif", "reponse1", "reponse2", "reponse3", "reponse4", "reponse5", "resultat1",
            "resultat2", "resultat3", "resultat4", "resultat5", "titre", "description", "lien"};
    /**
     * Group 1 is the kind of request and group 2 the application id, which must equal
     * idapplications in status.properties.
     */
    private static final Pattern APP = Pattern.compile("/api/application/(status|plist)/([^/]+)");
    /**
     * Group 1 is the optional idstart; without it feed() starts from 0 and so lists every item.
     */
    private static final Pattern LIST = Pattern.compile("/site/api/livefeed/list/apikey/[^/]+(?:/idstart/(\\d+))?");
    /**
     * Group 1 is the item id and group 2 the answer number, which vote() checks.
     */
    private static final Pattern VOTE = Pattern.compile("/site/api/livefeed/vote/idlivefeeds/([^/]+)/reponse/([^/]+)/apikey/[^/]+");
    private static final Pattern DEDICACE = Pattern.compile("/site/api/dedicaces/(add|audio)/apikey/[^/]+");
    /**
     * Any of the three folders matches any of the three extensions, so /rss/x.png is answered as
     * an image read from rss/x.png.
     */
    private static final Pattern FILE = Pattern.compile("/(images|pages|rss)/[\\w-]+\\.(png|html|xml)");
    /**
     * Set once by start(); being synchronized, start() never builds two servers.
     */
    private static StationBackend running;

    private final HttpServer http;
    private final HttpsServer https;
    /**
     * Handlers run on pool threads, so the lists and the map use concurrent types.
     */
    private final List<String> tokens = new CopyOnWriteArrayList<>();
    /** Votes counted since the start, by "{idlivefeeds}.resultat{n}". */
    private final Map<String, Integer> votes = new ConcurrentHashMap<>();
    /** Written dedications (form fields nom, message) and voice dedications (the files) received, oldest first. */
    private final List<Map<String, String>> dedicaces = new CopyOnWriteArrayList<>();
    /**
     * The raw request bodies of the voice dedications.
     */
    private final List<byte[]> shoutouts = new CopyOnWriteArrayList<>();

    /** Starts the back end once per JVM; later calls return the running instance. */
    public static synchronized StationBackend start() throws Exception {
        if (running == null) {
            running = new StationBackend();
        }
        return running;
    }

    private StationBackend() throws Exception {
        // One cached pool of daemon threads named backend serves both servers.
        Executor daemons = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend");
            t.setDaemon(true);
            return t;
        });
        // With backlog 0 the system default is used; with backend.port set to 0 the system chooses
        // the port, which port() then reports.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("backend.port", 8089)), 0);
        http.createContext("/", x -> answer(x, false));
        http.setExecutor(daemons);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("backend.httpsPort", 8443)), 0);
        // Only paths under /rk/ have a handler, so answer() strips those four characters:
        // /rk/getcover becomes the task getcover.
        https.createContext("/rk/", x -> answer(x, true));
        https.setExecutor(daemons);
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(data("backend.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        // Only key managers are given; null trust managers and random source make SSLContext use
        // its defaults.
        tls.init(factory.getKeyManagers(), null, null);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        // The dispatcher threads take the daemon flag of the thread that starts them, so a test
        // run or the start command can end without stopping the servers.
        Thread starter = new Thread(() -> {
            http.start();
            https.start();
        });
        starter.setDaemon(true);
        starter.start();
        // join returns once both start() calls have finished, so the constructor ends with both
        // servers running.
        starter.join();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public int httpsPort() {
        return https.getAddress().getPort();
    }

    /** The plain HTTP base, e.g. http://localhost:8089. */
    public String base() {
        return "http://localhost:" + port();
    }

    /** Push tokens registered since the start, oldest first. */
    public List<String> tokens() {
        return Collections.unmodifiableList(tokens);
    }

    /** Written dedications received since the start, oldest first. */
    public List<Map<String, String>> dedicaces() {
        return Collections.unmodifiableList(dedicaces);
    }

    /** Voice dedications (the recorded files) received since the start, oldest first. */
    public List<byte[]> shoutouts() {
        return Collections.unmodifiableList(shoutouts);
    }

    private void answer(HttpExchange x, boolean secure) {
        try {
            String path = x.getRequestURI().getPath();
            String host = x.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host == null ? "localhost" : host.replaceFirst(":\\d+$", "")) + ":" + port();
            Map<String, String> query = form(x.getRequestURI().getRawQuery());
            // backend.fail names the kind, status or plist, that is to fail with 500; any other
            // value changes nothing.
            String fail = System.getProperty("backend.fail", "");
            Matcher m;
            if (secure) {
                send(x, 200, "application/json", nowPlaying(path.substring(4), query, base));
            } else if ((m = APP.matcher(path)).matches()) {
                Properties status = properties("status.properties", base);
                // An unknown application id gives 404 before backend.fail is looked at.
                if (!m.group(2).equals(status.getProperty("idapplications"))) {
                    send(x, 404, "text/plain", "unknown application " + m.group(2));
                } else if (fail.equals(m.group(1))) {
                    send(x, 500, "text/plain", "backend.fail=" + fail);
                } else if (m.group(1).equals("status")) {
                    send(x, 200, "application/json", "{\"status\":" + q(System.getProperty("backend.status", status.getProperty("status")))
                            + ",\"dateDerniereMaj\":" + q(System.getProperty("backend.date", status.getProperty("dateDerniereMaj"))) + "}");
                } else {
                    // The replacements only match the exact text <key>pubOption</key><string>NO
                    // and <key>lang</key><string>fr; with backend.lang=en the latter becomes
                    // <string>en and the closing tag stays.
                    send(x, 200, "text/xml; charset=utf-8", text(System.getProperty("backend.config", "theme1") + ".plist", base)
                            .replace("<key>pubOption</key><string>NO", "<key>pubOption</key><string>" + System.getProperty("backend.pubOption", "NO"))
                            .replace("<key>lang</key><string>fr", "<key>lang</key><string>" + System.getProperty("backend.lang", "fr")));
                }
            } else if ((m = LIST.matcher(path)).matches()) {
                // An idstart of 0 lets every item with a positive id through.
                send(x, 200, "application/json", feed(m.group(1) == null ? 0 : Long.parseLong(m.group(1)), base));
            } else if ((m = VOTE.matcher(path)).matches()) {
                send(x, 200, "application/json", vote(m.group(1), m.group(2), base));
            } else if (path.equals("/api/push/register") && x.getRequestMethod().equals("POST")) {
                // The token comes from the form-encoded body; a missing or empty one is not stored
                // and is answered with an error.
                String token = form(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).get("token");
                if (token != null && !token.isEmpty()) {
                    tokens.add(token);
                }
                send(x, 200, "application/json", token == null || token.isEmpty()
                        ? "{\"code\":\"error\",\"message\":\"Err: no token\"}" : "{\"code\":\"success\"}");
            } else if ((m = DEDICACE.matcher(path)).matches() && x.getRequestMethod().equals("POST")) {
                send(x, 200, "application/json", dedicace(m.group(1), x.getRequestBody().readAllBytes()));
            } else if ((m = FILE.matcher(path)).matches()) {
                // Without the leading slash the path is relative to the data folder, e.g.
                // images/cover.png.
                String name = path.substring(1);
                if (m.group(2).equals("png")) {
                    send(x, 200, "image/png", Files.readAllBytes(data(name)));
                } else {
                    send(x, 200, (m.group(2).equals("html") ? "text/html" : "text/xml") + "; charset=utf-8", text(name, base));
                }
            } else if (path.matches("/streams/[\\w.-]+")) {
                // Every stream name gets the same 16384 zero bytes, whatever file it names.
                send(x, 200, "audio/mpeg", new byte[16384]);
            } else if (path.equals("/store/app")) {
                send(x, 200, "text/html; charset=utf-8", text("pages/store.html", base));
            } else if (path.equals("/buy")) {
                // & is escaped first so the & of a later &lt; is not escaped again.
                String track = query.getOrDefault("track", "").replace("&", "&amp;").replace("<", "&lt;");
                send(x, 200, "text/html; charset=utf-8", text("pages/buy.html", base).replace("${track}", track));
            } else {
                send(x, 404, "text/plain", "not found: " + path);
            }
        } catch (NoSuchFileException e) {
            send(x, 404, "text/plain", "not found: " + e.getMessage());
        } catch (Exception e) {
            send(x, 500, "text/plain", String.valueOf(e));
        } finally {
            // Closing in finally ends the exchange on every path, including after a failed send.
            x.close();
        }
    }

    /** The now-playing API: getcurrenttitle, getcover and getbuylinkitunes. */
    private String nowPlaying(String task, Map<String, String> query, String base) throws Exception {
        // Each value is title|artist|image|buy|given; the image is a name under images, and buy
        // and given are Y or something else.
        Properties playlists = properties("playlists.properties", base);
        List<String[]> tracks = new ArrayList<>();
        for (String key : playlists.stringPropertyNames()) {
            // The limit -1 keeps empty trailing fields, so A|B||N|Y still gives five fields with
            // an empty image.
            String[] track = playlists.getProperty(key).split("\\|", -1);
            // getcurrenttitle keeps every key starting "{flux_id}."; the other tasks keep the
            // tracks whose title and artist both equal the query.
            if (task.equals("getcurrenttitle") ? key.startsWith(query.get("flux_id") + ".")
                    : track[0].equals(query.get("title")) && track[1].equals(query.get("artist"))) {
                tracks.add(track);
            }
        }
        if (task.equals("getcurrenttitle") && !tracks.isEmpty()) {
            // Keys are "{flux_id}.{n}" with n counting from 0: the slot of the clock picks the track.
            long slot = System.currentTimeMillis() / 1000 / Integer.getInteger("backend.trackSeconds", 180);
            String flux = query.get("flux_id");
            String[] t = playlists.getProperty(flux + "." + slot % tracks.size()).split("\\|", -1);
            // Without Y in the fifth field the answer carries neither an image nor a buy link.
            boolean given = t[4].equals("Y");
            return "{\"code\":\"success\",\"results\":{\"title\":" + q(t[0]) + ",\"artist\":" + q(t[1])
                    + ",\"image\":" + q(given && !t[2].isEmpty() ? base + "/images/" + t[2] + ".png" : null)
                    + ",\"url\":" + q(given && t[3].equals("Y") ? buyLink(base, t[0]) : null) + "}}";
        }
        String[] t = tracks.isEmpty() ? null : tracks.get(0);
        if (task.equals("getcover") && t != null && !t[2].isEmpty()) {
            return "{\"code\":\"success\",\"results\":" + q(base + "/images/" + t[2] + ".png") + "}";
        }
        if (task.equals("getbuylinkitunes") && t != null && t[3].equals("Y")) {
            return "{\"code\":\"success\",\"results\":" + q(buyLink(base, t[0])) + "}";
        }
        // Every case not answered above ends here, e.g. getcurrenttitle for a flux_id that has no
        // keys.
        return "{\"code\":\"error\",\"message\":" + q(switch (task) {
            case "getcurrenttitle" -> "unknown flux_id";
            case "getcover" -> "no cover";
            case "getbuylinkitunes" -> "no buy link";
            default -> "unknown task " + task;
        }) + "}";
    }

    private static String buyLink(String base, String title) {
        // URLEncoder turns spaces into +, so Premier Matin becomes track=Premier+Matin; the
        // country is always fr.
        return base + "/buy?track=" + URLEncoder.encode(title, StandardCharsets.UTF_8) + "&country=fr";
    }

    /** The feed items newer than idstart (and not above backend.feedTop), newest first. */
    private String feed(long idstart, String base) throws Exception {
        Properties items = properties("livefeed.properties", base);
        // Reverse order puts the highest id first, and the set keeps one id for the many keys of
        // an item.
        TreeSet<Long> ids = new TreeSet<>(Collections.reverseOrder());
        long top = Long.getLong("backend.feedTop", Long.MAX_VALUE);
        for (String key : items.stringPropertyNames()) {
            // Every key must be {id}.{field} with a numeric id; a key without a dot makes
            // substring fail and the request gets 500.
            long id = Long.parseLong(key.substring(0, key.indexOf('.')));
            // For example, idstart 3 with backend.feedTop 5 lists items 5 and then 4.
            if (id > idstart && id <= top) {
                ids.add(id);
            }
        }
        StringJoiner results = new StringJoiner(",", "{\"code\":\"success\",\"results\":[", "]}");
        for (long id : ids) {
            StringJoiner item = new StringJoiner(",", "{", "}");
            for (String field : FIELDS) {
                String value = field.equals("idlivefeeds") ? String.valueOf(id) : items.getProperty(id + "." + field);
                Integer counted = votes.get(id + "." + field);
                if (counted != null) {
                    // Votes counted since the start are added to the file's result, which must
                    // then be an integer.
                    value = String.valueOf(Integer.parseInt(value) + counted);
                }
                if (value != null) {
                    // The text null in the file becomes JSON null.
                    item.add(q(field) + ":" + q(value.equals("null") ? null : value));
                }
            }
            results.add(item.toString());
        }
        return results.toString();
    }

    /** Counts a vote for answer n (from 1) of an active poll. */
    private String vote(String id, String n, String base) throws Exception {
        Properties items = properties("livefeed.properties", base);
        // The item must have a question, the answer must be 1 to 5 and that answer must exist.
        if (items.getProperty(id + ".question") == null || !n.matches("[1-5]") || items.getProperty(id + ".reponse" + n) == null) {
            return "{\"code\":\"error\",\"message\":\"Err: unknown poll or answer\"}";
        }
        // Only an sondageactif of exactly 1 takes votes.
        if (!"1".equals(items.getProperty(id + ".sondageactif"))) {
            return "{\"code\":\"error\",\"message\":\"poll finished\"}";
        }
        // The count lives only in memory, starting at 1, and is added to resultat{n} by feed().
        votes.merge(id + ".resultat" + n, 1, Integer::sum);
        return "{\"code\":\"success\"}";
    }

    /** Keeps a written dedication (add: form nom, message) or a voice one (audio: the file); an empty one is refused. */
    private String dedicace(String action, byte[] body) {
        Map<String, String> fields = action.equals("add") ? form(new String(body, StandardCharsets.UTF_8)) : null;
        // A written dedication needs a non-blank message after decoding (message=%20 is refused);
        // a voice one needs a non-empty body.
        if (fields == null ? body.length == 0 : fields.getOrDefault("message", "").isBlank()) {
            return "{\"code\":\"error\",\"message\":\"Err: empty dedication\"}";
        }
        if (fields == null) {
            shoutouts.add(body);
        } else {
            dedicaces.add(fields);
        }
        return "{\"code\":\"success\"}";
    }

    private static Path data(String name) {
        // The default folder is relative to the working directory.
        return Path.of(System.getProperty("backend.data", "stubs/backend/data"), name);
    }

    /** A data file as text, with ${base} replaced by the plain HTTP base of the request. */
    private static String text(String name, String base) throws Exception {
        return Files.readString(data(name)).replace("${base}", base);
    }

    private static Properties properties(String name, String base) throws Exception {
        Properties properties = new Properties();
        // Loading after the ${base} replacement gives values that already carry the request's
        // base.
        properties.load(new StringReader(text(name, base)));
        return properties;
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> values = new HashMap<>();
        // Pairs split on &; a pair without = gets the value "", a repeated key keeps its last
        // value and + decodes to a space: a=1&b&a=2 gives a=2 and b="".
        for (String pair : raw == null || raw.isEmpty() ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            values.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    /** A JSON string literal, or null. */
    private static String q(String s) {
        if (s == null) {
            return "null";
        }
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            b.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return b.append('"').toString();
    }

    private static void send(HttpExchange x, int code, String type, String body) {
        // Encoding first makes the length sent count bytes, not characters.
        send(x, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange x, int code, String type, byte[] body) {
        try {
            x.getResponseHeaders().set("Content-Type", type);
            // A length of 0 makes HttpExchange send the answer chunked; an empty body still ends
            // when answer() closes the exchange.
            x.sendResponseHeaders(code, body.length);
            x.getResponseBody().write(body);
        } catch (Exception ignored) {
            // the client has gone, or the answer has already begun
        }
    }
}
