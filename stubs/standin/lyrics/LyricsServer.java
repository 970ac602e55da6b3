package standin.lyrics;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stands in for the lyrics service that the lyrics library (jp.co.zennedor.lyrimokit) calls: its
 * API_SERVER_* strings point at http://localhost:18081. Answers in the XML the library's parsers
 * read (head with status-code, body with the lyrics type, the JSON lines and the song).
 * <ul>
 * <li>POST /auth (service-key in the body): a new access token if the key is the app's;</li>
 * <li>GET /lyrics/ID/ID_TYPE: the lyrics of a song by lyrics id (0) or music id (1);</li>
 * <li>GET /search?title=&amp;artist=&amp;album=: the lyrics of the first song that matches;</li>
 * <li>GET /request/search?title=... and /request/direct/ID/ID_TYPE: a request for missing lyrics.</li>
 * </ul>
 * Every request but /auth needs a token it handed out (else 401, status 3). A song that isn't
 * there is answered 204. The songs come from songs.txt beside this file.
 */
public final class LyricsServer {

    public static final int PORT = 18081;
    /** The key of the app's manifest meta-data jp.co.zennedor.lyrimokit.ServiceKey. */
    static final String SERVICE_KEY = "standin-lyrics-service-key";
    private static final String DATA_FILE = "stubs/standin/lyrics/songs.txt";

    private static final int SUCCESS = 0;
    private static final int SERVICE_KEY_ERROR = 1;
    private static final int ACCESS_TOKEN_ERROR = 3;
    private static final int PARAMETER_ERROR = 4;

    private static HttpServer server;
    private static final List<Song> songs = new ArrayList<Song>();
    private static final Set<String> tokens = Collections.synchronizedSet(new HashSet<String>());

    private LyricsServer() {
    }

    /**
     * Starts the server once per process; later calls do nothing. If another stand-in already
     * listens on the port, that one answers.
     */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        loadSongs(new File(System.getProperty("user.dir"), DATA_FILE));
        try {
            server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        } catch (BindException e) {
            System.out.println("LyricsServer: port " + PORT + " already served");
            return;
        }
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    answer(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
        System.out.println("LyricsServer: listening on localhost:" + PORT);
    }

    private static final class Song {
        String lyricsId;
        String mscId;
        String title;
        String artist;
        String album;
        String lyricist;
        String composer;
        final List<Long> times = new ArrayList<Long>();
        final List<String> words = new ArrayList<String>();
    }

    private static void loadSongs(File file) throws IOException {
        Song song = null;
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|", -1);
            if (f[0].equals("song")) {
                song = new Song();
                song.lyricsId = f[1];
                song.mscId = f[2];
                song.title = f[3];
                song.artist = f[4];
                song.album = f[5];
                song.lyricist = f[6];
                song.composer = f[7];
                songs.add(song);
            } else {
                song.times.add(Long.parseLong(f[0]));
                song.words.add(f[1]);
            }
        }
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
        if ("POST".equals(exchange.getRequestMethod())) {
            params.putAll(parseForm(readBody(exchange.getRequestBody())));
        }
        String[] parts = path.substring(1).split("/");
        if (parts[0].equals("auth")) {
            if (!SERVICE_KEY.equals(params.get("service-key"))) {
                send(exchange, 403, SERVICE_KEY_ERROR, "");
                return;
            }
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            send(exchange, 200, SUCCESS, "<access-token>" + token + "</access-token>");
            return;
        }
        if (!tokens.contains(params.get("access-token"))) {
            send(exchange, 401, ACCESS_TOKEN_ERROR, "");
            return;
        }
        boolean text = "2".equals(params.get("type"));
        if (parts[0].equals("lyrics") && parts.length == 3) {
            sendLyrics(exchange, findById(parts[1], parts[2]), text);
        } else if (parts[0].equals("search") && !isEmpty(params.get("title"))) {
            sendLyrics(exchange, search(params), text);
        } else if (parts[0].equals("request") && parts.length == 2 && parts[1].equals("search")
                && !isEmpty(params.get("title"))) {
            System.out.println("LyricsServer: lyrics requested for title=" + params.get("title")
                    + " artist=" + params.get("artist") + " album=" + params.get("album"));
            send(exchange, 200, SUCCESS, "");
        } else if (parts[0].equals("request") && parts.length == 4 && parts[1].equals("direct")) {
            System.out.println("LyricsServer: lyrics requested for id=" + parts[2]);
            send(exchange, 200, SUCCESS, "");
        } else {
            send(exchange, 400, PARAMETER_ERROR, "");
        }
    }

    private static Song findById(String id, String idType) {
        for (Song song : songs) {
            if (id.equals("1".equals(idType) ? song.mscId : song.lyricsId)) {
                return song;
            }
        }
        return null;
    }

    /**
     * Title and album match whole (ignoring case) when their -match flag is 1, else in part; the
     * artist, when given, matches in part.
     */
    private static Song search(Map<String, String> params) {
        for (Song song : songs) {
            if (matches(song.title, params.get("title"), "1".equals(params.get("title-match")))
                    && matches(song.artist, params.get("artist"), false)
                    && matches(song.album, params.get("album"), "1".equals(params.get("album-match")))) {
                return song;
            }
        }
        return null;
    }

    private static boolean matches(String value, String wanted, boolean whole) {
        if (isEmpty(wanted)) {
            return true;
        }
        return whole ? value.equalsIgnoreCase(wanted)
                : value.toLowerCase().contains(wanted.toLowerCase());
    }

    /**
     * Lines as the JSON list the library reads; plain text lyrics carry no times.
     */
    private static void sendLyrics(HttpExchange exchange, Song song, boolean text) throws IOException {
        if (song == null) {
            exchange.sendResponseHeaders(204, -1);
            return;
        }
        StringBuilder json = new StringBuilder("[");
        for (int i = 0; i < song.words.size(); i++) {
            if (i > 0) {
                json.append(',');
            }
            json.append("{\"time\":").append(text ? 0 : song.times.get(i))
                    .append(",\"words\":\"")
                    .append(song.words.get(i).replace("\\", "\\\\").replace("\"", "\\\""))
                    .append("\"}");
        }
        json.append(']');
        send(exchange, 200, SUCCESS, "<type>" + (text ? "text" : "line") + "</type>"
                + "<data>" + xml(json.toString()) + "</data>"
                + "<song><msc-id>" + xml(song.mscId) + "</msc-id><title>" + xml(song.title)
                + "</title><artist>" + xml(song.artist) + "</artist><lyricist>" + xml(song.lyricist)
                + "</lyricist><composer>" + xml(song.composer) + "</composer></song>");
    }

    private static void send(HttpExchange exchange, int httpStatus, int status, String body)
            throws IOException {
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><head><status-code>" + status
                + "</status-code><request-uri>" + xml(exchange.getRequestURI().getPath())
                + "</request-uri><request-method>" + exchange.getRequestMethod()
                + "</request-method><request-datetime>" + date + "</request-datetime></head><body>"
                + body + "</body></response>";
        byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=UTF-8");
        exchange.sendResponseHeaders(httpStatus, bytes.length);
        OutputStream os = exchange.getResponseBody();
        os.write(bytes);
        os.close();
    }

    private static String xml(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseForm(String form) throws UnsupportedEncodingException {
        Map<String, String> map = new HashMap<String, String>();
        if (form == null || form.isEmpty()) {
            return map;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return map;
    }
}
