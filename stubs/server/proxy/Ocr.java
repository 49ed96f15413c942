// Stand-in for the proxy server's OCR service (request 18): fetches the image and hands it to
// tesseract (Debian package tesseract-ocr, plus tesseract-ocr-<lang> for languages other than
// English) when it is on the PATH; otherwise replies with a page saying so.
package proxy;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

final class Ocr {
    /** The app's language names (spelled as the app sends them) and tesseract's codes. */
    private static final Map<String, String> LANG = new HashMap<>();
    static {
        String[] l = {"Bulgarian", "bul", "Chinese (Traditional)", "chi_tra", "Chinese (Simplified)", "chi_sim",
                "Czech", "ces", "Danish", "dan", "Dutch", "nld", "English", "eng", "Finnish", "fin", "French", "fra",
                "German", "deu", "Greek", "ell", "Hungarian", "hun", "Indonesian", "ind", "Italian", "ita",
                "Jaspanese", "jpn", "Japanese", "jpn", "Korean", "kor", "Latvian", "lav", "Norwegian", "nor",
                "Polish", "pol", "Portuguese", "por", "Romanian", "ron", "Russian", "rus", "Slovakian", "slk",
                "Slovenian", "slv", "Spanish", "spa", "Swedish", "swe", "Turkish", "tur", "Ukranian", "ukr",
                "Ukrainian", "ukr", "Vietnamese", "vie"};
        for (int i = 0; i < l.length; i += 2) LANG.put(l[i], l[i + 1]);
    }

    static void run(ProxyServer srv, String url, String language, DataOutputStream out) throws IOException {
        Page p = new Page(srv, out, 0, url);
        ProxyServer.Resp img;
        try {
            img = srv.fetch(url, null);
        } catch (IOException e) {
            p.title("OCR failed");
            p.text(e.getMessage(), 0);
            return;
        }
        String code = LANG.getOrDefault(language, "eng");
        Path dir = Files.createTempDirectory("picorss-ocr");
        try {
            Path in = dir.resolve("image"), txt = dir.resolve("out.txt");
            Files.write(in, img.body());
            Process pr;
            try {
                pr = new ProcessBuilder("tesseract", in.toString(), dir.resolve("out").toString(), "-l", code)
                        .redirectErrorStream(true).start();
            } catch (IOException e) {
                p.title("OCR not available");
                p.text("The OCR program tesseract is not installed on this machine "
                        + "(Debian package tesseract-ocr; for " + language + " also tesseract-ocr-" + code.replace('_', '-') + ").", 0);
                return;
            }
            String log = new String(pr.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (!pr.waitFor(60, TimeUnit.SECONDS)) pr.destroyForcibly();
            if (!Files.exists(txt)) {
                p.title("OCR failed");
                p.text("tesseract -l " + code + ": " + log.trim(), 0);
                return;
            }
            String text = Files.readString(txt, StandardCharsets.UTF_8).replace("\f", "").trim();
            p.text(text.isEmpty() ? "No text was found in this image." : text, 0);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            try (var s = Files.list(dir)) {
                for (Path f : (Iterable<Path>) s::iterator) Files.deleteIfExists(f);
            }
            Files.deleteIfExists(dir);
        }
    }
}
