// Stand-in for PicoRSS's own proxy server (the app POSTs a binary request to PicoRSS-Server-URL
// and reads a binary reply). This one runs on loopback only: it fetches feeds and pages only from
// http://127.0.0.1 / localhost, serves the test content of stubs/www at /www/ (the app's own help
// and support addresses are answered from stubs/www/help), and answers the request codes the app
// sends (layouts as read by RequestThread and PicoRSS.onResult).
package proxy;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public final class ProxyServer {
    static final boolean VERBOSE = Boolean.getBoolean("proxy.verbose");

    private final HttpServer http;
    private final ExecutorService pool;
    final Path root;      // the stubs folder: www/, server/feeds.txt, tweets.txt
    final String base;    // http://127.0.0.1:PORT

    private ProxyServer(int port, Path root) throws IOException {
        this.root = root.toAbsolutePath().normalize();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "proxy"); t.setDaemon(true); return t; });
        http.setExecutor(pool); // several threads: a request may fetch /www/ from this same server
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        http.createContext("/Pico", this::onApp);
        http.createContext("/www/", this::onWww);
    }

    /** Starts on the given port (0 = any free port) with stubs folder from -Dproxy.root (default "stubs"). */
    public static ProxyServer start(int port) throws IOException {
        return start(port, Paths.get(System.getProperty("proxy.root", "stubs")));
    }

    public static ProxyServer start(int port, Path stubsDir) throws IOException {
        ProxyServer s = new ProxyServer(port, stubsDir);
        s.http.start();
        return s;
    }

    public int getPort() { return http.getAddress().getPort(); }

    /** The URL to give the app as PicoRSS-Server-URL. */
    public String getServerUrl() { return base + "/Pico/"; }

    public String getBaseUrl() { return base; }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        ProxyServer s = args.length > 1 ? start(port, Paths.get(args[1])) : start(port);
        System.out.println("PicoRSS proxy stand-in: PicoRSS-Server-URL=" + s.getServerUrl()
                + "  test content: " + s.base + "/www/");
    }

    // ---------------------------------------------------------------- the app's requests

    /** The request header written by RequestThread's constructor, and the stream after it. */
    static final class Req {
        byte code;
        String sid;
        int width, height;
        boolean images;                                      // cacheable: false when the phone wants no images
        DataInputStream in;
    }

    static Req readHeader(DataInputStream in) throws IOException {
        Req r = new Req();
        r.in = in;
        in.readInt(); in.readInt(); in.readInt();           // 22, 1, 40
        r.sid = in.readUTF();                                // settings.sessionId (session id)
        r.width = in.readInt(); r.height = in.readInt();    // canvas size
        for (int i = 0; i < 4; i++) in.readBoolean();       // pointer, motion, repeat, isColor
        in.readInt(); in.readInt(); in.readInt();            // numColors, form width, form height
        in.readInt();                                        // settings.offset
        in.readBoolean(); in.readBoolean(); r.images = in.readBoolean(); // gif, jpeg supported, cacheable
        in.readByte();                                       // flags
        r.code = in.readByte();
        int n = in.readInt();                                // MMAPI content types (settings.contentTypes)
        for (int i = 0; i < n; i++) in.readUTF();
        in.readBoolean(); in.readBoolean(); in.readByte();   // identifyAsFirefox, cookiesEnabled, deviceType
        for (int i = 0; i < 8; i++) in.readBoolean();       // fullScreen, saveFormData, 5 cache flags, dark
        in.readInt(); in.readBoolean(); in.readBoolean();    // refreshMinutes, showAnimatedGifs, javaScriptEnabled
        return r;
    }

    /** loadUrl(): the url, and for event:// urls a count of (name, query) pairs. */
    static String readLoadUrl(DataInputStream in) throws IOException {
        String url = in.readUTF();
        if (url.startsWith("event://")) {
            int n = in.readInt();
            for (int i = 0; i < n; i++) { in.readUTF(); in.readUTF(); }
        }
        return url;
    }

    private void onApp(HttpExchange ex) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        String sid = null;
        try (InputStream body = ex.getRequestBody()) {
            Req r = readHeader(new DataInputStream(new ByteArrayInputStream(body.readAllBytes())));
            if (r.sid.isEmpty()) sid = newSessionId();
            if (VERBOSE) System.err.println("proxy: request " + r.code);
            answer(r, out);
        } catch (EOFException e) {
            buf.reset(); // a short request: empty reply
        } catch (Exception e) {
            if (VERBOSE) e.printStackTrace();
            buf.reset();
        }
        out.flush();
        byte[] reply = buf.toByteArray();
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        if (sid != null) ex.getResponseHeaders().set("X-PICOSID", sid);
        send(ex, 200, reply);
    }

    private void answer(Req r, DataOutputStream out) throws IOException {
        DataInputStream in = r.in;
        switch (r.code) {
            case 31 -> init(r, out);
            case 29 -> { String url = in.readUTF(); int off = in.readInt(), rows = in.readInt();
                         Feeds.headlines(this, List.of(url), off, rows, false, out); }
            case 33 -> { int off = in.readInt(), rows = in.readInt(), n = in.readInt();
                         List<String> urls = new ArrayList<>();
                         for (int i = 0; i < n; i++) urls.add(in.readUTF());
                         Feeds.headlines(this, urls, off, rows, true, out); }
            case 34 -> Feeds.check(this, in.readUTF(), out);
            case 35 -> Feeds.search(this, URLDecoder.decode(in.readUTF(), StandardCharsets.UTF_8), out);
            case 36 -> Feeds.top(this, out);
            case 37 -> Feeds.random(this, out);
            case 32 -> { String title = in.readUTF(); page(r, readLoadUrl(in), null, title, out); }
            case 5 -> page(r, readLoadUrl(in), null, null, out);
            case 10 -> { String action = in.readUTF(); page(r, action, in.readUTF(), null, out); }
            case 17 -> { in.readBoolean(); fileBytes(in.readUTF(), out); }
            case 23 -> fileBytes(in.readUTF(), out);
            case 18 -> { in.readBoolean(); String url = readLoadUrl(in); Ocr.run(this, url, in.readUTF(), out); }
            case 30 -> tweet(in.readUTF(), in.readUTF(), out);
            default -> { } // unknown: empty reply (the app goes back to its main menu)
        }
    }

    /** 31: byte, skip=false, redirect=false, int length, logo PNG, two strings. */
    private void init(Req r, DataOutputStream out) throws IOException {
        r.in.readUTF(); // "<PicoRSS>"
        // The logo sent here is a plain white image, half the canvas width by a quarter of its
        // height, with at least 16 pixels on each side; a 100 by 40 canvas gives 50 by 16.
        int w = Math.max(16, r.width / 2), h = Math.max(16, r.height / 4);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, w, h);
        g.dispose();
        byte[] png = png(img);
        out.writeByte(0);
        out.writeBoolean(false);
        out.writeBoolean(false);
        out.writeInt(png.length);
        out.write(png);
        out.writeUTF("PicoRSS proxy stand-in");
        out.writeUTF(base + "/www/");
    }

    /** 17 and 23: true, length, bytes; or false. */
    private void fileBytes(String url, DataOutputStream out) throws IOException {
        Resp f = fetchOrNull(url, null);
        if (f == null || f.status >= 400) { out.writeBoolean(false); return; }
        out.writeBoolean(true);
        out.writeInt(f.body.length);
        out.write(f.body);
    }

    /** 30: the stand-in for posting a tweet appends account and text to tweets.txt (or -Dproxy.tweets=FILE). */
    private void tweet(String account, String text, DataOutputStream out) throws IOException {
        Page p = new Page(this, out, 0, base);
        if (text.isBlank()) {
            p.title("Tweet not posted");
            p.text("There was nothing to post.", 0);
            return;
        }
        String line = java.time.Instant.now() + "\t" + account + "\t" + text.replace('\n', ' ') + "\n";
        synchronized (this) {
            Files.writeString(Paths.get(System.getProperty("proxy.tweets", root.resolve("tweets.txt").toString())), line, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        p.title("Tweet posted");
        p.text("Posted" + (account.isEmpty() ? "" : " as " + account) + ":", 1);
        p.text("\n" + text, 0);
    }

    /** 5, 10, 32: fetch a page (POST when a form body is given) and send it as page elements. */
    private void page(Req r, String url, String form, String articleTitle, DataOutputStream out) throws IOException {
        Resp f;
        try {
            f = fetch(url, form);
        } catch (IOException e) {
            Page p = new Page(this, out, r.width, url);
            p.title("Error");
            p.text(e.getMessage(), 0);
            return;
        }
        Page p = new Page(this, out, r.width, f.url.toString()); // relative links resolve against the final URL
        String type = f.type;
        if (type.startsWith("image/")) {
            p.title(fileName(f.url));
            p.image(f.body, f.url.toString(), "");
        } else if (type.startsWith("audio/") || type.startsWith("video/")) {
            p.text("Media: " + f.type + ", " + f.body.length + " bytes", 0);
            p.media(f.url.toString());
        } else if (type.contains("html")) {
            p.images = r.images;
            p.html(decode(f.body, type), articleTitle == null);
        } else {
            Feeds.Feed feed = type.contains("xml") || type.contains("rss") || type.contains("atom")
                    ? Feeds.parse(f.body, f.url) : null;
            if (feed != null) {
                p.title(feed.title());
                if (!feed.description().isEmpty()) p.text(feed.description() + "\n", 2);
                for (Feeds.Item it : feed.items()) p.link(it.title() + "\n", it.link(), 0);
            } else if (type.startsWith("text/") || type.contains("xml")) {
                p.title(fileName(f.url));
                p.text(decode(f.body, type), 0);
            } else {
                p.title(fileName(f.url));
                p.text("This file (" + type + ", " + f.body.length + " bytes) cannot be shown.", 0);
            }
        }
    }

    // ---------------------------------------------------------------- fetching (loopback only)

    record Resp(int status, String type, byte[] body, URI url) { }

    /** The app's urlEncode leaves "<>\^`{|} and non-ASCII in form queries: percent-encode them (UTF-8). */
    static String quote(String url) {
        StringBuilder b = new StringBuilder();
        for (byte c : url.trim().getBytes(StandardCharsets.UTF_8)) {
            if (c > ' ' && c < 127 && "\"<>\\^`{|}".indexOf(c) < 0) b.append((char) c);
            else b.append(String.format("%%%02X", c & 0xff));
        }
        return b.toString();
    }

    static URI checkUrl(String url) throws IOException {
        URI u;
        try {
            u = new URI(quote(url)).normalize();
        } catch (URISyntaxException e) {
            throw new IOException("Not a valid address: " + url);
        }
        String host = u.getHost() == null ? "" : u.getHost().toLowerCase(Locale.ROOT);
        if (!"http".equalsIgnoreCase(u.getScheme())
                || !(host.equals("127.0.0.1") || host.equals("localhost") || host.equals("[::1]") || host.equals("::1")))
            throw new IOException("The stand-in proxy only fetches http://127.0.0.1 and http://localhost addresses, not " + url);
        return u;
    }

    private static final Pattern OWN_PAGE = Pattern.compile(
            "(?i)http://(?:proxy\\.feedhost\\.example/reader/3\\.0/([\\w-]+\\.html)|support/?)");

    /** The product server's own pages (the app's help and support) are its files in www/help/. */
    String ownPage(String url) {
        Matcher m = OWN_PAGE.matcher(url.trim());
        return m.matches() ? base + "/www/help/" + (m.group(1) == null ? "support.html" : m.group(1)) : url;
    }

    /** GET (or POST the form body) a loopback URL, following up to 5 loopback redirects. */
    Resp fetch(String url, String form) throws IOException {
        URI u = checkUrl(ownPage(url));
        for (int hop = 0; hop < 6; hop++) {
            HttpURLConnection c = (HttpURLConnection) u.toURL().openConnection(Proxy.NO_PROXY);
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(10000);
            c.setReadTimeout(20000);
            c.setRequestProperty("User-Agent", "PicoRSS-proxy-stand-in");
            if (form != null) {
                c.setDoOutput(true);
                c.setRequestMethod("POST");
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream o = c.getOutputStream()) { o.write(form.getBytes(StandardCharsets.UTF_8)); }
            }
            int status = c.getResponseCode();
            String loc = c.getHeaderField("Location");
            if (status >= 300 && status < 400 && loc != null) {
                u = checkUrl(u.resolve(loc).toString());
                if (status != 307 && status != 308) form = null;
                c.disconnect();
                continue;
            }
            InputStream s = status >= 400 ? c.getErrorStream() : c.getInputStream();
            byte[] body = s == null ? new byte[0] : s.readNBytes(16 << 20);
            if (s != null) s.close();
            String type = c.getContentType() == null ? "application/octet-stream" : c.getContentType().toLowerCase(Locale.ROOT);
            return new Resp(status, type, body, u);
        }
        throw new IOException("Too many redirects: " + url);
    }

    Resp fetchOrNull(String url, String form) {
        try {
            return fetch(url, form);
        } catch (IOException e) {
            return null;
        }
    }

    private static final Pattern CHARSET = Pattern.compile("charset=[\"']?([-\\w.:]+)", Pattern.CASE_INSENSITIVE);

    /** Text of a body: charset from the content type, else from a meta tag, else UTF-8. */
    static String decode(byte[] body, String type) {
        Matcher m = CHARSET.matcher(type);
        if (!m.find()) {
            m = CHARSET.matcher(new String(body, 0, Math.min(body.length, 2048), StandardCharsets.ISO_8859_1));
            if (!m.find()) m = null;
        }
        try {
            return new String(body, m == null ? StandardCharsets.UTF_8 : Charset.forName(m.group(1)));
        } catch (Exception e) {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    static String fileName(URI u) {
        String p = u.getPath() == null ? "" : u.getPath();
        String n = p.substring(p.lastIndexOf('/') + 1);
        return n.isEmpty() ? u.toString() : n;
    }

    static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(img, "png", o);
        return o.toByteArray();
    }

    /** Scales an image down to the given width (as PNG); anything unreadable is passed on as is. */
    static byte[] fit(byte[] b, int maxW) {
        try {
            BufferedImage im = ImageIO.read(new ByteArrayInputStream(b));
            if (maxW <= 0 || im == null || im.getWidth() <= maxW) return b;
            int h = Math.max(1, im.getHeight() * maxW / im.getWidth());
            BufferedImage s = new BufferedImage(maxW, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = s.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(im, 0, 0, maxW, h, null);
            g.dispose();
            return png(s);
        } catch (Exception e) {
            return b;
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    private static String newSessionId() {
        return Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE);
    }

    // ---------------------------------------------------------------- stubs/www and its form echo

    private void onWww(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.equals("/www/echo")) { echo(ex); return; }
        Path www = root.resolve("www");
        Path f = www.resolve(path.substring("/www/".length())).normalize();
        if (Files.isDirectory(f)) f = f.resolve("index.html");
        if (!f.startsWith(www) || !Files.isRegularFile(f)) {
            ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            send(ex, 404, "<html><head><title>Not found</title></head><body><p>Not found: "
                    + esc(path) + "</p></body></html>");
            return;
        }
        ex.getResponseHeaders().set("Content-Type", typeOf(f.getFileName().toString()));
        send(ex, 200, Files.readAllBytes(f));
    }

    private static String typeOf(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        return switch (ext) {
            case "html", "htm" -> "text/html; charset=utf-8";
            case "rss" -> "application/rss+xml; charset=utf-8";
            case "atom" -> "application/atom+xml; charset=utf-8";
            case "xml" -> "application/xml; charset=utf-8";
            case "txt" -> "text/plain; charset=utf-8";
            case "png" -> "image/png";
            case "gif" -> "image/gif";
            case "jpg", "jpeg" -> "image/jpeg";
            case "wav" -> "audio/x-wav";
            case "mp3" -> "audio/mpeg";
            case "mid", "midi" -> "audio/midi";
            case "3gp" -> "video/3gpp";
            default -> "application/octet-stream";
        };
    }

    /** /www/echo: a page listing the fields of the submitted form (GET query or POST body). */
    private void echo(HttpExchange ex) throws IOException {
        String q = ex.getRequestMethod().equalsIgnoreCase("POST")
                ? new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                : Objects.toString(ex.getRequestURI().getRawQuery(), "");
        StringBuilder b = new StringBuilder("<html><head><title>Form received</title></head><body>");
        b.append("<h1>Form received</h1><p>Method: ").append(esc(ex.getRequestMethod())).append("</p><ul>");
        for (String pair : q.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8);
            String v = i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8);
            b.append("<li>").append(esc(k)).append(" = ").append(esc(v)).append("</li>");
        }
        b.append("</ul><p><a href=\"index.html\">Back to the index</a></p></body></html>");
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        send(ex, 200, b.toString());
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        send(ex, status, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(body); }
    }
}
