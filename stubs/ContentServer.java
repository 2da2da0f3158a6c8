/*
 * ContentServer: a stand-in for the product's content server and licence (DRM) server, written only
 * for local runs and tests of the MIDlet. It is not the real server.
 *
 * - Content: it serves the pages of the MIDlet protocol (see the protocol notes) computed from the
 *   small demo data folder stubs/data (index.txt, records/, pages/, images/).
 * - Licences: as a licence server stand-in it ALWAYS refuses: registration is refused and every
 *   licence key is reported invalid. No setting, parameter or data file changes that.
 * - Mail and SMS: it cannot send e-mail or text messages; mail.mobi and sms.mobi only append each
 *   message to the outbox file (default target/outbox.log) instead.
 *
 * Run from the repo root:  java stubs/ContentServer.java [port] [outboxFile]
 * (default port 8765, bound to 127.0.0.1 only; data folder stubs/data relative to the working
 * directory, or the system property stubs.data). JDK only (com.sun.net.httpserver).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class ContentServer {

    /** One list entry of a block in index.txt. */
    record Entry(String id, String name) { }

    /** A "[kind key]" block of index.txt: settings (@key = value) and entries in order. */
    static final class Block {
        final Map<String, String> settings = new HashMap<>();
        final List<Entry> entries = new ArrayList<>();
    }

    /** A record (or special page) rendered from its markup: plain data plus offset lists. */
    static final class Rec {
        String id, title, pageTitle, next, data;
        final List<String> images = new ArrayList<>();
        final List<Integer> imageAt = new ArrayList<>();
        final List<int[]> bold = new ArrayList<>(), italic = new ArrayList<>(),
                link = new ArrayList<>(), foot = new ArrayList<>();
        final List<Integer> footnoteAt = new ArrayList<>();
        final List<String> linkOrder = new ArrayList<>();
    }

    static final Pattern IMAGE_LINE = Pattern.compile("\\s*@@([^@\\s]+)@@\\s*");
    static final Pattern IMAGE_NAME = Pattern.compile("[A-Za-z0-9_.-]+");
    static final Pattern PHONE = Pattern.compile("\\+?[0-9]{3,15}");

    static Path dataDir;
    static Path outbox;
    static final Map<String, Block> blocks = new LinkedHashMap<>();
    static final Map<String, Rec> records = new TreeMap<>();
    static final Map<String, Rec> pages = new HashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        outbox = Paths.get(args.length > 1 ? args[1] : "target/outbox.log").toAbsolutePath();
        dataDir = Paths.get(System.getProperty("stubs.data", "stubs/data")).toAbsolutePath();
        loadData();
        if (outbox.getParent() != null) {
            Files.createDirectories(outbox.getParent());
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ContentServer::handle);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        System.out.println("ContentServer listening on 127.0.0.1:" + port);
    }

    // ------------------------------------------------------------------ data loading

    static void loadData() throws IOException {
        Block current = null;
        for (String raw : Files.readAllLines(dataDir.resolve("index.txt"), StandardCharsets.UTF_8)) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.startsWith("[") && line.endsWith("]")) {
                String key = line.substring(1, line.length() - 1).trim().replaceAll("\\s+", " ");
                current = new Block();
                blocks.put(key, current);
            } else if (current == null) {
                throw new IOException("index.txt: line outside a block: " + line);
            } else if (line.startsWith("@")) {
                int eq = line.indexOf('=');
                current.settings.put(line.substring(1, eq).trim(), line.substring(eq + 1).trim());
            } else {
                int eq = line.indexOf('=');
                current.entries.add(eq < 0 ? new Entry(line, null)
                        : new Entry(line.substring(0, eq).trim(), line.substring(eq + 1).trim()));
            }
        }
        try (var files = Files.list(dataDir.resolve("records"))) {
            for (Path p : files.filter(f -> f.toString().endsWith(".txt")).collect(Collectors.toList())) {
                Rec r = loadRecord(p);
                records.put(r.id, r);
            }
        }
        for (String name : new String[] {"help", "about", "titlesDrmFormatted"}) {
            pages.put(name, loadRecord(dataDir.resolve("pages").resolve(name + ".txt")));
        }
        for (var e : blocks.entrySet()) {         // an entry without a name must be a record id
            for (Entry en : e.getValue().entries) {
                if (en.name() == null && !records.containsKey(en.id())) {
                    throw new IOException("index.txt [" + e.getKey() + "]: unknown record " + en.id());
                }
            }
        }
    }

    /** A record file: "key: value" header lines (title, pageTitle, next), a "---" line, then markup. */
    static Rec loadRecord(Path file) throws IOException {
        String text = Files.readString(file, StandardCharsets.UTF_8).replace("\r\n", "\n");
        int sep = text.indexOf("\n---\n");
        if (sep < 0) {
            throw new IOException(file + ": missing '---' line after the header");
        }
        Map<String, String> head = new HashMap<>();
        for (String line : text.substring(0, sep).split("\n")) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                head.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
        }
        String name = file.getFileName().toString();
        Rec r = new Rec();
        r.id = name.substring(0, name.length() - 4);
        r.title = head.getOrDefault("title", r.id);
        r.pageTitle = head.getOrDefault("pageTitle", r.title);
        r.next = head.get("next");
        render(r, text.substring(sep + 5).stripTrailing());
        return r;
    }

    /**
     * Turns markup into plain data and offsets. Markup: **bold**, //italic//, [[recId|link text]],
     * {{footnote text}} (shown as "[n]", text appended at the end) and @@name.png@@ alone on a line
     * (the line is removed; the image goes where the following line starts).
     */
    static void render(Rec r, String markup) {
        StringBuilder out = new StringBuilder();
        List<Object[]> focus = new ArrayList<>();   // {offset, linkOrder value or footnote index}
        List<String> footTexts = new ArrayList<>();
        int boldStart = -1, italicStart = -1;
        String[] lines = markup.split("\n", -1);
        for (int n = 0; n < lines.length; n++) {
            String line = lines[n];
            Matcher img = IMAGE_LINE.matcher(line);
            if (img.matches()) {
                r.images.add(img.group(1));
                r.imageAt.add(out.length());
                focus.add(new Object[] {out.length(), img.group(1)});
                continue;
            }
            int i = 0;
            while (i < line.length()) {
                if (line.startsWith("**", i)) {
                    if (boldStart < 0) {
                        boldStart = out.length();
                    } else {
                        r.bold.add(new int[] {boldStart, out.length()});
                        boldStart = -1;
                    }
                    i += 2;
                } else if (line.startsWith("//", i)) {
                    if (italicStart < 0) {
                        italicStart = out.length();
                    } else {
                        r.italic.add(new int[] {italicStart, out.length()});
                        italicStart = -1;
                    }
                    i += 2;
                } else if (line.startsWith("[[", i) && line.indexOf("]]", i) > 0) {
                    int end = line.indexOf("]]", i);
                    String inner = line.substring(i + 2, end);
                    int bar = inner.indexOf('|');
                    String target = bar < 0 ? inner : inner.substring(0, bar);
                    String shown = bar < 0 ? inner : inner.substring(bar + 1);
                    int start = out.length();
                    out.append(shown);
                    r.link.add(new int[] {start, out.length()});
                    focus.add(new Object[] {start, target.trim()});
                    i = end + 2;
                } else if (line.startsWith("{{", i) && line.indexOf("}}", i) > 0) {
                    int end = line.indexOf("}}", i);
                    footTexts.add(line.substring(i + 2, end).trim());
                    int start = out.length();
                    out.append('[').append(footTexts.size()).append(']');
                    r.foot.add(new int[] {start, out.length()});
                    focus.add(new Object[] {start, footTexts.size() - 1});
                    i = end + 2;
                } else {
                    out.append(line.charAt(i++));
                }
            }
            if (n < lines.length - 1) {
                out.append('\n');
            }
        }
        if (boldStart >= 0) {              // unclosed spans end with the body
            r.bold.add(new int[] {boldStart, out.length()});
        }
        if (italicStart >= 0) {
            r.italic.add(new int[] {italicStart, out.length()});
        }
        if (!footTexts.isEmpty()) {         // footnote texts after a blank line, each on its own line
            out.append("\n\n");
            for (int k = 0; k < footTexts.size(); k++) {
                r.footnoteAt.add(out.length());
                out.append('[').append(k + 1).append("] ").append(footTexts.get(k));
                if (k < footTexts.size() - 1) {
                    out.append('\n');
                }
            }
        }
        focus.sort((a, b) -> Integer.compare((Integer) a[0], (Integer) b[0]));   // stable
        for (Object[] f : focus) {
            r.linkOrder.add(f[1] instanceof Integer k ? String.valueOf(r.footnoteAt.get(k)) : (String) f[1]);
        }
        r.data = out.toString();
    }

    // ------------------------------------------------------------------ HTTP

    static void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            if (path.startsWith("/images/")) {
                serveImage(ex, path.substring("/images/".length()));
                return;
            }
            Map<String, String> params = new HashMap<>();
            parseParams(ex.getRequestURI().getRawQuery(), params);
            parseParams(new String(body, StandardCharsets.UTF_8), params);
            String page = path.substring(path.lastIndexOf('/') + 1);
            Reply reply;
            if (path.equals("/j2me/help/helpj2me1.0.jsp")) {
                reply = recordReply(pages.get("help"));
            } else if (path.equals("/j2me/about/aboutj2me1.0_14.jsp")) {
                reply = recordReply(pages.get("about"));
            } else if (page.endsWith(".mobi")) {
                reply = route(page.substring(0, page.length() - 5), params);
            } else {
                reply = null;
            }
            if (reply == null) {
                send(ex, 404, "text/plain; charset=UTF-8", ("Not found: " + path).getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, "text/xml; charset=UTF-8", reply.bytes());
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " -> " + status);
    }

    static void serveImage(HttpExchange ex, String name) throws IOException {
        Path file = dataDir.resolve("images").resolve(name);
        if (!IMAGE_NAME.matcher(name).matches() || name.startsWith(".") || !Files.isRegularFile(file)) {
            send(ex, 404, "text/plain; charset=UTF-8", ("No image " + name).getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 200, "image/png", Files.readAllBytes(file));
        }
    }

    /** Splits on '&' and at the first '='; decodes only the few escapes the MIDlet writes. */
    static void parseParams(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            into.put(decode(key), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
    }

    static String decode(String s) {
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            String code = s.charAt(i) == '%' && i + 3 <= s.length() ? s.substring(i + 1, i + 3).toLowerCase(Locale.ROOT) : "";
            switch (code) {
                case "20" -> b.append(' ');
                case "23" -> b.append('#');
                case "26" -> b.append('&');
                case "3a" -> b.append(':');
                case "2c" -> b.append(',');
                default -> { b.append(s.charAt(i)); continue; }
            }
            i += 2;
        }
        return b.toString();
    }

    // ------------------------------------------------------------------ pages

    static Reply route(String page, Map<String, String> p) throws IOException {
        switch (page) {
            case "registerDrm": {
                String key = p.getOrDefault("drmKey", "").trim();
                return Reply.error(key.isEmpty() ? "Licence registration refused" : "Licence registration refused for key " + key);
            }
            case "titles": {
                Reply r = new Reply();
                for (String key : p.getOrDefault("drmKeys", "").split(",")) {
                    if (!key.trim().isEmpty()) {
                        r.add("invalid", key.trim());
                    }
                }
                return r.isEmpty() ? Reply.error("No licence key") : r;
            }
            case "titlesDrmFormatted":
                return recordReply(pages.get("titlesDrmFormatted"));
            case "mainPage1": {
                Block b = titleBlock("mainPage1", p);
                return b == null ? unknownTitle(p) : list(b, "names", "ids").add("hasNext", "true");
            }
            case "mainPage2": {
                Block b = blocks.get("mainPage2 " + p.getOrDefault("pageId", "").trim());
                if (b == null) {
                    return Reply.error("Unknown page " + p.getOrDefault("pageId", ""));
                }
                if (b.settings.containsKey("record")) {
                    return recordReply(records.get(b.settings.get("record")));
                }
                if (b.settings.containsKey("next")) {
                    return new Reply().add("next", b.settings.get("next"));
                }
                return list(b, "names", "ids").add("hasNext", b.settings.getOrDefault("hasNext", "false"));
            }
            case "mainPage3": {
                Block b = blocks.get("mainPage3 " + p.getOrDefault("pageId", "").trim());
                return b == null ? Reply.error("Unknown page " + p.getOrDefault("pageId", ""))
                        : list(b, "names", "ids").add("hasNext", "false");
            }
            case "subjectsMain": {
                Block b = titleBlock("subjects", p);
                return b == null ? unknownTitle(p) : list(b, "subjects", "ids").add("next", "categories.mobi");
            }
            case "categories": {
                String subject = p.getOrDefault("subjectId", "").trim();
                Block b = blocks.get("categories " + subject);
                return b == null ? Reply.error("Unknown subject " + subject)
                        : list(b, "categories", "ids").add("next", "names.mobi").add("subjectId", subject);
            }
            case "names":
                return names(p);
            case "customCategory": {
                Block b = titleBlock("custom", p);
                return b == null ? unknownTitle(p) : list(b, "list", "ids").add("type", "search.mobi");
            }
            case "searchTitles":
                return search(p.getOrDefault("search", ""), true);
            case "searchData": {
                String query = p.getOrDefault("search", "").trim();
                if (!query.isEmpty()) {
                    return search(query, false);
                }
                Block b = blocks.get("customRecords " + p.getOrDefault("customRecordId", "").trim());
                return b == null ? new Reply() : list(b, "names", "ids");
            }
            case "record": {
                for (String key : new String[] {"nameId", "recordId", "subCategoryId"}) {
                    Rec r = records.get(p.getOrDefault(key, "").trim());
                    if (r != null) {
                        return recordReply(r);
                    }
                }
                String asked = p.getOrDefault("nameId", p.getOrDefault("recordId", p.getOrDefault("subCategoryId", "")));
                return Reply.error(asked.isBlank() ? "No record id given" : "Unknown record " + asked.trim());
            }
            case "mail":
                return mail(p);
            case "sms":
                return sms(p);
            default:
                return null;
        }
    }

    /** The block of this kind for the request's title; a missing titleId means the (only) first title. */
    static Block titleBlock(String kind, Map<String, String> p) {
        String title = p.getOrDefault("titleId", "").trim();
        if (title.isEmpty()) {
            title = blocks.keySet().stream().filter(k -> k.startsWith("title ")).findFirst().orElse("title ").substring(6);
        }
        return blocks.containsKey("title " + title) ? blocks.get(kind + " " + title) : null;
    }

    static Reply unknownTitle(Map<String, String> p) {
        return Reply.error("Unknown title " + p.getOrDefault("titleId", ""));
    }

    /**
     * A list reply: one nameKey and one idKey element per entry; record ids without a name show the record title.
     * An empty list is answered with an errorMessage, which the phone shows on the page it goes back to.
     */
    static Reply list(Block b, String nameKey, String idKey) {
        if (b.entries.isEmpty()) {
            return Reply.error("There are no entries here yet.");
        }
        Reply r = new Reply();
        for (Entry e : b.entries) {
            r.add(nameKey, e.name() != null ? e.name() : records.get(e.id()).title);
        }
        for (Entry e : b.entries) {
            r.add(idKey, e.id());
        }
        return r;
    }

    static Reply names(Map<String, String> p) {
        String subject = p.getOrDefault("subjectId", "").trim();
        String category = p.getOrDefault("categoryId", "").trim();
        String sub = p.getOrDefault("subCategoryId", "").trim();
        Block b = blocks.get("names " + category);
        if (b == null) {
            return Reply.error("Unknown category " + category);
        }
        // A sub-category is used only when it belongs to this category (a stale one is ignored).
        boolean useSub = "names.mobi".equals(b.settings.get("next"))
                && b.entries.stream().anyMatch(e -> e.id().equals(sub)) && blocks.containsKey("names " + sub);
        if (useSub) {
            b = blocks.get("names " + sub);
        }
        Reply r = list(b, "names", "ids");
        if (!subject.isEmpty()) {
            r.add("subjectId", subject);
        }
        r.add("categoryId", category);
        if (useSub) {
            r.add("subCategoryId", sub);
        }
        // A category's names name no next page unless they are sub-categories; a sub-category's
        // names lead to records.
        return useSub || b.settings.containsKey("next") ? r.add("next", b.settings.getOrDefault("next", "record.mobi")) : r;
    }

    /** Records whose title (or plain text) contains the query, ignoring case; no elements when nothing matches. */
    static Reply search(String query, boolean titlesOnly) {
        String q = query.trim().toLowerCase(Locale.ROOT);
        List<Rec> hits = new ArrayList<>();
        for (Rec r : records.values()) {
            String hay = (titlesOnly ? r.title : r.data).toLowerCase(Locale.ROOT);
            if (!q.isEmpty() && hay.contains(q)) {
                hits.add(r);
            }
        }
        Reply reply = new Reply();
        hits.forEach(r -> reply.add("ids", r.id));
        hits.forEach(r -> reply.add("names", r.title));
        return reply;
    }

    static Reply recordReply(Rec r) {
        Reply reply = new Reply()
                .add("recordId", r.id).add("pageTitle", r.pageTitle).add("title", r.title).add("data", r.data)
                .add("images", String.join(",", r.images))
                .add("startImageTag", join(r.imageAt))
                .add("startBoldTag", starts(r.bold)).add("endBoldTag", ends(r.bold))
                .add("startItalicTag", starts(r.italic)).add("endItalicTag", ends(r.italic))
                .add("startLinkTag", starts(r.link)).add("endLinkTag", ends(r.link))
                .add("startFootnoteTag", starts(r.foot)).add("endFootnoteTag", ends(r.foot))
                .add("linkOrder", String.join(",", r.linkOrder));
        r.footnoteAt.forEach(at -> reply.add("footnote", String.valueOf(at)));
        if (r.next != null && !r.next.isEmpty()) {
            reply.add("nextRecordId", r.next);
        }
        return reply;
    }

    static String join(List<Integer> list) {
        return list.stream().map(String::valueOf).collect(Collectors.joining(","));
    }

    static String starts(List<int[]> spans) {
        return spans.stream().map(s -> String.valueOf(s[0])).collect(Collectors.joining(","));
    }

    static String ends(List<int[]> spans) {
        return spans.stream().map(s -> String.valueOf(s[1])).collect(Collectors.joining(","));
    }

    // ------------------------------------------------------------------ mail and SMS (outbox only)

    static Reply mail(Map<String, String> p) throws IOException {
        String address = p.getOrDefault("address", "").trim();
        int at = address.indexOf('@');
        if (at < 0 || address.indexOf('.', at + 1) < 0) {
            return Reply.error("Invalid e-mail address");
        }
        appendOutbox("mail", "address: " + address, p.getOrDefault("subject", ""), p.getOrDefault("data", ""));
        return new Reply().add("status", "sent");
    }

    static Reply sms(Map<String, String> p) throws IOException {
        String number = p.getOrDefault("number", "").trim();
        if (!PHONE.matcher(number).matches()) {
            return Reply.error("Invalid phone number");
        }
        appendOutbox("sms", "number: " + number, "", p.getOrDefault("smstext", ""));
        return new Reply().add("status", "sent");
    }

    static synchronized void appendOutbox(String kind, String to, String subject, String text) throws IOException {
        String block = "=== " + kind + " " + LocalDateTime.now().withNano(0) + "\n"
                + "kind: " + kind + "\n" + to + "\n" + "subject: " + subject + "\n"
                + "text:\n" + text + (text.endsWith("\n") ? "" : "\n") + "=== end\n\n";
        Files.writeString(outbox, block, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    // ------------------------------------------------------------------ reply XML

    /** A flat reply: one element per key, group keys simply repeated. */
    static final class Reply {
        private final StringBuilder body = new StringBuilder();

        static Reply error(String message) {
            return new Reply().add("errorMessage", message);
        }

        Reply add(String key, String text) {
            body.append('<').append(key).append('>').append(escape(text)).append("</").append(key).append('>');
            return this;
        }

        boolean isEmpty() {
            return body.length() == 0;
        }

        byte[] bytes() {
            return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><reply>" + body + "</reply>").getBytes(StandardCharsets.UTF_8);
        }

        /** Escapes &, < and > and drops control characters that XML 1.0 does not allow. */
        static String escape(String s) {
            StringBuilder b = new StringBuilder(s.length());
            for (char c : s.toCharArray()) {
                switch (c) {
                    case '&' -> b.append("&amp;");
                    case '<' -> b.append("&lt;");
                    case '>' -> b.append("&gt;");
                    default -> {
                        if (c >= 0x20 || c == '\n' || c == '\r' || c == '\t') {
                            b.append(c);
                        }
                    }
                }
            }
            return b.toString();
        }
    }
}
