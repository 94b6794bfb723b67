// Stand-in for the app's web backend (R.string.server_address, BACKEND.md section 1), for tests
// and local runs. Plain JDK HttpServer on 127.0.0.1; lists come from the XML files in the data
// directory (re-read on every request), state changes from requests are kept in memory.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class WebBackend {
    private static final Charset EUC_KR = Charset.forName("EUC-KR");
    private static final String[] VERSION = {"android", "android_app", "function", "data", "flow", "enable", "ok", "message", "update"};
    private static final String[] MEDIA = {"no", "title", "date", "image", "link", "link2", "type", "new", "member", "member_no", "open", "reply"};
    private static final String[] SIDE = {"no", "title", "image", "link"};
    private static final String[] CATE = {"no", "title", "pw"};
    private static final String[] LIVE = {"live1", "live2", "live3", "live4", "live5"};
    private static final String[] LOGIN = {"return", "member_no", "member_name", "member_level", "location"};
    private static final String[] RETURN = {"return"};

    private record Answer(int code, String type, byte[] body) {}

    private final int port;
    private final File dataDir;
    private HttpServer server;

    // In-memory state, guarded by `this`.
    private final List<Map<String, String>> newMembers = new ArrayList<>();
    private final List<Map<String, String>> newMedia = new ArrayList<>();
    private final List<Map<String, String>> newReplies = new ArrayList<>();
    private final Set<String> deletedMedia = new HashSet<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, String> pushChoices = new HashMap<>();

    public WebBackend(int port, File dataDir) {
        this.port = port;
        this.dataDir = dataDir;
    }

    public static void main(String[] a) throws IOException {
        new WebBackend(18080, new File("stubs/data")).start();
    }

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Not under the lock that requests take: stop(0) waits for a request in progress to end. */
    public void stop() {
        HttpServer s;
        synchronized (this) {
            s = server;
            server = null;
        }
        if (s != null) s.stop(0);
    }

    /** The FCM token push/apns.php registered for this device, or null. */
    public synchronized String deviceToken(String udid) {
        return tokens.get(udid);
    }

    /** The push choice ("true"/"false") setting.php recorded for this device, or null. */
    public synchronized String devicePush(String udid) {
        return pushChoices.get(udid);
    }

    private void handle(HttpExchange ex) throws IOException {
        Answer answer;
        try {
            Map<String, String> p = query(ex.getRequestURI().getRawQuery());
            if ("POST".equals(ex.getRequestMethod())) p.putAll(form(new String(ex.getRequestBody().readAllBytes(), EUC_KR)));
            String host = ex.getRequestHeaders().getFirst("Host");
            host = "http://" + (host == null ? "127.0.0.1:" + port : host);
            synchronized (this) {
                answer = route(ex.getRequestURI().getPath(), p, host);
            }
        } catch (Exception e) {
            answer = text(500, "error: " + e);
        }
        ex.getResponseHeaders().set("Content-Type", answer.type());
        ex.sendResponseHeaders(answer.code(), answer.body().length == 0 ? -1 : answer.body().length);
        ex.getResponseBody().write(answer.body());
        ex.close();
    }

    private Answer route(String path, Map<String, String> p, String host) throws Exception {
        switch (path) {
            case "/version.php": return xml(VERSION, load("version.xml", host));
            case "/main.php": return xml(MEDIA, load("main.xml", host));
            case "/side.php": return xml(SIDE, load("side.xml", host));
            case "/cate.php": return xml(CATE, load("cate.xml", host));
            case "/live.php": return xml(LIVE, load("live.xml", host));
            case "/push.php": return text(200, notice());
            case "/login_guest.php": {
                Map<String, String> m = find(members(), "udid", p.get("udid"));
                return m != null ? login("1", m) : xml(LOGIN, List.of(Map.of("return", "4", "member_name", "guest", "member_level", "0", "location", "1")));
            }
            case "/login.php": {
                if (blank(p, "user_id") || blank(p, "user_pw")) return result(LOGIN, "0");
                Map<String, String> m = find(members(), "user_id", p.get("user_id"));
                return m != null && get(m, "user_pw").equals(p.get("user_pw")) ? login("1", m) : result(LOGIN, "2");
            }
            case "/setting.php": {
                String push = p.get("push");
                if (blank(p, "udid") || !("true".equals(push) || "false".equals(push))) return result(RETURN, "0");
                pushChoices.put(p.get("udid"), push);
                return result(RETURN, "1");
            }
            case "/media_list.php": return xml(MEDIA, mediaList(p.getOrDefault("cate", ""), p.getOrDefault("keyword", ""), host));
            case "/member_insert.php": return result(RETURN, insertMember(p));
            case "/reply_insert.php": return result(RETURN, insertReply(p));
            case "/board_insert.php": return result(RETURN, insertBoard(p));
            case "/board_delete.php": return result(LOGIN, deleteMedia(p.getOrDefault("media", "")));
            case "/push/apns.php": {
                if (!"register".equals(p.get("task")) || blank(p, "deviceuid")) return text(400, "ERROR");
                tokens.put(p.get("deviceuid"), p.getOrDefault("devicetoken", ""));
                return text(200, "OK");
            }
            case "/content.php": return contentPage(find(media(host), "no", p.get("no")));
            case "/product.php": return contentPage(find(media(host), "no", p.get("id")));
            case "/content_pdf.php": {
                Map<String, String> m = find(media(host), "no", p.get("no"));
                return m == null ? notFound() : html(get(m, "title"), "<p><a href=\"" + esc(get(m, "link")) + "\">PDF 열기</a></p>" + paragraphs(get(m, "content")));
            }
            case "/content_photo.php": {
                Map<String, String> m = find(media(host), "no", p.get("no"));
                if (m == null) return notFound();
                String src = get(m, "link").isEmpty() ? get(m, "image") : get(m, "link");
                return html(get(m, "title"), "<p><img src=\"" + esc(src) + "\" style=\"width:100%\"></p>" + paragraphs(get(m, "content")));
            }
            case "/content_member.php": return memberPage(p.getOrDefault("no", ""), host);
            case "/account.php": return page("account");
            case "/page.php": return page(p.getOrDefault("id", ""));
            default:
                return path.startsWith("/main/") || path.startsWith("/images/") ? image(path) : notFound();
        }
    }

    // ---- requests that change state ----

    private String insertMember(Map<String, String> p) throws Exception {
        if (blank(p, "user_id") || blank(p, "user_pw") || blank(p, "user_name") || blank(p, "user_phone")) return "2";
        List<Map<String, String>> members = members();
        if (find(members, "user_id", p.get("user_id")) != null) return "3";
        Map<String, String> m = new LinkedHashMap<>();
        m.put("member_no", String.valueOf(maxNo(members, "member_no") + 1));
        m.put("user_id", p.get("user_id"));
        m.put("user_pw", p.get("user_pw"));
        m.put("name", p.get("user_name"));
        m.put("phone", p.get("user_phone"));
        m.put("leader", p.getOrDefault("user_leader", ""));
        m.put("area", p.getOrDefault("user_area", ""));
        m.put("level", "1");
        m.put("udid", p.getOrDefault("udid", ""));
        newMembers.add(m);
        return "1";
    }

    private String insertReply(Map<String, String> p) throws Exception {
        if (blank(p, "content") || find(media(""), "no", p.get("media_no")) == null) return "2";
        Map<String, String> r = new LinkedHashMap<>();
        r.put("media_no", p.get("media_no"));
        r.put("member_no", p.getOrDefault("member", ""));
        r.put("member", memberName(p.getOrDefault("member", "")));
        r.put("date", LocalDate.now().toString());
        r.put("content", p.get("content"));
        newReplies.add(r);
        return "1";
    }

    private String insertBoard(Map<String, String> p) throws Exception {
        if (blank(p, "content") || blank(p, "cate")) return "2";
        List<Map<String, String>> all = load("media.xml", "");
        all.addAll(newMedia);
        Map<String, String> m = new LinkedHashMap<>();
        m.put("no", String.valueOf(maxNo(all, "no") + 1));
        m.put("cate", p.get("cate"));
        m.put("type", "member");
        m.put("title", p.getOrDefault("title", ""));
        m.put("date", LocalDate.now().toString());
        m.put("image", "{host}/images/member.png");
        m.put("new", "1");
        m.put("member", memberName(p.getOrDefault("member", "")));
        m.put("member_no", p.getOrDefault("member", ""));
        m.put("open", p.getOrDefault("open", "1"));
        m.put("content", p.get("content"));
        newMedia.add(m);
        return "1";
    }

    private String deleteMedia(String no) throws Exception {
        if (find(media(""), "no", no) == null) return "2";
        if (!newMedia.removeIf(m -> get(m, "no").equals(no))) deletedMedia.add(no);
        return "1";
    }

    // ---- data: files plus what requests added ----

    /** The records (`local` elements) of a data file, each attribute's {host} replaced by host. */
    private List<Map<String, String>> load(String file, String host) throws Exception {
        List<Map<String, String>> rows = new ArrayList<>();
        for (Element e : elements(file, "local")) {
            Map<String, String> row = new LinkedHashMap<>();
            NamedNodeMap attrs = e.getAttributes();
            for (int i = 0; i < attrs.getLength(); i++) row.put(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
            rows.add(withHost(row, host));
        }
        return rows;
    }

    private List<Element> elements(String file, String tag) throws Exception {
        NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File(dataDir, file)).getElementsByTagName(tag);
        List<Element> list = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) list.add((Element) nodes.item(i));
        return list;
    }

    private static Map<String, String> withHost(Map<String, String> row, String host) {
        Map<String, String> copy = new LinkedHashMap<>();
        row.forEach((k, v) -> copy.put(k, v.replace("{host}", host)));
        return copy;
    }

    private List<Map<String, String>> members() throws Exception {
        List<Map<String, String>> all = load("members.xml", "");
        all.addAll(newMembers);
        return all;
    }

    /** Every entry not deleted, newest (highest no) first, with its reply count. */
    private List<Map<String, String>> media(String host) throws Exception {
        List<Map<String, String>> replies = replies();
        List<Map<String, String>> all = new ArrayList<>();
        for (Map<String, String> m : load("media.xml", host)) if (!deletedMedia.contains(get(m, "no"))) all.add(m);
        for (Map<String, String> m : newMedia) all.add(withHost(m, host));
        for (Map<String, String> m : all) m.put("reply", String.valueOf(replies.stream().filter(r -> get(r, "media_no").equals(get(m, "no"))).count()));
        all.sort((a, b) -> Integer.compare(num(b.get("no")), num(a.get("no"))));
        return all;
    }

    private List<Map<String, String>> mediaList(String cate, String keyword, String host) throws Exception {
        List<Map<String, String>> list = new ArrayList<>();
        for (Map<String, String> m : media(host)) {
            boolean inCate = cate.isEmpty() || cate.equals(get(m, "cate"));
            boolean matches = keyword.isEmpty() || get(m, "title").contains(keyword) || get(m, "content").contains(keyword);
            if (inCate && matches) list.add(m);
        }
        return list;
    }

    private List<Map<String, String>> replies() throws Exception {
        List<Map<String, String>> all = load("replies.xml", "");
        all.addAll(newReplies);
        return all;
    }

    private String memberName(String memberNo) throws Exception {
        Map<String, String> m = find(members(), "member_no", memberNo);
        return m == null ? "손님" : get(m, "name");
    }

    private String notice() throws IOException {
        StringBuilder sb = new StringBuilder();
        File f = new File(dataDir, "push.txt");
        if (f.isFile()) for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            if (!line.startsWith("#") && !line.isBlank()) sb.append(sb.length() == 0 ? "" : "\n").append(line.trim());
        }
        return sb.length() == 0 ? "goldsunday" : sb.toString();
    }

    // ---- answers ----

    private Answer login(String ret, Map<String, String> m) {
        return xml(LOGIN, List.of(Map.of("return", ret, "member_no", get(m, "member_no"), "member_name", get(m, "name"),
                "member_level", m.getOrDefault("level", "1"), "location", "1")));
    }

    private Answer result(String[] fields, String ret) {
        return xml(fields, List.of(Map.of("return", ret)));
    }

    /** An EUC-KR XML answer: one <local/> per row with exactly these attributes ("" when absent). */
    private static Answer xml(String[] fields, List<Map<String, String>> rows) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"euc-kr\"?>\n<data>\n");
        for (Map<String, String> row : rows) {
            sb.append("<local");
            for (String f : fields) sb.append(' ').append(f).append("=\"").append(esc(get(row, f))).append('"');
            sb.append("/>\n");
        }
        sb.append("</data>\n");
        return new Answer(200, "text/xml; charset=euc-kr", sb.toString().getBytes(EUC_KR));
    }

    private Answer contentPage(Map<String, String> m) throws Exception {
        if (m == null) return notFound();
        StringBuilder sb = new StringBuilder("<p>" + esc(get(m, "date")));
        if (!get(m, "member").isEmpty()) sb.append(" · ").append(esc(get(m, "member")));
        sb.append("</p>");
        if (!get(m, "image").isEmpty()) sb.append("<p><img src=\"").append(esc(get(m, "image"))).append("\"></p>");
        sb.append(paragraphs(get(m, "content")));
        List<Map<String, String>> replies = replies().stream().filter(r -> get(r, "media_no").equals(get(m, "no"))).toList();
        sb.append("<h2>댓글 ").append(replies.size()).append("</h2>\n<ul>\n");
        for (Map<String, String> r : replies) {
            sb.append("<li class=\"reply\"><b>").append(esc(get(r, "member"))).append("</b> ").append(esc(get(r, "date")))
              .append("<br>").append(esc(get(r, "content"))).append("</li>\n");
        }
        return html(get(m, "title"), sb.append("</ul>").toString());
    }

    private Answer memberPage(String memberNo, String host) throws Exception {
        if (memberNo.isEmpty()) return notFound();
        Map<String, String> member = find(members(), "member_no", memberNo);
        List<Map<String, String>> posts = media(host).stream().filter(m -> memberNo.equals(get(m, "member_no"))).toList();
        if (member == null && posts.isEmpty()) return notFound();
        String name = member != null ? get(member, "name") : get(posts.get(0), "member");
        StringBuilder sb = new StringBuilder("<p>" + esc(member != null ? get(member, "area") : "") + "</p>\n<ul>\n");
        for (Map<String, String> m : posts) {
            sb.append("<li><a href=\"").append(esc(host + "/content.php?no=" + get(m, "no"))).append("\">")
              .append(esc(get(m, "title"))).append("</a> ").append(esc(get(m, "date"))).append("</li>\n");
        }
        return html(name, sb.append("</ul>").toString());
    }

    private Answer page(String id) throws Exception {
        for (Element e : elements("pages.xml", "page")) {
            if (e.getAttribute("id").equals(id)) return html(e.getAttribute("title"), paragraphs(e.getTextContent()));
        }
        return notFound();
    }

    private static Answer html(String title, String body) {
        String page = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + esc(title) + "</title></head>\n<body>\n<h1>" + esc(title) + "</h1>\n" + body + "\n</body></html>\n";
        return new Answer(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static String paragraphs(String text) {
        StringBuilder sb = new StringBuilder();
        for (String line : text.split("\n")) if (!line.isBlank()) sb.append("<p>").append(esc(line.trim())).append("</p>\n");
        return sb.toString();
    }

    private Answer image(String path) throws IOException {
        File f = new File(dataDir, path.substring(1));
        boolean inside = f.getCanonicalPath().startsWith(dataDir.getCanonicalPath() + File.separator);
        if (!inside || !f.isFile() || !path.endsWith(".png")) return notFound();
        return new Answer(200, "image/png", Files.readAllBytes(f.toPath()));
    }

    private static Answer text(int code, String s) {
        return new Answer(code, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
    }

    private static Answer notFound() {
        return text(404, "not found");
    }

    // ---- small helpers ----

    /** GET query: values URL-encoded in EUC-KR. */
    private static Map<String, String> query(String raw) {
        Map<String, String> p = new HashMap<>();
        if (raw == null) return p;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            String v = pair.substring(eq + 1);
            try {
                v = URLDecoder.decode(v, EUC_KR);
            } catch (IllegalArgumentException e) {
                // keep the raw value
            }
            p.put(pair.substring(0, eq), v);
        }
        return p;
    }

    /** POST body: `key=value&...`, values URL-encoded in EUC-KR; empty keys are padding. */
    private static Map<String, String> form(String body) {
        return query(body.replaceAll("[\r\n]+$", ""));
    }

    private static Map<String, String> find(List<Map<String, String>> rows, String key, String value) {
        if (value == null || value.isEmpty()) return null;
        Map<String, String> found = null;
        for (Map<String, String> row : rows) if (value.equals(row.get(key))) found = row; // the last one wins
        return found;
    }

    private static boolean blank(Map<String, String> p, String key) {
        return p.get(key) == null || p.get(key).isBlank();
    }

    private static String get(Map<String, String> row, String key) {
        return row.getOrDefault(key, "");
    }

    private static int maxNo(List<Map<String, String>> rows, String key) {
        return rows.stream().mapToInt(r -> num(r.get(key))).max().orElse(0);
    }

    private static int num(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Escapes text for an XML attribute or HTML. */
    private static String esc(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&' -> sb.append("&amp;");
                case '<' -> sb.append("&lt;");
                case '>' -> sb.append("&gt;");
                case '"' -> sb.append("&quot;");
                case '\n' -> sb.append("&#10;");
                case '\r' -> sb.append("&#13;");
                case '\t' -> sb.append("&#9;");
                default -> { if (c >= 0x20) sb.append(c); }
            }
        }
        return sb.toString();
    }
}
