// Stand-in for the proxy server's feed side: reads RSS 2.0 / RSS 1.0 / Atom with the JDK's XML
// parser and answers the headline requests (29, 33), the feed check (34) and the feed catalogue
// (35 search, 36 top ten, 37 ten at random) from the data file stubs/server/feeds.txt.
package proxy;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

final class Feeds {
    record Item(String title, String link, long time) { }

    record Feed(String title, String description, List<Item> items) { }

    /** Parses an RSS or Atom document; null when it is not one. Relative links resolve against base. */
    static Feed parse(byte[] xml, URI base) {
        Document doc;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            f.setFeature("http://xml.org/sax/features/external-general-entities", false);
            f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            f.setExpandEntityReferences(false);
            javax.xml.parsers.DocumentBuilder b = f.newDocumentBuilder();
            b.setErrorHandler(new org.xml.sax.helpers.DefaultHandler()); // no messages on stderr for non-feeds
            doc = b.parse(new ByteArrayInputStream(xml));
        } catch (Exception e) {
            return null;
        }
        Element root = doc.getDocumentElement();
        String kind = root.getLocalName() == null ? root.getTagName() : root.getLocalName();
        boolean atom = kind.equals("feed");
        Element channel = atom ? root : child(root, "channel");
        if (!atom && !kind.equals("rss") && !kind.equals("RDF") || channel == null) return null;
        List<Item> items = new ArrayList<>();
        for (Element e : children(kind.equals("rss") ? channel : root, atom ? "entry" : "item")) {
            String link = atom ? atomLink(e) : text(child(e, "link"));
            if (link.isEmpty() && child(e, "guid") != null && !"false".equals(child(e, "guid").getAttribute("isPermaLink")))
                link = text(child(e, "guid"));
            if (link.isEmpty()) continue;
            link = base.resolve(link.replace(" ", "%20")).toString();
            String title = text(child(e, "title"));
            items.add(new Item(title.isEmpty() ? link : title, link,
                    date(text(child(e, atom ? "updated" : "pubDate")), text(child(e, atom ? "published" : "date")))));
        }
        String title = text(child(channel, "title"));
        String desc = text(child(channel, atom ? "subtitle" : "description"));
        return new Feed(title.isEmpty() ? base.toString() : title, desc, items);
    }

    private static Element child(Element parent, String local) {
        List<Element> l = children(parent, local);
        return l.isEmpty() ? null : l.get(0);
    }

    private static List<Element> children(Element parent, String local) {
        List<Element> l = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element e && local.equals(e.getLocalName() == null ? e.getTagName() : e.getLocalName()))
                l.add(e);
        return l;
    }

    /** Element text with any markup removed (Atom titles may be escaped HTML). */
    private static String text(Element e) {
        if (e == null) return "";
        String t = e.getTextContent();
        if (t.indexOf('<') >= 0) t = Page.entities(t.replaceAll("<[^>]*>", ""));
        return t.replaceAll("\\s+", " ").trim();
    }

    private static String atomLink(Element entry) {
        String any = "";
        for (Element l : children(entry, "link")) {
            String rel = l.getAttribute("rel");
            if (rel.isEmpty() || rel.equals("alternate")) return l.getAttribute("href").trim();
            if (any.isEmpty()) any = l.getAttribute("href").trim();
        }
        return any;
    }

    /** Milliseconds of an RFC 822 or ISO 8601 date; Long.MIN_VALUE when there is none. */
    private static long date(String... texts) {
        for (String s : texts) {
            if (s.isEmpty()) continue;
            try {
                return ZonedDateTime.parse(s, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
            } catch (Exception ignored) { }
            try {
                return OffsetDateTime.parse(s).toInstant().toEpochMilli();
            } catch (Exception ignored) { }
        }
        return Long.MIN_VALUE;
    }

    static Feed load(ProxyServer srv, String url) {
        ProxyServer.Resp r = srv.fetchOrNull(url, null);
        return r == null || r.status() >= 400 ? null : parse(r.body(), r.url());
    }

    /** 29 and 33: (title, link) pairs from offset, at most rows of them (0 = all); merged newest first for 33. */
    static void headlines(ProxyServer srv, List<String> urls, int offset, int rows, boolean merge, DataOutputStream out)
            throws IOException {
        List<Item> all = new ArrayList<>();
        for (String u : urls) {
            Feed f = load(srv, u);
            if (f != null) all.addAll(f.items());
        }
        if (merge) all.sort(Comparator.comparingLong(Item::time).reversed()); // stable: undated keep feed order
        int end = rows <= 0 ? all.size() : (int) Math.min(all.size(), (long) Math.max(0, offset) + rows);
        for (int i = Math.max(0, offset); i < end; i++) {
            out.writeUTF(clip(all.get(i).title()));
            out.writeUTF(all.get(i).link());
        }
    }

    /** 34: whether the URL is a feed; if so its description, then its title. */
    static void check(ProxyServer srv, String url, DataOutputStream out) throws IOException {
        Feed f = load(srv, url);
        out.writeBoolean(f != null);
        if (f == null) return;
        out.writeUTF(clip(f.description().isEmpty() ? f.items().size() + " articles" : f.description()));
        out.writeUTF(clip(f.title()));
    }

    private static String clip(String s) { return s.length() > 2000 ? s.substring(0, 2000) : s; }

    // ------------------------------------------------------------ the catalogue

    /** Catalogue lines: title | url (or a path on this server) | keywords. */
    static List<String[]> catalogue(ProxyServer srv) throws IOException {
        Path p = srv.root.resolve("server").resolve("feeds.txt");
        List<String[]> l = new ArrayList<>();
        if (!Files.exists(p)) return l;
        for (String line : Files.readAllLines(p, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.trim().startsWith("#")) continue;
            String[] f = line.split("\\|", 3);
            if (f.length < 2) continue;
            String url = f[1].trim();
            if (url.startsWith("/")) url = srv.base + url;
            l.add(new String[] {f[0].trim(), url, f.length > 2 ? f[2].trim() : ""});
        }
        return l;
    }

    private static void results(List<String[]> l, DataOutputStream out) throws IOException {
        for (String[] e : l) {
            out.writeUTF(e[0]);
            out.writeUTF(e[1]);
        }
    }

    /** 35: entries whose title or keywords contain every word of the query. */
    static void search(ProxyServer srv, String query, DataOutputStream out) throws IOException {
        String[] words = query.toLowerCase(Locale.ROOT).trim().split("\\s+");
        List<String[]> hits = new ArrayList<>();
        for (String[] e : catalogue(srv)) {
            String hay = (e[0] + " " + e[2]).toLowerCase(Locale.ROOT);
            if (Arrays.stream(words).allMatch(hay::contains)) hits.add(e);
        }
        results(hits, out);
    }

    /** 36: the first ten entries. */
    static void top(ProxyServer srv, DataOutputStream out) throws IOException {
        List<String[]> l = catalogue(srv);
        results(l.subList(0, Math.min(10, l.size())), out);
    }

    /** 37: ten entries at random. */
    static void random(ProxyServer srv, DataOutputStream out) throws IOException {
        List<String[]> l = catalogue(srv);
        Collections.shuffle(l);
        results(l.subList(0, Math.min(10, l.size())), out);
    }
}
