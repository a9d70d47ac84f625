/*
 * Stands in for the app's own news backend (its feed mirrors, stats, push and download servers),
 * which is not here. It does that backend's work on this machine from a folder of sample files:
 *   GET  /f/<feed>                 the RSS file <feed>.xml as the feed JSON FeedRunnable parses
 *   GET  /mr?f=<feed>&f=...        the newest items of the named feeds together ("most recent")
 *   POST /as                       records an article action (read, share, nopen, ncancel)
 *   GET  /pa?app=..&f=<feed>&...   the feeds' items scored by their recorded reads (notifications)
 *   POST /token                    records a push token registration or its "REC" receipt
 *   GET  /blacklist.txt            the blocked hosts, one per line, sorted (Blacklist binary-searches)
 *   GET  /appver?appname=..&api=.. the newest version code of the app, read from appver.txt
 *   GET  /img/<name>               the placeholder images; GET /article/<feed>/<n> an article page;
 *   GET  /                         a page listing the feeds (the app's web page)
 * A feed named by a full URL to this server (http://localhost:8089/f/world) is that feed. Files
 * are read on every request, so edits show at once; recorded state is in memory (a restart clears
 * it). Start: java stubs/localserver/LocalNewsServer.java [port, 8089] [feeds folder, stubs/feeds]
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.*;

public class LocalNewsServer implements HttpHandler {

    public static final int DEFAULT_PORT = 8089;
    /** How many items the "most recent" feed holds at most. */
    static final int MR_MAX = 30;
    private static final String JSON = "application/json";
    private static final String OK = "{\"returnCode\":1,\"returnMessage\":\"OK\"}";

    private final File feedsDir;
    private HttpServer server;
    private ExecutorService executor;
    /** "<action> <link>" -> how many times it was recorded */
    private final Map<String, Integer> actions = new HashMap<String, Integer>();
    /** token -> body of its last registration */
    private final Map<String, String> tokens = new HashMap<String, String>();

    /** One RSS item as the backend hands it on; date is epoch seconds, 0 when undated. */
    static class Item {
        String channel, title, link, img, content, summary, tag, mlink;
        long date;
    }

    private LocalNewsServer(File feedsDir) {
        this.feedsDir = feedsDir;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File dir = new File(args.length > 1 ? args[1] : "stubs/feeds");
        start(port, dir);
        System.out.println("LocalNewsServer: http://localhost:" + port + " serving " + dir.getAbsolutePath());
    }

    /** Starts a server on localhost:port that serves the files in feedsDir. */
    public static LocalNewsServer start(int port, File feedsDir) throws IOException {
        LocalNewsServer s = new LocalNewsServer(feedsDir);
        s.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.server.createContext("/", s);
        s.executor = Executors.newCachedThreadPool();
        s.server.setExecutor(s.executor);
        s.server.start();
        return s;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** How many times action (read, share, nopen, ncancel) was recorded for link. */
    public synchronized int actionCount(String action, String link) {
        return count(actions, action + " " + link);
    }

    /** The JSON body of token's last registration, or null. */
    public synchronized String tokenRegistration(String token) {
        return tokens.get(token);
    }

    private static int count(Map<String, Integer> m, String key) {
        Integer n = m.get(key);
        return n == null ? 0 : n;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        boolean get = "GET".equals(method), post = "POST".equals(method);
        int code;
        try {
            if (get && path.startsWith("/f/"))
                code = feed(ex, path.substring(3));
            else if (get && (path.equals("/mr") || path.equals("/pa")))
                code = mixed(ex, path.equals("/pa"));
            else if (post && path.equals("/as"))
                code = articleAction(ex);
            else if (post && path.equals("/token"))
                code = token(ex);
            else if (get && path.equals("/blacklist.txt"))
                code = blacklist(ex);
            else if (get && path.equals("/appver"))
                code = appVersion(ex);
            else if (get && path.startsWith("/img/"))
                code = image(ex, path.substring(5));
            else if (get && path.startsWith("/article/"))
                code = article(ex, path);
            else if (get && path.equals("/"))
                code = home(ex);
            else
                code = send(ex, 404, "text/plain", "Not found: " + method + " " + path + "\n");
        } catch (IllegalArgumentException e) {
            code = send(ex, 400, "text/plain", "Bad request: " + e.getMessage() + "\n");
        } catch (Exception e) {
            e.printStackTrace();
            code = send(ex, 500, "text/plain", "Error: " + e + "\n");
        }
        System.out.println(method + " " + ex.getRequestURI() + " -> " + code);
    }

    // ---- feeds

    private int feed(HttpExchange ex, String name) throws IOException {
        List<Item> items;
        try {
            items = readFeed(name);
        } catch (IOException e) {
            return send(ex, 500, JSON, errorJson("Feed " + name + " unreadable"));
        }
        if (items == null)
            return send(ex, 404, JSON, errorJson("Unknown feed: " + name));
        return send(ex, 200, JSON, feedJson(items, false));
    }

    /**
     * /mr: the named feeds' items, newest first (undated last), as one multi-site feed.
     * /pa: the same items as the JSON array Notifications.getScoredPlaces reads, highest score
     * (recorded reads) first, dates in seconds.
     */
    private int mixed(HttpExchange ex, boolean scored) throws IOException {
        List<Item> all = new ArrayList<Item>();
        for (String f : feedNames(ex)) {
            List<Item> items = readFeed(f);
            if (items != null)
                all.addAll(items);
        }
        final Map<String, Integer> score = new HashMap<String, Integer>();
        for (Item it : all)
            score.put(it.link, scored ? actionCount("read", it.link) : 0);
        Collections.sort(all, new Comparator<Item>() {
            @Override
            public int compare(Item a, Item b) {
                int c = Integer.compare(score.get(b.link), score.get(a.link));
                return c != 0 ? c : Long.compare(b.date, a.date);
            }
        });
        if (!scored) {
            if (all.isEmpty())
                return send(ex, 404, JSON, errorJson("No known feed in " + ex.getRequestURI().getRawQuery()));
            return send(ex, 200, JSON, feedJson(all.size() > MR_MAX ? all.subList(0, MR_MAX) : all, true));
        }
        StringBuilder sb = new StringBuilder("[");
        for (Item it : all) {
            sb.append(sb.length() > 1 ? ",{" : "{").append("\"title\":").append(jsonString(it.title))
                    .append(",\"link\":").append(jsonString(it.link));
            if (it.date > 0)
                sb.append(",\"date\":").append(it.date);
            field(sb, "img", it.img);
            field(sb, "mlink", it.mlink);
            field(sb, "newsfeed", it.channel);
            field(sb, "nfname", it.channel);
            sb.append(",\"score\":").append(score.get(it.link)).append('}');
        }
        return send(ex, 200, JSON, sb.append(']').toString());
    }

    /**
     * The answer FeedRunnable parses: pubdate is epoch seconds as a string ("0" = undated);
     * feedname, which makes the feed multi-site, only in the mixed feed. The code never reads
     * returnCode; its own fallbacks (failures) carry 0, so success is 1.
     */
    private static String feedJson(List<Item> items, boolean multisite) {
        StringBuilder sb = new StringBuilder("{\"returnCode\":1,\"returnMessage\":\"OK\",\"feed\":[");
        for (int i = 0; i < items.size(); i++) {
            Item it = items.get(i);
            sb.append(i > 0 ? ",{" : "{").append("\"title\":").append(jsonString(it.title))
                    .append(",\"link\":").append(jsonString(it.link))
                    .append(",\"pubdate\":").append(jsonString(String.valueOf(it.date)));
            field(sb, "img", it.img);
            field(sb, "content", it.content);
            field(sb, "summary", it.summary);
            if (multisite)
                field(sb, "feedname", it.channel);
            field(sb, "tag", it.tag);
            field(sb, "mlink", it.mlink);
            sb.append('}');
        }
        return sb.append("]}").toString();
    }

    /** The error form FeedRunnable builds itself: returnCode 0, one item titled with the message. */
    private static String errorJson(String msg) {
        return "{\"feed\":[{\"link\":\"\",\"title\":" + jsonString(msg) + "}],\"returnMessage\":" + jsonString(msg) + ",\"returnCode\":0}";
    }

    /** The feeds named by the f parameters; a full URL to /f/<feed> of this server names <feed>. */
    private static Set<String> feedNames(HttpExchange ex) {
        Set<String> names = new LinkedHashSet<String>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String kv : raw == null ? new String[0] : raw.split("&")) {
            if (!kv.startsWith("f="))
                continue;
            String f = URLDecoder.decode(kv.substring(2), StandardCharsets.UTF_8);
            int pos = f.lastIndexOf("/f/");
            f = pos >= 0 ? f.substring(pos + 3) : f;
            names.add(f.indexOf('?') >= 0 ? f.substring(0, f.indexOf('?')) : f);
        }
        return names;
    }

    /** The items of feedsDir/<name>.xml (RSS 2.0), read anew on every call; null when there is none. */
    List<Item> readFeed(String name) throws IOException {
        File file = new File(feedsDir, name + ".xml");
        if (!name.matches("[A-Za-z0-9_-]+") || !file.isFile())
            return null;
        Document doc;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            doc = dbf.newDocumentBuilder().parse(file);
        } catch (Exception e) {
            throw new IOException("Cannot parse " + file + ": " + e.getMessage(), e);
        }
        Element channel = (Element) doc.getElementsByTagName("channel").item(0);
        String channelTitle = channel == null ? null : text(channel, "title");
        List<Item> items = new ArrayList<Item>();
        NodeList nodes = doc.getElementsByTagName("item");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element e = (Element) nodes.item(i);
            Item it = new Item();
            it.channel = channelTitle != null ? channelTitle : name;
            it.title = text(e, "title") != null ? text(e, "title") : "";
            it.link = text(e, "link") != null ? text(e, "link") : "";
            it.summary = text(e, "description");
            it.tag = text(e, "category");
            it.date = parseDate(text(e, "pubDate"));
            for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (!(n instanceof Element))
                    continue;
                Element c = (Element) n;
                String ln = c.getLocalName(), ns = c.getNamespaceURI();
                if ("encoded".equals(ln) && ns != null && ns.startsWith("http://purl.org/rss/1.0/modules/content"))
                    it.content = c.getTextContent().trim();
                else if (it.img == null && "enclosure".equals(ln) && c.getAttribute("type").startsWith("image"))
                    it.img = c.getAttribute("url");
                else if (it.img == null && ("content".equals(ln) || "thumbnail".equals(ln)) && "http://search.yahoo.com/mrss/".equals(ns))
                    it.img = c.getAttribute("url");
                else if ("link".equals(ln) && ns != null && "amphtml".equals(c.getAttribute("rel")))
                    it.mlink = c.getAttribute("href");
            }
            items.add(it);
        }
        return items;
    }

    /** The trimmed text of e's first child element with this local name and no namespace. */
    private static String text(Element e, String localName) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && localName.equals(n.getLocalName()) && n.getNamespaceURI() == null)
                return n.getTextContent().trim();
        }
        return null;
    }

    /** An RFC 822 date as epoch seconds; 0 when missing or unreadable. */
    static long parseDate(String s) {
        if (s == null || s.isEmpty())
            return 0;
        try {
            return ZonedDateTime.parse(s, DateTimeFormatter.RFC_1123_DATE_TIME).toEpochSecond();
        } catch (Exception e) {
            System.out.println("Undated, cannot read pubDate: " + s);
            return 0;
        }
    }

    // ---- stats and tokens (bodies as utils/Utils.sendStats and notifications/Tokens send them)

    private int articleAction(HttpExchange ex) throws IOException {
        Map<String, String> body = fields(readBody(ex));
        if (body.get("action") == null || body.get("link") == null)
            throw new IllegalArgumentException("action and link are required");
        synchronized (this) {
            String key = body.get("action") + " " + body.get("link");
            actions.put(key, count(actions, key) + 1);
        }
        return send(ex, 200, JSON, OK);
    }

    private int token(HttpExchange ex) throws IOException {
        String raw = readBody(ex);
        Map<String, String> body = fields(raw);
        String token = body.get("token");
        if (token == null)
            throw new IllegalArgumentException("token is required");
        synchronized (this) {
            if (!"REC".equals(body.get("action"))) {
                if (body.get("oldtoken") != null)
                    tokens.remove(body.get("oldtoken"));
                tokens.put(token, raw);
            }
        }
        return send(ex, 200, JSON, OK);
    }

    // ---- files

    private int blacklist(HttpExchange ex) throws IOException {
        File f = new File(feedsDir, "blacklist.txt");
        if (!f.isFile())
            return send(ex, 404, "text/plain", "");
        TreeSet<String> hosts = new TreeSet<String>();
        for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty())
                hosts.add(line.trim());
        }
        return send(ex, 200, "text/plain", hosts.isEmpty() ? "" : String.join("\n", hosts) + "\n");
    }

    /** Only the number: AppConfig reads the whole answer with Integer.valueOf. */
    private int appVersion(HttpExchange ex) throws IOException {
        File f = new File(feedsDir, "appver.txt");
        if (!f.isFile())
            return send(ex, 404, "text/plain", "");
        String v = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).trim();
        return send(ex, 200, "text/plain", String.valueOf(Integer.parseInt(v)));
    }

    private int image(HttpExchange ex, String name) throws IOException {
        File f = new File(new File(feedsDir, "img"), name);
        if (!name.matches("[A-Za-z0-9_-]+\\.(png|jpg|gif)") || !f.isFile())
            return send(ex, 404, "text/plain", "No image " + name + "\n");
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".gif") ? "image/gif" : "image/jpeg";
        return send(ex, 200, type, Files.readAllBytes(f.toPath()));
    }

    /** /article/<feed>/<n> (and its /amp form, the items' mlink): a plain page for that item. */
    private int article(HttpExchange ex, String path) throws IOException {
        String p = path.endsWith("/amp") ? path.substring(0, path.length() - 4) : path;
        String[] parts = p.split("/");
        List<Item> items = parts.length == 4 ? readFeed(parts[2]) : null;
        for (Item it : items != null ? items : new ArrayList<Item>()) {
            if (!it.link.endsWith(p))
                continue;
            String date = it.date > 0 ? " - " + DateTimeFormatter.RFC_1123_DATE_TIME.format(
                    ZonedDateTime.ofInstant(Instant.ofEpochSecond(it.date), ZoneOffset.UTC)) : "";
            return send(ex, 200, "text/html", "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                    + "<meta name=\"viewport\" content=\"width=device-width\"><title>" + escapeHtml(it.title) + "</title></head>"
                    + "<body><h1>" + escapeHtml(it.title) + "</h1><p><small>" + escapeHtml(it.channel + date) + "</small></p>"
                    + (it.img != null ? "<img src=\"" + escapeHtml(it.img) + "\" alt=\"\">" : "")
                    + "<div>" + (it.content != null ? it.content : it.summary != null ? it.summary : "") + "</div></body></html>");
        }
        return send(ex, 404, "text/html", "<!DOCTYPE html><html><body><h1>Article not found</h1></body></html>");
    }

    /** The app's web page (AppWebPage): the sample feeds this server holds. */
    private int home(HttpExchange ex) throws IOException {
        StringBuilder sb = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>News</title></head><body><h1>Feeds</h1><ul>");
        for (String f : new TreeSet<String>(Arrays.asList(feedsDir.list())))
            if (f.endsWith(".xml"))
                sb.append("<li><a href=\"/f/").append(escapeHtml(f.substring(0, f.length() - 4))).append("\">").append(escapeHtml(f)).append("</a></li>");
        return send(ex, 200, "text/html", sb.append("</ul></body></html>").toString());
    }

    // ---- HTTP and JSON helpers

    private static int send(HttpExchange ex, int code, String type, String body) throws IOException {
        return send(ex, code, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    /** Text answers are gzipped when the client asks (the app's getURL inflates them itself). */
    private static int send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
        if (!type.startsWith("image/") && accept != null && accept.contains("gzip") && body.length > 0) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            GZIPOutputStream gz = new GZIPOutputStream(bos);
            gz.write(body);
            gz.close();
            body = bos.toByteArray();
            ex.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
        return code;
    }

    private static String readBody(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Matches "key": followed by a JSON string or a bare value (number, true, false, null). */
    private static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[-\\w.+]+)");

    /**
     * The fields of a flat JSON object (the app's /as and /token bodies; arrays such as "feeds"
     * are skipped) as strings, JSON escapes undone. Anything but an object is a bad request.
     */
    static Map<String, String> fields(String json) {
        String t = json.trim();
        if (!t.startsWith("{") || !t.endsWith("}"))
            throw new IllegalArgumentException("a JSON object is expected");
        Map<String, String> m = new HashMap<String, String>();
        Matcher mt = FIELD.matcher(t);
        while (mt.find()) {
            if (mt.group(3) == null) {
                if (!"null".equals(mt.group(2)))
                    m.put(mt.group(1), mt.group(2));
                continue;
            }
            String v = mt.group(3);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < v.length(); i++) {
                char c = v.charAt(i);
                if (c == '\\' && i + 1 < v.length()) {
                    char e = v.charAt(++i);
                    if (e == 'u' && i + 4 < v.length()) {
                        c = (char) Integer.parseInt(v.substring(i + 1, i + 5), 16);
                        i += 4;
                    } else {
                        c = e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e == 'b' ? '\b' : e == 'f' ? '\f' : e;
                    }
                }
                sb.append(c);
            }
            m.put(mt.group(1), sb.toString());
        }
        return m;
    }

    /** Appends ,"name":"value" when value is not null. */
    private static void field(StringBuilder sb, String name, String value) {
        if (value != null)
            sb.append(",\"").append(name).append("\":").append(jsonString(value));
    }

    /** s as a JSON string literal. */
    static String jsonString(String s) {
        StringBuilder sb = new StringBuilder(s.length() + 2).append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\')
                sb.append('\\').append(c);
            else if (c == '\n')
                sb.append("\\n");
            else if (c < 0x20 || c == 0x2028 || c == 0x2029)
                sb.append(String.format("\\u%04x", (int) c));
            else
                sb.append(c);
        }
        return sb.append('"').toString();
    }

    /** s escaped for HTML text and attributes. */
    private static String escapeHtml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
