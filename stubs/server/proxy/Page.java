// Stand-in for the proxy server's page conversion: turns HTML into the element stream that
// PicoRSS.showContent reads (1 text, 3 image, 4 link, 5 title, 10/11/12 form, 13 phone link,
// 14 media, 18 link list).
package proxy;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Page {
    static final int LIST_MIN = 4; // this many links in a row, with no text between, become a link list

    private final ProxyServer srv;
    private final DataOutputStream out;
    private final int width;
    private URI base;
    boolean images = true; // false: the page's <img> elements are left out

    Page(ProxyServer srv, DataOutputStream out, int width, String url) {
        this.srv = srv;
        this.out = out;
        this.width = width;
        try {
            base = new URI(url);
        } catch (Exception e) {
            base = URI.create(srv.base + "/");
        }
    }

    // ------------------------------------------------------------ elements

    void title(String t) throws IOException { out.writeByte(5); out.writeUTF(clip(t, 200)); }

    /** Element 1; a leading/trailing "\n" makes the app break the line before/after it. */
    void text(String t, int style) throws IOException {
        for (int i = 0; i < t.length(); i += 8000) {
            out.writeByte(1);
            out.writeByte(style);
            out.writeUTF(t.substring(i, Math.min(t.length(), i + 8000)));
        }
    }

    void link(String text, String url, int style) throws IOException {
        out.writeByte(4);
        out.writeBoolean(false); // true would make it an "advertisement" opened outside the app
        out.writeUTF(clip(text, 1000));
        out.writeUTF(url);
        out.writeByte(style);
    }

    void phone(String text, String telUrl) throws IOException { out.writeByte(13); out.writeUTF(clip(text, 1000)); out.writeUTF(telUrl); }

    void media(String url) throws IOException { out.writeByte(14); out.writeUTF(url); }

    /** Element 3, not lazy, not an ad banner: bytes, the image's URL (for Fullsize/Zoom/OCR), its link. */
    void image(byte[] bytes, String url, String link) throws IOException {
        out.writeByte(3);
        out.writeBoolean(false);
        out.writeBoolean(false);
        out.writeInt(bytes.length);
        out.write(bytes);
        out.writeUTF(url);
        out.writeUTF(link);
    }

    void linkList(List<String[]> links) throws IOException {
        out.writeByte(18);
        out.writeInt(links.size());
        for (String[] l : links) {
            out.writeBoolean(false);
            out.writeUTF(clip(l[0], 1000));
            out.writeUTF(l[1]);
            out.writeByte(0);
        }
    }

    private static String clip(String s, int n) { return s.length() > n ? s.substring(0, n) : s; }

    // ------------------------------------------------------------ HTML walker

    private static final Pattern TAG = Pattern.compile("<(/?)([a-zA-Z][a-zA-Z0-9]*)((?:[^>\"']|\"[^\"]*\"|'[^']*')*)>");
    private static final Pattern ATTR = Pattern.compile("([a-zA-Z_:][-a-zA-Z0-9_:.]*)(?:\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s\"'>]+)))?");
    private static final Pattern ENTITY = Pattern.compile("&(#[xX][0-9a-fA-F]+|#[0-9]+|[a-zA-Z]+);");
    private static final Map<String, String> ENTITIES = Map.ofEntries(Map.entry("amp", "&"), Map.entry("lt", "<"),
            Map.entry("gt", ">"), Map.entry("quot", "\""), Map.entry("apos", "'"), Map.entry("nbsp", " "),
            Map.entry("copy", "\u00a9"), Map.entry("reg", "\u00ae"), Map.entry("mdash", "\u2014"),
            Map.entry("ndash", "\u2013"), Map.entry("hellip", "\u2026"), Map.entry("lsquo", "\u2018"),
            Map.entry("rsquo", "\u2019"), Map.entry("ldquo", "\u201c"), Map.entry("rdquo", "\u201d"),
            Map.entry("euro", "\u20ac"), Map.entry("pound", "\u00a3"), Map.entry("middot", "\u00b7"));
    private static final Set<String> BLOCK = Set.of("p", "div", "br", "h1", "h2", "h3", "h4", "h5", "h6", "li",
            "ul", "ol", "tr", "table", "hr", "blockquote", "pre", "section", "article", "header", "footer",
            "nav", "dl", "dt", "dd", "center", "address", "figure", "figcaption", "main", "aside");
    private static final Set<String> BOLD = Set.of("b", "strong", "h1", "h2", "h3", "h4", "h5", "h6", "th");
    private static final Set<String> ITALIC = Set.of("i", "em", "cite", "var", "dfn");

    static String entities(String s) {
        if (s.indexOf('&') < 0) return s;
        Matcher m = ENTITY.matcher(s);
        StringBuilder b = new StringBuilder();
        while (m.find()) {
            String e = m.group(1), r;
            if (e.startsWith("#")) {
                try {
                    int cp = e.length() > 1 && (e.charAt(1) == 'x' || e.charAt(1) == 'X')
                            ? Integer.parseInt(e.substring(2), 16) : Integer.parseInt(e.substring(1));
                    r = new String(Character.toChars(cp));
                } catch (Exception x) {
                    r = m.group();
                }
            } else {
                r = ENTITIES.getOrDefault(e, m.group());
            }
            m.appendReplacement(b, Matcher.quoteReplacement(r));
        }
        return m.appendTail(b).toString();
    }

    private static Map<String, String> attrs(String s) {
        Map<String, String> a = new HashMap<>();
        Matcher m = ATTR.matcher(s);
        while (m.find()) {
            String v = m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4);
            a.putIfAbsent(m.group(1).toLowerCase(Locale.ROOT), v == null ? "" : entities(v));
        }
        return a;
    }

    // walker state
    private final StringBuilder text = new StringBuilder();  // text not yet sent
    private int textStyle;
    private boolean breakPending;                              // next text/link starts a new line
    private final List<String[]> run = new ArrayList<>();      // links in a row: text, url, break
    private int bold, italic;
    private String href;                                       // inside <a href>
    private StringBuilder linkText;
    private boolean linkHadImage, wantTitle, inForm;
    private StringBuilder titleText, capture;                  // <title>, and textarea/option/button
    private Map<String, String> captureAttrs;
    private String selName;
    private boolean selMultiple;
    private final List<String[]> options = new ArrayList<>();  // value, text, selected
    private final Map<String, List<String[]>> radios = new LinkedHashMap<>();

    /** Sends the page: its title (unless sendTitle is false), text, links, images, forms. */
    void html(String html, boolean sendTitle) throws IOException {
        wantTitle = sendTitle;
        int i = 0, n = html.length();
        Matcher tag = TAG.matcher(html);
        while (i < n) {
            int lt = html.indexOf('<', i);
            if (lt < 0) lt = n;
            if (lt > i) onText(entities(html.substring(i, lt)));
            if (lt >= n) break;
            if (html.startsWith("<!--", lt)) {
                int e = html.indexOf("-->", lt + 4);
                i = e < 0 ? n : e + 3;
            } else if (html.startsWith("<!", lt) || html.startsWith("<?", lt)) {
                int e = html.indexOf('>', lt);
                i = e < 0 ? n : e + 1;
            } else if (tag.region(lt, n).lookingAt()) {
                String name = tag.group(2).toLowerCase(Locale.ROOT);
                i = tag.end();
                if (tag.group(1).isEmpty() && (name.equals("script") || name.equals("style"))) {
                    int e = html.toLowerCase(Locale.ROOT).indexOf("</" + name, i);
                    i = e < 0 ? n : e;
                } else if (tag.group(1).isEmpty()) {
                    start(name, attrs(tag.group(3)));
                } else {
                    end(name);
                }
            } else {
                onText("<");
                i = lt + 1;
            }
        }
        flushRun();
        flushText();
        if (inForm) end("form");
    }

    private void onText(String s) throws IOException {
        if (titleText != null) { titleText.append(s); return; }
        if (capture != null) { capture.append(s); return; }
        s = s.replaceAll("\\s+", " ");
        if (href != null) { linkText.append(s); return; }
        if (!run.isEmpty()) {
            if (s.matches("[\\s|\u00b7\u2022,/\\-\u2013\u2014\\[\\]()]*")) return; // separators keep a run going
            flushRun();
        }
        if (s.isBlank() && text.length() == 0) return;
        int style = (bold > 0 ? 1 : 0) | (italic > 0 ? 2 : 0);
        if (style != textStyle && !text.toString().isBlank()) flushText();
        textStyle = style;
        if (text.length() > 0 && text.charAt(text.length() - 1) == ' ' && s.startsWith(" ")) s = s.substring(1);
        text.append(s);
    }

    private void flushText() throws IOException {
        if (!text.toString().isBlank()) {
            text(breakPending ? "\n" + text : text.toString(), textStyle);
            breakPending = false;
        }
        text.setLength(0);
    }

    private void lineBreak() throws IOException {
        if (href != null) { linkText.append(' '); return; }
        if (!text.toString().isBlank()) {
            text.append('\n');
            flushText();
        } else {
            breakPending = true;
        }
    }

    private void flushRun() throws IOException {
        if (run.size() >= LIST_MIN) {
            linkList(run);
            breakPending = true;
        } else {
            for (String[] l : run) link(("1".equals(l[2]) ? "\n" : "") + l[0], l[1], 0);
        }
        run.clear();
    }

    /** Absolute form of a reference on this page, without its #fragment. */
    private String resolve(String ref) {
        String r = ref.trim().replace(" ", "%20");
        int h = r.indexOf('#');
        if (h >= 0) r = r.substring(0, h);
        try {
            String b = base.toString();
            return r.isEmpty() ? (b.indexOf('#') < 0 ? b : b.substring(0, b.indexOf('#'))) : base.resolve(r).toString();
        } catch (Exception e) {
            return r;
        }
    }

    private void start(String name, Map<String, String> a) throws IOException {
        if (BOLD.contains(name)) bold++;
        if (ITALIC.contains(name)) italic++;
        if (BLOCK.contains(name)) lineBreak();
        switch (name) {
            case "title" -> titleText = new StringBuilder();
            case "base" -> { if (a.containsKey("href")) base = URI.create(resolve(a.get("href"))); }
            case "a" -> {
                if (href != null) end("a");
                String h = a.get("href");
                if (h == null || h.startsWith("#") || h.startsWith("javascript:")) return;
                flushText();
                href = resolve(h);
                linkText = new StringBuilder();
                linkHadImage = false;
            }
            case "img" -> img(a);
            case "form" -> {
                flushRun(); flushText();
                if (inForm) end("form");
                inForm = true;
                out.writeByte(10);
                out.writeUTF(resolve(a.getOrDefault("action", "")));
                out.writeBoolean("post".equalsIgnoreCase(a.get("method")));
            }
            case "input" -> { if (inForm) input(a); }
            case "textarea", "button" -> { if (inForm) { capture = new StringBuilder(); captureAttrs = a; } }
            case "select" -> { if (inForm) { selName = a.getOrDefault("name", ""); selMultiple = a.containsKey("multiple"); options.clear(); } }
            case "option" -> {
                if (selName == null) return;
                endOption();
                captureAttrs = a;
                capture = new StringBuilder();
            }
            default -> { }
        }
    }

    private void end(String name) throws IOException {
        if (BOLD.contains(name) && bold > 0) bold--;
        if (ITALIC.contains(name) && italic > 0) italic--;
        if (BLOCK.contains(name)) lineBreak();
        switch (name) {
            case "title" -> {
                if (titleText != null && wantTitle) title(titleText.toString().replaceAll("\\s+", " ").trim());
                titleText = null;
                wantTitle = false;
            }
            case "a" -> {
                if (href == null) return;
                String t = linkText.toString().trim(), u = href;
                href = null;
                if (t.isEmpty() && linkHadImage) return;
                if (t.isEmpty()) t = u;
                boolean brk = breakPending;
                breakPending = false;
                if (u.startsWith("http:") || u.startsWith("https:")) {
                    run.add(new String[] {t, u, brk ? "1" : "0"});
                } else {
                    flushRun();
                    if (u.startsWith("tel:")) phone(t, u);
                    else link((brk ? "\n" : "") + t, u, 0);
                }
            }
            case "textarea" -> {
                if (capture == null) return;
                String max = captureAttrs.getOrDefault("maxlength", "2000");
                field(1, captureAttrs.getOrDefault("name", ""), max, capture.toString());
                capture = null;
            }
            case "button" -> {
                if (capture == null) return;
                String t = capture.toString().replaceAll("\\s+", " ").trim();
                if (!"reset".equalsIgnoreCase(captureAttrs.get("type")) && !"button".equalsIgnoreCase(captureAttrs.get("type")))
                    submit(t.isEmpty() ? "Submit" : t, captureAttrs.getOrDefault("name", ""));
                capture = null;
            }
            case "option" -> endOption();
            case "select" -> {
                if (selName == null) return;
                endOption();
                beginField();
                out.writeByte(11);
                out.writeByte(selMultiple ? 7 : 5);
                out.writeInt(options.size());
                for (String[] o : options) {
                    out.writeUTF(selName);
                    out.writeUTF(o[0]);
                    out.writeUTF(o[1]);
                    out.writeBoolean(o[2] != null);
                }
                out.writeUTF(""); // label
                selName = null;
            }
            case "form" -> {
                if (!inForm) return;
                beginField();
                out.writeByte(12);
                inForm = false;
            }
            default -> { }
        }
    }

    /** Radio buttons of one name become one single-choice list, sent before the next field. */
    private void flushRadios() throws IOException {
        for (Map.Entry<String, List<String[]>> r : radios.entrySet()) {
            out.writeByte(11);
            out.writeByte(5);
            out.writeInt(r.getValue().size());
            for (String[] o : r.getValue()) {
                out.writeUTF(r.getKey());
                out.writeUTF(o[0]);
                out.writeUTF(o[1]);
                out.writeBoolean(o[2] != null);
            }
            out.writeUTF("");
        }
        radios.clear();
    }

    private void beginField() throws IOException {
        flushRun();
        flushText();
        flushRadios();
    }

    private void endOption() {
        if (capture == null || selName == null) return;
        String t = capture.toString().replaceAll("\\s+", " ").trim();
        options.add(new String[] {captureAttrs.getOrDefault("value", t), t, captureAttrs.get("selected")});
        capture = null;
    }

    private void img(Map<String, String> a) throws IOException {
        String src = a.get("src"), alt = a.getOrDefault("alt", "");
        if (src == null || !images) return;
        String url = resolve(src);
        ProxyServer.Resp f = srv.fetchOrNull(url, null);
        if (f == null || f.status() >= 400 || !f.type().startsWith("image/")) {
            if (!alt.isBlank()) onText(" [" + alt + "] ");
            return;
        }
        flushRun(); flushText();
        if (href != null) linkHadImage = true;
        image(ProxyServer.fit(f.body(), width), url, href == null ? "" : href);
    }

    private void input(Map<String, String> a) throws IOException {
        String type = a.getOrDefault("type", "text").toLowerCase(Locale.ROOT);
        String name = a.getOrDefault("name", ""), value = a.getOrDefault("value", "");
        switch (type) {
            case "hidden" -> {
                beginField();
                out.writeByte(11); out.writeByte(4);
                out.writeUTF(name); out.writeUTF(value); out.writeUTF("");
            }
            case "password" -> field(2, name, a.getOrDefault("maxlength", "256"), value);
            case "submit" -> submit(value.isEmpty() ? "Submit" : value, name);
            case "image" -> {
                ProxyServer.Resp f = a.containsKey("src") ? srv.fetchOrNull(resolve(a.get("src")), null) : null;
                if (f == null || f.status() >= 400 || !f.type().startsWith("image/")) {
                    submit(a.getOrDefault("alt", "Submit"), name);
                    return;
                }
                beginField();
                byte[] b = ProxyServer.fit(f.body(), width);
                out.writeByte(11); out.writeByte(3); out.writeBoolean(true);
                out.writeInt(b.length); out.write(b);
                out.writeUTF(""); // tag: empty, so the button submits its form
            }
            case "checkbox" -> {
                beginField();
                String v = value.isEmpty() ? "on" : value;
                out.writeByte(11); out.writeByte(7); out.writeInt(1);
                out.writeUTF(name); out.writeUTF(v); out.writeUTF(a.getOrDefault("title", v));
                out.writeBoolean(a.containsKey("checked"));
                out.writeUTF("");
            }
            case "radio" -> radios.computeIfAbsent(name, k -> new ArrayList<>())
                    .add(new String[] {value, a.getOrDefault("title", value), a.get("checked")});
            case "reset", "button", "file" -> { }
            default -> field(1, name, a.getOrDefault("maxlength", "256"), value);
        }
    }

    /** Text (1) or password (2) field: name, maximum size, initial text [, shown]. */
    private void field(int what, String name, String max, String value) throws IOException {
        beginField();
        int size;
        try {
            size = Math.max(1, Integer.parseInt(max.trim()));
        } catch (NumberFormatException e) {
            size = 256;
        }
        out.writeByte(11); out.writeByte(what);
        out.writeUTF(name); out.writeInt(size); out.writeUTF(clip(value, size));
        if (what == 1) out.writeBoolean(true);
    }

    /** Text submit button: caption (sent as the value), name (sent as the key), no tag. */
    private void submit(String caption, String name) throws IOException {
        beginField();
        out.writeByte(11); out.writeByte(3); out.writeBoolean(false);
        out.writeUTF(caption); out.writeInt(0); out.writeUTF(""); out.writeUTF(name); out.writeUTF("");
    }
}
