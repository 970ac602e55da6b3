/*
 * start() loads catalogue.txt into static maps and binds a plain and a TLS listener on localhost
 * to one handler, which passes each exchange to answer() and turns a RuntimeException into an
 * empty 500. answer() drops a /dev or /stg prefix, merges query and form parameters into one map
 * and routes by path: WAV and PNG files, /api calls, payment and carrier pages, the token call,
 * then v2(), which dispatches on the second segment. Handlers build XML in a StringBuilder through
 * shared writers and read or change the static maps, so sessions, wishes and purchases persist
 * while the class stays loaded.
 */
package standin.store;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stands in for the store's servers that the app calls (conn/): the v2 API (server_appfront2*
 * strings, http://localhost:18080), the older /api endpoints that the app builds as "https://" +
 * server_domain_appfront* (https://localhost:18443, key in localhost.p12 beside this file, trusted
 * through truststore.p12), the member and secure web pages, images and audio files. It answers in
 * the XML that the app's response classes read, computed from catalogue.txt beside this file
 * (whose top names the test member, ids and keywords).
 * <ul>
 * <li>POST /v2/token hands out access tokens; any other call that carries an X-Reco-Access-Token
 * this server did not hand out is answered with the error AFMCCOM10503 (expired token);</li>
 * <li>POST /v2/member/login answers for the catalogue's member only; the session key it hands out
 * is checked by the member calls (MEMSCMN19102 when unknown; a wrong password is MEMSCMN19002);</li>
 * <li>search filters the catalogue, rankings order it by sales, details look it up (AFMCCOM10404
 * when unknown), the wish list and my-artist list keep what is posted;</li>
 * <li>payment is declined unless a test calls {@link #setPaymentApproved(boolean)}; what is then
 * bought is listed by /v2/payment/purchases and /v2/cloud/rights, with its download link and the
 * method sent. Methods but the prepaid balance (WALLET, which it lowers) and a purchase code
 * (UTACODE) are answered with a payment page of this server: the purchase is bought only once the
 * page's form is sent, which then returns to the app's return address with the order number;</li>
 * <li>/v2/recommendations/album/discount offers the member's partly bought albums at the price of
 * the songs not yet bought, and /v2/payment/discount/purchases/{number} the songs such a purchase
 * brought; /v2/payment/setting answers the session's member's prepaid (WALLET) balance or card;</li>
 * <li>/v2/payment/authorize opens the login page of the catalogue's line of that carrier, which
 * returns to the app with a key; /v2/member/extendId links that line to the member, whose
 * purchases then hold the line's.</li>
 * </ul>
 * Develop and stage builds reach the same answers under /dev and /stg. Errors are sent with status
 * 200, as the app reads an error body only then.
 */
public final class StoreServer {

    public static final int PORT = 18080;
    public static final int TLS_PORT = 18443;
    static final String BASE = "http://localhost:" + PORT;
    private static final String DIR = "stubs/standin/store/";
    private static final String STORE_PASSWORD = "standin";
    /** Shared by every class loader that loads this class (Robolectric may load it twice). */
    private static final String PAYMENT_PROPERTY = "standin.store.payment";
    private static final String PUSH_PROPERTY = "standin.store.push.regid";
    private static final String PUSH_OPEN_PROPERTY = "standin.store.push.msgid";
    private static final String REPORT_PROPERTY = "standin.store.userreport";
    private static final String UPDATE_PROPERTY = "standin.store.update";

    private static HttpServer server;
    private static HttpsServer tlsServer;

    /** member id -> mail, password, nickname */
    private static final Map<String, String[]> members = new LinkedHashMap<String, String[]>();
    private static final Map<String, String> genres = new LinkedHashMap<String, String>();
    private static final Map<String, Artist> artists = new LinkedHashMap<String, Artist>();
    private static final Map<String, Album> albums = new LinkedHashMap<String, Album>();
    private static final Map<String, Track> tracks = new LinkedHashMap<String, Track>();
    private static final List<String[]> news = new ArrayList<String[]>();
    private static final List<String[]> notices = new ArrayList<String[]>();
    private static final List<String[]> deviceGroups = new ArrayList<String[]>();
    private static final List<String[]> ignored = new ArrayList<String[]>();
    private static final List<String> trends = new ArrayList<String>();
    /** term + "|" + track or album id -> its sales in that term, where the catalogue gives them */
    private static final Map<String, Integer> termSales = new HashMap<String, Integer>();
    /** music or album id -> its votes for 5, 4, 3, 2 and 1 stars */
    private static final Map<String, String[]> ratings = new HashMap<String, String[]>();
    /** member id -> prepaid (WALLET) balance */
    private static final Map<String, String> wallets = new HashMap<String, String>();
    /** member id -> registered card: number, expiry (MMYY) */
    private static final Map<String, String[]> cards = new HashMap<String, String[]>();

    private static final Set<String> tokens = Collections.synchronizedSet(new HashSet<String>());
    /** session key or authorized token -> member id */
    private static final Map<String, String> sessions = Collections.synchronizedMap(new HashMap<String, String>());
    /** member id or device id -> wishes (type, id, register date) */
    private static final Map<String, List<String[]>> wishes = Collections.synchronizedMap(new HashMap<String, List<String[]>>());
    /** rights bought so far: rights number, TRACK or ALBUM, product id, owner, price paid, method, when (ms) */
    private static final List<String[]> purchases = Collections.synchronizedList(new ArrayList<String[]>());
    /** tmpinfo key -> data */
    private static final Map<String, String> tmpData = Collections.synchronizedMap(new HashMap<String, String>());
    /** member id -> my artists */
    private static final Map<String, List<String>> myArtists = Collections.synchronizedMap(new HashMap<String, List<String>>());
    /** path of a payment or carrier login page -> the app's return address it links back to */
    private static final Map<String, String> pages = Collections.synchronizedMap(new HashMap<String, String>());
    /** path of a payment page not paid yet -> the purchase it holds */
    private static final Map<String, String[]> unpaid = Collections.synchronizedMap(new HashMap<String, String[]>());
    /** carrier id type (DC_SUID, AU_EZ_NUM, SB_UID) -> the catalogue's line of that carrier */
    private static final Map<String, String> lines = new HashMap<String, String>();
    /** carrier login key -> the line that logged in */
    private static final Map<String, String> carrierKeys = Collections.synchronizedMap(new HashMap<String, String>());
    /** linked carrier lines, as "member id|line:id" */
    private static final Set<String> carrierLinks = Collections.synchronizedSet(new HashSet<String>());

    private StoreServer() {
    }

    private static final class Artist {
        String id;
        String name;
        String kana;
        String profile;
    }

    private static final class Album {
        String id;
        String title;
        Artist artist;
        String genre;
        String openDate;
        int price;
        int sales;
        final List<Track> tracks = new ArrayList<Track>();
    }

    private static final class Track {
        String id;
        String musicId;
        Album album;
        String trackNo;
        String title;
        int price;
        int seconds;
        int sales;
    }

    /**
     * Starts both listeners once per process; later calls do nothing. If another stand-in already
     * listens on the port, that one answers. Points the JVM's trust store at truststore.p12 unless
     * one is set, so that the app's HTTPS calls trust the stand-in.
     */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        File dir = new File(System.getProperty("user.dir"), DIR);
        if (System.getProperty("javax.net.ssl.trustStore") == null) {
            System.setProperty("javax.net.ssl.trustStore", new File(dir, "truststore.p12").getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD);
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        }
        load(new File(dir, "catalogue.txt"));
        HttpHandler handler = new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    answer(exchange);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    send(exchange, 500, "text/plain", new byte[0]);
                } finally {
                    exchange.close();
                }
            }
        };
        try {
            server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
            tlsServer = HttpsServer.create(new InetSocketAddress("localhost", TLS_PORT), 0);
        } catch (BindException e) {
            System.out.println("StoreServer: port " + PORT + " already served");
            if (server != null) {
                server.stop(0);
                server = null;
            }
            return;
        }
        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            InputStream in = new FileInputStream(new File(dir, "localhost.p12"));
            try {
                keyStore.load(in, STORE_PASSWORD.toCharArray());
            } finally {
                in.close();
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, STORE_PASSWORD.toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            tlsServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
        } catch (Exception e) {
            throw new IOException(e);
        }
        server.createContext("/", handler);
        tlsServer.createContext("/", handler);
        server.start();
        tlsServer.start();
        System.out.println("StoreServer: listening on localhost:" + PORT + " and https://localhost:" + TLS_PORT);
    }

    /** The push registration id last sent to /v2/ext/pushinfo, or null. */
    public static String lastPushRegistration() {
        return System.getProperty(PUSH_PROPERTY);
    }

    /** The message id last sent to /v2/ext/pushinfo/msgopen (a push message's open log), or null. */
    public static String lastPushOpen() {
        return System.getProperty(PUSH_OPEN_PROPERTY);
    }

    /** The body (multipart: token, tag, report file) last sent to /api/system/userReport, or null. */
    public static String lastUserReport() {
        return System.getProperty(REPORT_PROPERTY);
    }

    /**
     * Makes the token answer announce a newer app: "force" (the app must update), "optional", or
     * null for none (the default).
     */
    public static void setUpdate(String kind) {
        if (kind == null) {
            System.clearProperty(UPDATE_PROPERTY);
        } else {
            System.setProperty(UPDATE_PROPERTY, kind);
        }
    }

    /** Lets a test's purchase go through (true) or be declined again (false, the default). */
    public static void setPaymentApproved(boolean approved) {
        System.setProperty(PAYMENT_PROPERTY, approved ? "approved" : "declined");
    }

    private static void load(File file) throws IOException {
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|", -1);
            String[] rest = new String[f.length - 1];
            System.arraycopy(f, 1, rest, 0, rest.length);
            if (f[0].equals("member")) {
                members.put(f[1], new String[] {f[2], f[3], f[4]});
            } else if (f[0].equals("genre")) {
                genres.put(f[1], f[2]);
            } else if (f[0].equals("artist")) {
                Artist a = new Artist();
                a.id = f[1];
                a.name = f[2];
                a.kana = f[3];
                a.profile = f[5];
                artists.put(a.id, a);
            } else if (f[0].equals("album")) {
                Album al = new Album();
                al.id = f[1];
                al.title = f[2];
                al.artist = artists.get(f[3]);
                al.genre = f[4];
                al.openDate = f[5];
                al.price = Integer.parseInt(f[6]);
                al.sales = Integer.parseInt(f[7]);
                albums.put(al.id, al);
            } else if (f[0].equals("track")) {
                Track t = new Track();
                t.id = f[1];
                t.musicId = f[2];
                t.album = albums.get(f[3]);
                t.trackNo = f[4];
                t.title = f[5];
                t.price = Integer.parseInt(f[6]);
                t.seconds = Integer.parseInt(f[7]);
                t.sales = Integer.parseInt(f[8]);
                t.album.tracks.add(t);
                tracks.put(t.id, t);
            } else if (f[0].equals("news")) {
                news.add(rest);
            } else if (f[0].equals("notice")) {
                notices.add(rest);
            } else if (f[0].equals("devicegroup")) {
                deviceGroups.add(rest);
            } else if (f[0].equals("ignore")) {
                ignored.add(rest);
            } else if (f[0].equals("sales")) {
                termSales.put(f[1] + "|" + f[2], Integer.parseInt(f[3]));
            } else if (f[0].equals("rating")) {
                ratings.put(f[1], new String[] {f[2], f[3], f[4], f[5], f[6]});
            } else if (f[0].equals("trend")) {
                trends.add(f[1]);
            } else if (f[0].equals("wallet")) {
                wallets.put(f[1], f[2]);
            } else if (f[0].equals("card")) {
                cards.put(f[1], new String[] {f[2], f[3]});
            } else if (f[0].equals("line")) {
                lines.put(f[2], f[1]);
                purchases.add(new String[] {"R" + (purchases.size() + 1), "TRACK", f[4], "line:" + f[1],
                        String.valueOf(tracks.get(f[4]).price), f[3],
                        String.valueOf(System.currentTimeMillis() - Long.parseLong(f[5]) * 3600000L)});
            }
        }
    }

    // ---- request handling ----

    private static void answer(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        if (path.startsWith("/dev/") || path.startsWith("/stg/")) {
            path = path.substring(4);
        }
        Map<String, String> p = params(ex);
        if (path.startsWith("/files/")) {
            send(ex, 200, "audio/wav", wav(path));
        } else if (path.startsWith("/images/") || path.endsWith("/photo")) {
            send(ex, 200, "image/png", png(path));
        } else if (path.startsWith("/api/")) {
            if (path.endsWith("/api/system/userReport")) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for (int n; (n = ex.getRequestBody().read(buf)) > 0; ) {
                    body.write(buf, 0, n);
                }
                System.setProperty(REPORT_PROPERTY, new String(body.toByteArray(), StandardCharsets.UTF_8));
            }
            xml(ex, legacy(path, p));
        } else if (path.endsWith("/pay") && pages.containsKey(path.substring(0, path.length() - 4))) {
            // a payment page's form: its purchase is bought now (once), and the page returns to the app
            String page = path.substring(0, path.length() - 4);
            String[] bought = unpaid.remove(page);
            if (bought != null) {
                purchases.add(bought);
            }
            ex.getResponseHeaders().set("Location", pages.get(page));
            send(ex, 302, "text/html; charset=utf-8", new byte[0]);
        } else if (!path.startsWith("/v2/")) {
            String back = pages.get(path);
            String html = "<html><body><h1>Stand-in store</h1><p>" + esc(path) + "</p>"
                    + (back == null ? "" : unpaid.containsKey(path) ? "<form method=\"post\" action=\"" + esc(path)
                    + "/pay\"><input type=\"submit\" value=\"Pay\"></form>" : "<a href=\"" + esc(back) + "\">OK</a>") + "</body></html>";
            send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/v2/token")) {
            String token = ("true".equals(p.get("guest")) ? "guest-" : "token-") + UUID.randomUUID();
            tokens.add(token);
            String update = System.getProperty(UPDATE_PROPERTY);
            xml(ex, "<token><accessToken>" + token + "</accessToken>" + (update == null ? "" : "<update><force>"
                    + "force".equals(update) + "</force><url>http://localhost:" + PORT + "/app/latest</url></update>") + "</token>");
        } else {
            String presented = ex.getRequestHeaders().getFirst("X-Reco-Access-Token");
            if (presented != null && !tokens.contains(presented)) {
                xml(ex, error("AFMCCOM10503", "The access token has expired."));
            } else {
                xml(ex, v2(ex.getRequestMethod(), path.substring(1).split("/"), p));
            }
        }
    }

    private static String v2(String method, String[] seg, Map<String, String> p) {
        String kind = seg[1];
        String id = seg.length > 2 ? seg[2] : null;
        String sub = seg.length > 3 ? seg[3] : null;
        StringBuilder sb = new StringBuilder();
        if (kind.equals("musics")) {
            if (id == null) {
                List<Track> found = search(p.get("q"));
                return musics(sb, page(found, p), found.size());
            }
            Track t = trackOfMusic(id);
            if (t == null) {
                return notFound();
            }
            if (sub == null) {
                music(sb, t);
            } else if (sub.equals("albums")) {
                sb.append("<albums count=\"1\">");
                album(sb, t.album);
                sb.append("</albums>");
            } else if (sub.equals("parentalbums")) {
                sb.append("<parentalbums count=\"1\">");
                parentAlbum(sb, t.album);
                sb.append("</parentalbums>");
            } else {
                tracks(sb, Collections.singletonList(t));
            }
            return sb.toString();
        }
        if (kind.equals("tracks")) {
            Track t = tracks.get(id);
            if (t == null) {
                return notFound();
            }
            if ("download".equals(sub)) {
                sb.append("<tracks>");
                track(sb, t);
                sb.append("<link rel=\"musicFile\" href=\"").append(BASE).append("/files/download/").append(id)
                        .append(".wav\"/></tracks>");
            } else {
                track(sb, t);
            }
            return sb.toString();
        }
        if (kind.equals("albums")) {
            Album al = albums.get(id);
            if (al == null) {
                return notFound();
            }
            if (sub == null) {
                album(sb, al);
            } else {
                tracks(sb, al.tracks);
            }
            return sb.toString();
        }
        if (kind.equals("parentalbums")) {
            if (id == null) {
                List<Album> found = new ArrayList<Album>();
                for (Album al : albums.values()) {
                    if (matches(p.get("q"), al.title, al.artist.name)) {
                        found.add(al);
                    }
                }
                sb.append("<parentalbums count=\"").append(found.size()).append("\">");
                for (Album al : page(found, p)) {
                    parentAlbum(sb, al);
                }
                return sb.append("</parentalbums>").toString();
            }
            Album al = id.startsWith("P") ? albums.get(id.substring(1)) : null;
            if (al == null) {
                return notFound();
            }
            parentAlbum(sb, al);
            return sb.toString();
        }
        if (kind.equals("artists")) {
            return artistCall(sb, id, sub, p);
        }
        if (kind.equals("rankings")) {
            return ranking(sb, p);
        }
        if (kind.equals("search")) {
            return "trends".equals(id) ? trends(sb) : suggests(sb, lower(p.get("q")));
        }
        if (kind.equals("recommendations")) {
            return recommendation(sb, seg, p);
        }
        if (kind.equals("member")) {
            return member(sb, method, id, sub, p);
        }
        if (kind.equals("payment")) {
            return payment(sb, method, id, seg, p);
        }
        if (kind.equals("cloud")) {
            if ("devices".equals(id)) {
                if (method.equals("POST")) {
                    return "<status>REGISTERED</status>";
                }
                return "<device><id>" + esc(p.get("deviceName")) + "</id><name>" + esc(p.get("deviceName"))
                        + "</name><rightsStatus>true</rightsStatus></device>";
            }
            return rights(sb, owner(p, p.get("deviceName")), sub);
        }
        if (kind.equals("rating")) {
            return rating(p.get("id"));
        }
        if (kind.equals("ext")) {
            return ext(sb, seg, p);
        }
        return notFound();
    }

    private static String artistCall(StringBuilder sb, String id, String sub, Map<String, String> p) {
        if ("multi".equals(id)) {
            // /v2/artists/multi/album or /music: each asked-for artist with its albums or songs
            sb.append("<artists>");
            for (String a : split(p.get("id"))) {
                if (artists.containsKey(a)) {
                    sb.append("<artist id=\"").append(a).append("\">");
                    for (Track t : tracksOf(a)) {
                        if ("music".equals(sub)) {
                            music(sb, t);
                        } else if (t.album.tracks.get(0) == t) {
                            album(sb, t.album);
                        }
                    }
                    sb.append("</artist>");
                }
            }
            return sb.append("</artists>").toString();
        }
        if (id == null) {
            List<Artist> found = new ArrayList<Artist>();
            for (Artist a : artists.values()) {
                if (matches(p.get("q"), a.name, a.kana)) {
                    found.add(a);
                }
            }
            sb.append("<artists count=\"").append(found.size()).append("\">");
            for (Artist a : page(found, p)) {
                artist(sb, a);
            }
            return sb.append("</artists>").toString();
        }
        Artist artist = artists.get(id);
        if (artist == null) {
            return notFound();
        }
        List<Track> own = tracksOf(id);
        if (sub == null) {
            sb.append("<artists count=\"1\">");
            artist(sb, artist);
            return sb.append("</artists>").toString();
        }
        if (sub.equals("musics") || sub.equals("newmusics")) {
            return musics(sb, page(own, p), own.size());
        }
        if (sub.equals("tracks")) {
            tracks(sb, page(own, p));
            return sb.toString();
        }
        boolean parent = sub.equals("parentalbums");
        List<Album> list = new ArrayList<Album>();
        for (Album al : albums.values()) {
            if (al.artist == artist) {
                list.add(al);
            }
        }
        sb.append(parent ? "<parentalbums count=\"" : "<albums count=\"").append(list.size()).append("\">");
        for (Album al : page(list, p)) {
            if (parent) {
                parentAlbum(sb, al);
            } else {
                album(sb, al);
            }
        }
        return sb.append(parent ? "</parentalbums>" : "</albums>").toString();
    }

    /** Songs (or albums, for a type naming ALBUM) of the genre asked for, best selling in the term first. */
    private static String ranking(StringBuilder sb, Map<String, String> p) {
        final String genre = genres.containsKey(p.get("genre")) ? p.get("genre") : null;
        final String term = p.get("term");
        boolean byAlbum = lower(p.get("type")).contains("album");
        List<Album> albumRows = new ArrayList<Album>();
        List<Track> trackRows = new ArrayList<Track>();
        for (Album al : albums.values()) {
            if (genre == null || genre.equals(al.genre)) {
                albumRows.add(al);
                trackRows.addAll(al.tracks);
            }
        }
        Collections.sort(albumRows, new Comparator<Album>() {
            @Override
            public int compare(Album a, Album b) {
                return sales(term, b.id, b.sales) - sales(term, a.id, a.sales);
            }
        });
        Collections.sort(trackRows, new Comparator<Track>() {
            @Override
            public int compare(Track a, Track b) {
                return sales(term, b.id, b.sales) - sales(term, a.id, a.sales);
            }
        });
        sb.append("<rankings ").append(period(term)).append(" target=\"ALL\" genre=\"").append(esc(p.get("genre")))
                .append("\" term=\"").append(esc(p.get("term"))).append("\">");
        int rank = parseInt(p.get("offset"), 0);
        for (Object row : byAlbum ? page(albumRows, p) : page(trackRows, p)) {
            rank++;
            sb.append("<ranking><rank>").append(rank).append("</rank><previousRank>").append(rank + 1).append("</previousRank>");
            if (row instanceof Album) {
                album(sb, (Album) row);
            } else {
                music(sb, (Track) row);
            }
            sb.append("</ranking>");
        }
        return sb.append("</rankings>").toString();
    }

    /**
     * The from and to attributes of a ranking of the term, to being the day after its last (the app
     * shows to less a day): yesterday for DAILY, the seven days before today for WEEKLY, last month
     * for MONTHLY (and any other term, which the app shows as monthly).
     */
    private static String period(String term) {
        Calendar to = Calendar.getInstance();
        to.set(Calendar.HOUR_OF_DAY, 0);
        to.set(Calendar.MINUTE, 0);
        to.set(Calendar.SECOND, 0);
        to.set(Calendar.MILLISECOND, 0);
        Calendar from = (Calendar) to.clone();
        if ("DAILY".equals(term)) {
            from.add(Calendar.DATE, -1);
        } else if ("WEEKLY".equals(term)) {
            from.add(Calendar.DATE, -7);
        } else {
            to.set(Calendar.DAY_OF_MONTH, 1);
            from = (Calendar) to.clone();
            from.add(Calendar.MONTH, -1);
        }
        return "from=\"" + appDate(from.getTimeInMillis()) + "\" to=\"" + appDate(to.getTimeInMillis()) + "\"";
    }

    /** The item's sales in the term, where the catalogue gives them; else its sales overall. */
    private static int sales(String term, String id, int overall) {
        Integer inTerm = termSales.get(term + "|" + id);
        return inTerm != null ? inTerm : overall;
    }

    /** The item's rating, worked out from its votes in the catalogue (none: no reviews yet). */
    private static String rating(String id) {
        String[] votes = ratings.containsKey(id) ? ratings.get(id) : new String[] {"0", "0", "0", "0", "0"};
        StringBuilder rates = new StringBuilder();
        int count = 0;
        int points = 0;
        for (int i = 0; i < 5; i++) {
            int n = Integer.parseInt(votes[i]);
            count += n;
            points += n * (5 - i);
            rates.append("<rate").append(5 - i).append(">").append(n).append("</rate").append(5 - i).append(">");
        }
        String score = count == 0 ? "0" : String.format(Locale.US, "%.1f", points / (double) count);
        return "<rating><public>true</public><score>" + score + "</score><count>" + count + "</count>" + rates + "</rating>";
    }

    /** The search trends of the day up to this hour (the app shows to as the time they were updated). */
    private static String trends(StringBuilder sb) {
        long hour = System.currentTimeMillis() / 3600000L * 3600000L;
        sb.append("<rankings from=\"").append(appDate(hour - 24 * 3600000L)).append("\" to=\"").append(appDate(hour))
                .append("\" count=\"").append(trends.size()).append("\">");
        for (int i = 0; i < trends.size(); i++) {
            sb.append("<ranking><rank>").append(i + 1).append("</rank><keyword>").append(esc(trends.get(i)))
                    .append("</keyword></ranking>");
        }
        return sb.append("</rankings>").toString();
    }

    /** Song titles and artist names that start with q. */
    private static String suggests(StringBuilder sb, String q) {
        List<String> words = new ArrayList<String>();
        for (Track t : tracks.values()) {
            if (lower(t.title).startsWith(q)) {
                words.add(t.title);
            }
        }
        for (Artist a : artists.values()) {
            if (lower(a.name).startsWith(q)) {
                words.add(a.name);
            }
        }
        sb.append("<suggests count=\"").append(words.size()).append("\">");
        for (String w : words) {
            sb.append("<suggest><keyword>").append(esc(w)).append("</keyword></suggest>");
        }
        return sb.append("</suggests>").toString();
    }

    private static String recommendation(StringBuilder sb, String[] seg, Map<String, String> p) {
        String what = seg.length > 2 ? seg[2] : "";
        if (what.equals("artists") && seg.length > 3) {
            // /v2/recommendations/artists/{id}/relation: the other artists
            sb.append("<relations>");
            for (Artist a : artists.values()) {
                if (!a.id.equals(seg[3])) {
                    sb.append("<relation><id>").append(a.id).append("</id><tagName>related</tagName><weight>1</weight>");
                    artist(sb, a);
                    sb.append("</relation>");
                }
            }
            return sb.append("</relations>").toString();
        }
        if (what.equals("musics")) {
            // the songs of the artist asked for (all songs when none is)
            String artistId = p.get("artistId");
            List<Track> all = artistId != null ? tracksOf(artistId) : new ArrayList<Track>(tracks.values());
            return musics(sb, page(all, p), all.size());
        }
        if (seg.length > 4) {
            // /v2/recommendations/album/{id}/tracks/discount
            Album al = albums.get(seg[3]);
            if (al == null) {
                return notFound();
            }
            tracks(sb, al.tracks);
            return sb.toString();
        }
        // /v2/recommendations/album/discount: the member's partly bought albums (of the albums or
        // artists asked for), at the price of their rest
        String owner = sessions.get(String.valueOf(p.get("autherizedtoken")));
        List<Album> found = new ArrayList<Album>();
        for (Album al : albums.values()) {
            boolean asked = p.get("type") == null
                    || split(p.get("id")).contains("ALBUM".equals(p.get("type")) ? al.id : al.artist.id);
            if (owner != null && asked && restPrice(owner, al) > 0) {
                found.add(al);
            }
        }
        sb.append("<albums count=\"").append(found.size()).append("\">");
        for (Album al : page(found, p)) {
            StringBuilder one = new StringBuilder();
            album(one, al);
            int rest = restPrice(owner, al);
            one.insert(one.lastIndexOf("</album>"), "<discountPrice tax=\"include\">" + rest
                    + "</discountPrice><discountPrice tax=\"exclude\">" + rest * 10 / 11 + "</discountPrice>");
            sb.append(one);
        }
        return sb.append("</albums>").toString();
    }

    /** The price of the album's songs the owner has not bought, when some but not all are bought; else -1. */
    private static int restPrice(String owner, Album al) {
        Set<Track> owned = new HashSet<Track>();
        for (String[] b : purchases) {
            if (b[3].equals(owner) && b[2].equals(al.id)) {
                return -1;
            }
            if (b[3].equals(owner) && b[1].equals("TRACK") && tracks.get(b[2]).album == al) {
                owned.add(tracks.get(b[2]));
            }
        }
        int rest = al.price;
        for (Track t : owned) {
            rest -= t.price;
        }
        return owned.isEmpty() || owned.size() == al.tracks.size() ? -1 : rest;
    }

    private static String member(StringBuilder sb, String method, String id, String sub, Map<String, String> p) {
        if ("login".equals(id)) {
            for (Map.Entry<String, String[]> m : members.entrySet()) {
                String[] v = m.getValue();
                // the id is the mail address, or the member id the library screens send
                if ((v[0].equals(p.get("id")) || m.getKey().equals(p.get("id"))) && v[1].equals(p.get("password"))) {
                    String session = "session-" + UUID.randomUUID();
                    String auth = "auth-" + UUID.randomUUID();
                    sessions.put(session, m.getKey());
                    sessions.put(auth, m.getKey());
                    return memberXml(m.getKey(), session, auth);
                }
            }
            return error("MEMSCMN19002", "The mail address or password is wrong.");
        }
        if ("tmpinfo".equals(id)) {
            return tmpInfo(method, p);
        }
        String memberId = sessions.get(p.containsKey("sessionkey") ? p.get("sessionkey") : String.valueOf(p.get("autherizedtoken")));
        if ("wishlist".equals(id)) {
            // kept per member, or per device for one who has not logged in
            String owner = memberId != null ? memberId : p.get("deviceId");
            if (owner == null) {
                return error("MEMSCMN19102", "The session has expired.");
            }
            return wishlist(sb, method, owner, p);
        }
        if (memberId == null) {
            return error("MEMSCMN19102", "The session has expired.");
        }
        if ("logout".equals(id)) {
            sessions.remove(p.get("sessionkey"));
            return "<status>SUCCESS</status>";
        }
        if ("refer".equals(id)) {
            return memberXml(memberId, p.get("sessionkey"), p.get("autherizedtoken"));
        }
        if ("extendId".equals(id)) {
            // links the carrier line whose login handed out the key
            String line = carrierKeys.remove(String.valueOf(p.get("key")));
            if (line == null) {
                return error("AFMCCOM10404", "The carrier login key is not known.");
            }
            carrierLinks.add(memberId + "|line:" + line);
            return "<status>SUCCESS</status>";
        }
        if ("myartist".equals(id)) {
            List<String> mine = myArtists.get(memberId);
            if (mine == null) {
                mine = new ArrayList<String>();
                myArtists.put(memberId, mine);
            }
            if (sub != null) {
                if (!artists.containsKey(sub)) {
                    return notFound();
                }
                if (method.equals("DELETE")) {
                    mine.remove(sub);
                    return "<status>NONE</status>";
                }
                if (!mine.contains(sub)) {
                    mine.add(sub);
                }
                return "<status>REGISTERED</status>";
            }
            List<Artist> shown = new ArrayList<Artist>();
            for (String a : mine) {
                if (matches(p.get("artist"), artists.get(a).name)) {
                    shown.add(artists.get(a));
                }
            }
            sb.append("<artists count=\"").append(shown.size()).append("\">");
            for (Artist a : shown) {
                artist(sb, a);
            }
            return sb.append("</artists>").toString();
        }
        return notFound();
    }

    /**
     * POST keeps data under a new key; GET gives back the data of a key. The keys "member-login" and
     * "resume-login" stand for a login on the member web site by the catalogue's member ("second-member-login"
     * by its second member, in the form of "member-login"): each gives
     * a new session, in the two forms the app reads (the splash screen's return link and the
     * connection service's resumed login).
     */
    private static String tmpInfo(String method, Map<String, String> p) {
        String key = p.get("key");
        if (method.equals("POST")) {
            key = "tmp-" + UUID.randomUUID();
            tmpData.put(key, String.valueOf(p.get("data")));
            return "<key>" + key + "</key>";
        }
        if ("member-login".equals(key) || "resume-login".equals(key) || "second-member-login".equals(key)) {
            String memberId = new ArrayList<String>(members.keySet()).get(key.startsWith("second") ? 1 : 0);
            String session = "session-" + UUID.randomUUID();
            String auth = "auth-" + UUID.randomUUID();
            sessions.put(session, memberId);
            sessions.put(auth, memberId);
            return "<data>" + esc(key.endsWith("member-login")
                    ? "alvono_id=" + memberId + "&autherizedtoken=" + auth + "&sessionkey=" + session
                    : "session=" + session + ",token=" + auth) + "</data>";
        }
        String data = tmpData.get(key);
        return data == null ? notFound() : "<data>" + esc(data) + "</data>";
    }

    private static String wishlist(StringBuilder sb, String method, String owner, Map<String, String> p) {
        List<String[]> list = wishes.get(owner);
        if (list == null) {
            list = new ArrayList<String[]>();
            wishes.put(owner, list);
        }
        if (method.equals("POST")) {
            String type = p.get("type");
            String item = p.get("id");
            if ("ALBUM".equals(type) ? albumOf(item) == null : trackOfMusic(item) == null) {
                return notFound();
            }
            String[] wish = new String[] {type, item, "2024-06-01 12:00:00"};
            list.add(wish);
            wish(sb, wish);
            return sb.toString();
        }
        sb.append("<wishes count=\"").append(list.size()).append("\">");
        for (String[] w : list) {
            wish(sb, w);
        }
        return sb.append("</wishes>").toString();
    }

    private static String payment(StringBuilder sb, String method, String id, String[] seg, Map<String, String> p) {
        if ("authorize".equals(id)) {
            // the carrier's login page, where the catalogue's line of that carrier logs in; it returns
            // to the app with a key for the line
            String key = "gk-" + UUID.randomUUID();
            if (lines.containsKey(p.get("type"))) {
                carrierKeys.put(key, lines.get(p.get("type")));
            }
            pages.put("/secure/payment/authorize/" + key, p.get("returnUrl") + "?gk=" + key);
            return "<link rel=\"redirect\" href=\"" + BASE + "/secure/payment/authorize/" + key + "\"/>";
        }
        if ("setting".equals(id)) {
            String member = sessions.get(String.valueOf(p.get("sessionkey")));
            if (member == null) {
                return error("MEMSCMN19102", "The session has expired.");
            }
            if ("WALLET".equals(p.get("purchaseType")) && wallets.containsKey(member)) {
                return "<payment_setting><purchaseType>WALLET</purchaseType><status>REGISTERED</status><balance>"
                        + wallets.get(member) + "</balance></payment_setting>";
            }
            if (String.valueOf(p.get("purchaseType")).endsWith("CREDIT") && cards.containsKey(member)) {
                return "<payment_setting><purchaseType>CREDIT</purchaseType><status>REGISTERED</status><cardnum>"
                        + cards.get(member)[0] + "</cardnum><expiryDate>" + cards.get(member)[1]
                        + "</expiryDate></payment_setting>";
            }
            return "<payment_setting><purchaseType>CREDIT</purchaseType><status>UNREGISTERED</status>"
                    + "<balance>0</balance></payment_setting>";
        }
        if ("discount".equals(id)) {
            // /v2/payment/discount/purchases/{number}: an album bought at the rest's price, with the
            // songs it brought (those the member had not bought before it)
            String member = sessions.get(String.valueOf(p.get("autherizedtoken")));
            Set<String> before = new HashSet<String>();
            for (String[] b : purchases) {
                if (b[3].equals(member) && b[0].equals(seg[seg.length - 1]) && b[1].equals("ALBUM")) {
                    sb.append("<purchase><status>SUCCESS</status><orderNum>").append(b[0]).append("</orderNum><id>")
                            .append(b[2]).append("</id>");
                    paid(sb, b);
                    for (Track t : albums.get(b[2]).tracks) {
                        if (!before.contains(t.id)) {
                            track(sb, t);
                        }
                    }
                    return sb.append("</purchase>").toString();
                }
                if (b[3].equals(member)) {
                    before.add(b[2]);
                }
            }
            return notFound();
        }
        String owner = owner(p, p.get("deviceName"));
        if (method.equals("POST")) {
            if (!"approved".equals(System.getProperty(PAYMENT_PROPERTY))) {
                return error("AFMCPAY10001", "The payment was declined.");
            }
            boolean album = "ALBUM".equals(p.get("type"));
            if (album ? albumOf(p.get("id")) == null : tracks.get(p.get("id")) == null) {
                return notFound();
            }
            // an album's rest at a discount costs what the owner's songs of it leave to pay
            int rest = album && "CMA".equals(p.get("discount")) ? restPrice(owner, albumOf(p.get("id"))) : -1;
            String type = String.valueOf(p.get("purchaseType"));
            String[] bought = new String[] {"R" + (purchases.size() + unpaid.size() + 1), album ? "ALBUM" : "TRACK",
                    album ? albumOf(p.get("id")).id : p.get("id"), owner,
                    String.valueOf(rest > 0 ? rest : album ? albumOf(p.get("id")).price : tracks.get(p.get("id")).price), type,
                    String.valueOf(System.currentTimeMillis())};
            if (type.equals("WALLET")) {
                int left = parseInt(wallets.get(owner), 0) - Integer.parseInt(bought[4]);
                if (left < 0) {
                    return error("AFMCPAY10002", "The prepaid balance is too low.");
                }
                wallets.put(owner, String.valueOf(left));
            }
            sb.append("<purchases>");
            if (!type.equals("WALLET") && !type.equals("UTACODE")) {
                // paid on the method's own page, whose form buys it and returns to the app's address
                // with the order number
                unpaid.put("/payment/" + bought[0], bought);
                pages.put("/payment/" + bought[0], p.get("returnUrl") + "?odno=" + bought[0]);
                return sb.append("<purchase><status>REDIRECT</status><orderNum>").append(bought[0]).append("</orderNum>")
                        .append("<link rel=\"redirect\" href=\"").append(BASE).append("/payment/").append(bought[0])
                        .append("\"/></purchase></purchases>").toString();
            }
            purchases.add(bought);
            purchase(sb, bought);
            return sb.append("</purchases>").toString();
        }
        // list, or one purchase by its order number (the rights number here)
        sb.append("<purchases>");
        for (String[] b : purchases) {
            if (owns(owner, b) && (seg.length <= 3 || b[0].equals(seg[seg.length - 1]))) {
                purchase(sb, b);
            }
        }
        return sb.append("</purchases>").toString();
    }

    /** Whether the owner bought it, or a carrier line the owner linked did. */
    private static boolean owns(String owner, String[] b) {
        return b[3].equals(owner) || carrierLinks.contains(owner + "|" + b[3]);
    }

    /** The calling member (by session key), or the device for one who has not logged in. */
    private static String owner(Map<String, String> p, String deviceId) {
        String member = sessions.get(String.valueOf(p.get("sessionkey")));
        return member != null ? member : "device:" + deviceId;
    }

    private static void purchase(StringBuilder sb, String[] b) {
        sb.append("<purchase><link rel=\"download\" href=\"").append(BASE).append(b[1].equals("ALBUM") ? "/v2/albums/" : "/v2/tracks/")
                .append(b[2]).append(b[1].equals("ALBUM") ? "/tracks" : "/download").append("\"/>")
                .append("<status>SUCCESS</status><orderNum>").append(b[0]).append("</orderNum><id>").append(b[2])
                .append("</id><purchaseType>").append(b[5]).append("</purchaseType><purchaseDate>")
                .append(appDate(Long.parseLong(b[6]))).append("</purchaseDate>")
                .append("<rightsStatus>true</rightsStatus>");
        paid(sb, b);
        product(sb, b);
        sb.append("</purchase>");
    }

    /** What the owner paid and the product's list price. */
    private static void paid(StringBuilder sb, String[] b) {
        sb.append("<price tax=\"include\">").append(b[4]).append("</price><productPrice tax=\"include\">")
                .append(b[1].equals("ALBUM") ? albums.get(b[2]).price : tracks.get(b[2]).price).append("</productPrice>");
    }

    private static void product(StringBuilder sb, String[] b) {
        if (b[1].equals("ALBUM")) {
            album(sb, albums.get(b[2]));
        } else {
            track(sb, tracks.get(b[2]));
        }
    }

    /** /v2/cloud/rights[/number]: what the owner bought, each with its download link. */
    private static String rights(StringBuilder sb, String owner, String number) {
        sb.append("<rights>");
        for (String[] b : purchases) {
            if (owns(owner, b) && (number == null || b[0].equals(number))) {
                sb.append("<right><link rel=\"download\" href=\"").append(BASE).append(b[1].equals("ALBUM") ? "/v2/albums/" : "/v2/tracks/")
                        .append(b[2]).append(b[1].equals("ALBUM") ? "/tracks" : "/download").append("\"/><rightsNum>").append(b[0])
                        .append("</rightsNum><id type=\"").append(b[1]).append("\">").append(b[2])
                        .append("</id><purchaseType>").append(b[5]).append("</purchaseType><rightsOccursDate>")
                        .append(appDate(Long.parseLong(b[6]))).append("</rightsOccursDate>")
                        .append("<rightsStatus>true</rightsStatus><site>STORE</site>");
                paid(sb, b);
                product(sb, b);
                sb.append("</right>");
            }
        }
        return sb.append("</rights>").toString();
    }

    private static String ext(StringBuilder sb, String[] seg, Map<String, String> p) {
        String what = seg.length > 2 ? seg[2] : "";
        if (what.equals("times")) {
            return "<current>" + System.currentTimeMillis() + "</current>";
        }
        if (what.equals("help")) {
            return "<url>" + BASE + "/help/" + esc(p.get("destination")) + "</url>";
        }
        if (what.equals("kpi")) {
            return "<result>OK</result>";
        }
        if (what.equals("pushinfo")) {
            String id = seg.length > 3 ? seg[3] : "";
            if (!id.equals("register") && !id.equals("msgopen")) {
                return notFound();
            }
            if (id.equals("register") && p.get("regid") != null) {
                System.setProperty(PUSH_PROPERTY, p.get("regid"));
            }
            if (id.equals("msgopen") && p.get("msgid") != null) {
                System.setProperty(PUSH_OPEN_PROPERTY, p.get("msgid"));
            }
            return "<result>success</result>";
        }
        if (what.equals("shorten")) {
            return "<data><short_url>" + BASE + "/s/1</short_url><original_url>" + esc(p.get("data"))
                    + "</original_url></data>";
        }
        if (what.equals("stores")) {
            return "<url>" + BASE + "/store</url>";
        }
        if (what.equals("nwapi")) {
            // getNewsList for the artists in rcartist_id, or getNewsDetail for news_id
            boolean detail = seg.length > 3 && seg[3].equals("getNewsDetail");
            List<String[]> shown = new ArrayList<String[]>();
            for (String[] n : news) {
                if (detail ? n[0].equals(p.get("news_id")) : split(p.get("rcartist_id")).contains(n[1])) {
                    shown.add(n);
                }
            }
            sb.append("<response><result>OK</result><count>").append(shown.size()).append("</count>");
            for (String[] n : shown) {
                sb.append("<detail><news_id>").append(n[0]).append("</news_id><news_title>").append(esc(n[2]))
                        .append("</news_title><description>").append(esc(n[3])).append("</description><artist_id>")
                        .append(n[1]).append("</artist_id><artist_name>").append(esc(artists.get(n[1]).name))
                        .append("</artist_name><image_url>").append(BASE).append("/images/").append(n[0])
                        .append(".png</image_url><public_datetime>").append(newsDate(n[4])).append("</public_datetime></detail>");
            }
            return sb.append("</response>").toString();
        }
        if (what.equals("contents")) {
            return contents(sb, seg);
        }
        return notFound();
    }

    /** A news item's publish time, given in the catalogue as hours before now, as yyyyMMddHHmmss. */
    private static String newsDate(String hoursAgo) {
        return appDate(System.currentTimeMillis() - Long.parseLong(hoursAgo) * 3600000L);
    }

    /** A time in the form the app parses dates in (AdvertisingHelper, KsdCursorAdapter): yyyyMMddHHmmss, local. */
    private static String appDate(long millis) {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date(millis));
    }

    private static String contents(StringBuilder sb, String[] seg) {
        String what = seg.length > 3 ? seg[3] : "";
        if (what.equals("device_group")) {
            sb.append("<groups>");
            for (String[] g : deviceGroups) {
                sb.append("<group><group_name>").append(esc(g[0])).append("</group_name><devices>");
                for (String d : g[1].split(",")) {
                    String[] mo = d.split(":");
                    sb.append("<device><name>").append(esc(mo[0])).append("</name><OS>").append(mo[1]).append("</OS></device>");
                }
                sb.append("</devices></group>");
            }
            return sb.append("</groups>").toString();
        }
        if (what.equals("ignore_artists")) {
            sb.append("<artists>");
            for (String[] a : ignored) {
                sb.append("<artist><name>").append(esc(a[1])).append("</name></artist>");
            }
            return sb.append("</artists>").toString();
        }
        if (what.equals("settings")) {
            return "<settings><paymentmessages><labeltitile>Payment</labeltitile><rakuten>Pay with a web wallet.</rakuten>"
                    + "<prepaid>Pay with the prepaid balance.</prepaid></paymentmessages>"
                    + "<advertisements><advertisement><screen_name>Home</screen_name><message><message_text>"
                    + "New songs every Wednesday.</message_text><message_link>" + BASE + "/store</message_link>"
                    + "</message></advertisement></advertisements>"
                    + "<flavors><flavor><id>1</id><message>J-POP chart alarm</message><time>07:00</time><repeat>1</repeat>"
                    + "<button_text>Wake up</button_text></flavor></flavors></settings>";
        }
        if (what.equals("plus_information")) {
            sb.append("<notifications>");
            for (String[] n : notices) {
                sb.append("<notification><id>").append(n[0]).append("</id><operate>0</operate><type>").append(n[1])
                        .append("</type><title>").append(esc(n[2])).append("</title><body kind=\"text\">").append(esc(n[3]))
                        .append("</body><senddate>").append(n[4]).append("</senddate><enddate>").append(n[5])
                        .append("</enddate><home>1</home>").append(n.length > 6 && n[6].equals("secret") ? "<secret/>" : "")
                        .append("</notification>");
            }
            return sb.append("</notifications>").toString();
        }
        if (what.equals("CMS_GetGenreTabList")) {
            String g = seg.length > 4 ? seg[4] : "";
            return "<genre><genreName>" + esc(genres.containsKey(g) ? genres.get(g) : g) + "</genreName><default>SINGLE</default>"
                    + "<tabName name=\"SINGLE\">Songs</tabName><tabName name=\"ALBUM\">Albums</tabName></genre>";
        }
        // CMS_GetHomeRecommend, CMS_GetStoreTop, CMS_GetRecommend/x and CMS_GetGenreRecommend/genre/tab:
        // the catalogue's songs (of the genre, for the last), best selling first; for CMS_GetRecommend/{type}
        // its items of that type (its albums for ALBUM, none for a type it has none of)
        boolean genre = what.equals("CMS_GetGenreRecommend");
        String g = genre && seg.length > 4 ? seg[4] : null;
        if (genre) {
            sb.append("<genre><genreName>").append(esc(genres.containsKey(g) ? genres.get(g) : g))
                    .append("</genreName><tabName>").append(esc(seg.length > 5 ? seg[5] : "")).append("</tabName>");
        } else {
            sb.append("<contents>");
        }
        // the list's type; DEFAULT names the type shown first, the catalogue's songs
        String type = what.equals("CMS_GetRecommend") && seg.length > 4 && !seg[4].equals("DEFAULT") ? seg[4] : "SINGLE";
        if (what.equals("CMS_GetRecommend")) {
            sb.append("<type>").append(esc(type)).append("</type>");
        }
        if (type.equals("ALBUM")) {
            for (Album al : albums.values()) {
                sb.append("<contentData><productId>").append(al.id).append("</productId><albumId>").append(al.id)
                        .append("</albumId><type>ALBUM</type><photoUrl>").append(BASE).append("/images/").append(al.id)
                        .append(".png</photoUrl><detailUrl>").append(BASE).append("/v2/albums/").append(al.id)
                        .append("</detailUrl><title>").append(esc(al.title)).append("</title><artistId>")
                        .append(al.artist.id).append("</artistId><artistName>").append(esc(al.artist.name))
                        .append("</artistName><price>").append(al.price).append("</price><trackCount>")
                        .append(al.tracks.size()).append("</trackCount></contentData>");
            }
        }
        if (what.equals("CMS_GetStoreTop")) {
            for (Album al : albums.values()) {
                sb.append("<banner><imgUrl>").append(BASE).append("/images/").append(al.id).append(".png</imgUrl><linkUrl>")
                        .append(BASE).append("/v2/albums/").append(al.id).append("</linkUrl></banner>");
            }
        }
        List<Track> all = new ArrayList<Track>(tracks.values());
        Collections.sort(all, new Comparator<Track>() {
            @Override
            public int compare(Track a, Track b) {
                return b.sales - a.sales;
            }
        });
        for (Track t : all) {
            if (!type.equals("SINGLE") || g != null && genres.containsKey(g) && !g.equals(t.album.genre)) {
                continue;
            }
            sb.append("<contentData><productId>").append(t.id).append("</productId><albumId>").append(t.album.id)
                    .append("</albumId><type>SINGLE</type><musicId>").append(t.musicId).append("</musicId><photoUrl>")
                    .append(BASE).append("/images/").append(t.album.id).append(".png</photoUrl><detailUrl>").append(BASE)
                    .append("/v2/musics/").append(t.musicId).append("</detailUrl><title>").append(esc(t.title))
                    .append("</title><artistId>").append(t.album.artist.id).append("</artistId><artistName>")
                    .append(esc(t.album.artist.name)).append("</artistName><price>").append(t.price).append("</price>")
                    .append("<playTime>").append(t.seconds).append("</playTime>");
            trial(sb, t);
            sb.append("</contentData>");
        }
        return sb.append(genre ? "</genre>" : "</contents>").toString();
    }

    /** The /api endpoints, reached over HTTPS: member info and user reports; the rest answer an error. */
    private static String legacy(String path, Map<String, String> p) {
        if (path.endsWith("/api/members/getMemberInfo")) {
            String[] m = members.get(p.get("search_key_value"));
            if (m == null) {
                return error("AFMCCOM10404", "No such member.");
            }
            return "<response><result>OK</result><status>1</status><alvono_id>" + esc(p.get("search_key_value"))
                    + "</alvono_id><mail_address>" + esc(m[0]) + "</mail_address><nick_name>" + esc(m[2])
                    + "</nick_name><undelivery_flag>0</undelivery_flag></response>";
        }
        if (path.endsWith("/api/system/userReport")) {
            return "<response><result>OK</result></response>";
        }
        return error("AFMCCOM10404", "Not served by the stand-in.");
    }

    // ---- catalogue look-ups ----

    private static Track trackOfMusic(String musicId) {
        for (Track t : tracks.values()) {
            if (t.musicId.equals(musicId)) {
                return t;
            }
        }
        return null;
    }

    /** An album by its id or its parent album's id. */
    private static Album albumOf(String id) {
        return id != null && id.startsWith("P") ? albums.get(id.substring(1)) : albums.get(id);
    }

    private static List<Track> tracksOf(String artistId) {
        List<Track> own = new ArrayList<Track>();
        for (Track t : tracks.values()) {
            if (t.album.artist.id.equals(artistId)) {
                own.add(t);
            }
        }
        return own;
    }

    /** Songs whose title, album title or artist name holds q, ignoring case. */
    private static List<Track> search(String q) {
        List<Track> found = new ArrayList<Track>();
        for (Track t : tracks.values()) {
            if (matches(q, t.title, t.album.title, t.album.artist.name)) {
                found.add(t);
            }
        }
        return found;
    }

    private static boolean matches(String q, String... fields) {
        if (q == null || q.isEmpty()) {
            return true;
        }
        for (String f : fields) {
            if (lower(f).contains(lower(q))) {
                return true;
            }
        }
        return false;
    }

    private static <T> List<T> page(List<T> list, Map<String, String> p) {
        int offset = Math.min(Math.max(parseInt(p.get("offset"), 0), 0), list.size());
        int limit = Math.max(parseInt(p.get("limit"), list.size()), 0);
        return list.subList(offset, Math.min(list.size(), offset + limit));
    }

    // ---- XML of the catalogue's items, in the elements the app's data classes read ----

    private static void artist(StringBuilder sb, Artist a) {
        sb.append("<artist id=\"").append(a.id).append("\"><link rel=\"photo\" href=\"").append(BASE).append("/v2/artists/")
                .append(a.id).append("/photo\"/><id>").append(a.id).append("</id><name lang=\"ja\">").append(esc(a.name))
                .append("</name><name lang=\"kana\">").append(esc(a.kana)).append("</name><name lang=\"en\">").append(esc(a.name))
                .append("</name><profile>").append(esc(a.profile)).append("</profile></artist>");
    }

    private static void titles(StringBuilder sb, String title) {
        sb.append("<title lang=\"ja\">").append(esc(title)).append("</title><title lang=\"en\">").append(esc(title))
                .append("</title>");
    }

    private static void prices(StringBuilder sb, int include) {
        sb.append("<price tax=\"include\">").append(include).append("</price><price tax=\"exclude\">")
                .append(include * 10 / 11).append("</price>");
    }

    private static void photo(StringBuilder sb, Album al) {
        sb.append("<link rel=\"photo\" href=\"").append(BASE).append("/images/").append(al.id).append(".png\"/>");
    }

    private static void trial(StringBuilder sb, Track t) {
        sb.append("<trial type=\"SINGLE\" quality=\"128\"><link rel=\"trialDownload\" href=\"").append(BASE)
                .append("/files/sample/").append(t.id).append(".wav\"/><playTime>1</playTime></trial>");
    }

    private static void music(StringBuilder sb, Track t) {
        sb.append("<music>");
        photo(sb, t.album);
        sb.append("<id>").append(t.musicId).append("</id>");
        titles(sb, t.title);
        sb.append("<typicalTrackId type=\"SINGLE\" albumId=\"").append(t.album.id).append("\" shortSound=\"false\">")
                .append(t.id).append("</typicalTrackId><productCount>1</productCount>");
        sb.append("<hold>SINGLE</hold>");
        artist(sb, t.album.artist);
        trial(sb, t);
        sb.append("</music>");
    }

    private static void album(StringBuilder sb, Album al) {
        int seconds = 0;
        for (Track t : al.tracks) {
            seconds += t.seconds;
        }
        sb.append("<album>");
        photo(sb, al);
        sb.append("<id>").append(al.id).append("</id><discCount>1</discCount>");
        titles(sb, al.title);
        sb.append("<artistName>").append(esc(al.artist.name)).append("</artistName>");
        prices(sb, al.price);
        sb.append("<trackCount>").append(al.tracks.size()).append("</trackCount><playTime>").append(seconds)
                .append("</playTime><forwardLock>false</forwardLock><type>ALBUM</type><openDate>").append(al.openDate)
                .append("</openDate>");
        artist(sb, al.artist);
        sb.append("<musicfile type=\"WAV\" quality=\"NORMAL\"><size>").append(al.tracks.size() * 16044)
                .append("</size><playTime>").append(al.tracks.size()).append("</playTime></musicfile></album>");
    }

    private static void parentAlbum(StringBuilder sb, Album al) {
        sb.append("<parentalbum>");
        photo(sb, al);
        sb.append("<id>P").append(al.id).append("</id><typicalAlbumId>").append(al.id).append("</typicalAlbumId>");
        album(sb, al);
        sb.append("</parentalbum>");
    }

    private static void track(StringBuilder sb, Track t) {
        sb.append("<track>");
        photo(sb, t.album);
        sb.append("<link rel=\"download\" href=\"").append(BASE).append("/v2/tracks/").append(t.id).append("/download\"/>")
                .append("<id>").append(t.id).append("</id><discNo>1</discNo><trackNo>").append(t.trackNo).append("</trackNo>");
        titles(sb, t.title);
        prices(sb, t.price);
        sb.append("<type>SINGLE</type><artistName>").append(esc(t.album.artist.name))
                .append("</artistName><forwardLock>false</forwardLock><albumOnly>false</albumOnly><openDate>")
                .append(t.album.openDate).append("</openDate>");
        artist(sb, t.album.artist);
        sb.append("<music><id>").append(t.musicId).append("</id>");
        titles(sb, t.title);
        sb.append("</music><album><id>").append(t.album.id).append("</id>");
        titles(sb, t.album.title);
        sb.append("</album>");
        trial(sb, t);
        sb.append("<musicfile type=\"WAV\" quality=\"NORMAL\"><size>16044</size><playTime>").append(t.seconds)
                .append("</playTime></musicfile></track>");
    }

    private static void tracks(StringBuilder sb, List<Track> list) {
        sb.append("<tracks count=\"").append(list.size()).append("\">");
        for (Track t : list) {
            track(sb, t);
        }
        sb.append("</tracks>");
    }

    private static String musics(StringBuilder sb, List<Track> list, int count) {
        sb.append("<musics count=\"").append(count).append("\">");
        for (Track t : list) {
            music(sb, t);
        }
        return sb.append("</musics>").toString();
    }

    private static void wish(StringBuilder sb, String[] w) {
        sb.append("<wish>");
        if ("ALBUM".equals(w[0])) {
            parentAlbum(sb, albumOf(w[1]));
        } else {
            music(sb, trackOfMusic(w[1]));
        }
        sb.append("<public>true</public><delivery>true</delivery><purchase>false</purchase><love>false</love>")
                .append("<registerDate>").append(w[2]).append("</registerDate><status>REGISTERED</status></wish>");
    }

    private static String memberXml(String memberId, String session, String auth) {
        String[] m = members.get(memberId);
        return "<member><sessionkey>" + esc(session) + "</sessionkey><autherizedtoken>" + esc(auth)
                + "</autherizedtoken><status>1</status><id>" + memberId + "</id><undelivery>0</undelivery><mailaddress>"
                + esc(m[0]) + "</mailaddress><nickname>" + esc(m[2]) + "</nickname></member>";
    }

    private static String notFound() {
        return error("AFMCCOM10404", "The item was not found.");
    }

    private static String error(String code, String message) {
        return "<error><code>" + code + "</code><message>" + esc(message) + "</message><description>" + esc(message)
                + "</description></error>";
    }

    // ---- files ----

    /** One second of a tone, 8 kHz 16-bit mono; the pitch follows the file name. */
    private static byte[] wav(String path) {
        int rate = 8000;
        int samples = rate;
        double pitch = 220 + Math.abs(path.hashCode() % 440);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int dataSize = samples * 2;
        writeAscii(out, "RIFF");
        writeInt(out, 36 + dataSize, 4);
        writeAscii(out, "WAVEfmt ");
        writeInt(out, 16, 4);
        writeInt(out, 1, 2);
        writeInt(out, 1, 2);
        writeInt(out, rate, 4);
        writeInt(out, rate * 2, 4);
        writeInt(out, 2, 2);
        writeInt(out, 16, 2);
        writeAscii(out, "data");
        writeInt(out, dataSize, 4);
        for (int i = 0; i < samples; i++) {
            writeInt(out, (int) (Math.sin(2 * Math.PI * pitch * i / rate) * 8000), 2);
        }
        return out.toByteArray();
    }

    private static void writeAscii(ByteArrayOutputStream out, String s) {
        out.write(s.getBytes(StandardCharsets.US_ASCII), 0, s.length());
    }

    private static void writeInt(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write((value >> (8 * i)) & 0xff);
        }
    }

    /** A 64x64 picture of one colour, taken from the path, with a lighter band. */
    private static byte[] png(String path) throws IOException {
        Color color = Color.getHSBColor((Math.abs(path.hashCode()) % 360) / 360f, 0.5f, 0.7f);
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                image.setRGB(x, y, (y > 40 && y < 52 ? color.brighter() : color).getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // ---- plumbing ----

    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<String, String>();
        parseForm(ex.getRequestURI().getRawQuery(), p);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = ex.getRequestBody();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                body.write(buf, 0, n);
            }
            parseForm(new String(body.toByteArray(), StandardCharsets.UTF_8), p);
        }
        return p;
    }

    private static void parseForm(String form, Map<String, String> p) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                try {
                    p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                } catch (IOException e) {
                    // UTF-8 is always there
                }
            }
        }
    }

    private static List<String> split(String list) {
        List<String> out = new ArrayList<String>();
        if (list != null) {
            for (String s : list.split(",")) {
                out.add(s.trim());
            }
        }
        return out;
    }

    private static int parseInt(String s, int fallback) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static String lower(String s) {
        return s == null ? "" : s.toLowerCase(Locale.ROOT);
    }

    static String esc(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void xml(HttpExchange ex, String body) throws IOException {
        send(ex, 200, "application/xml; charset=utf-8",
                ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        }
    }
}
