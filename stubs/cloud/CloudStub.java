/*
 * STAND-IN for the maker's cloud web API (which can't be had here). Not the real service.
 * Answers only the calls the app makes (CloudRecognitionService, CloudRenderingService, the CMS
 * arlogo call), computed from the data folder (db.json + files/) on every request.
 * Run: java stubs/cloud/CloudStub.java [port=8090] [dataDir=stubs/cloud/data]
 * and give the app the apiUrl http://127.0.0.1:<port>. Listens on 127.0.0.1 only.
 * The Authorization signature (made by the native engine) is not checked.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.Executors;

/**
 * Serves JSON answers for the app's cloud calls from a local data folder: main sets the folder and
 * port, listen binds the loopback address with a cached thread pool, and handle rereads db.json
 * per request, merges query and POST form fields, then either streams a file that fileFor resolves
 * under files/ or wraps route's data in a success envelope. A Miss becomes success false with code
 * 404 and its own HTTP status (200 unless raised for a file), and any other exception HTTP 500.
 * Marker search, api/markers and sync skip markers outside publishedFrom to publishedTo at the
 * current local time, and returned hashes are MD5 hex of the file bytes.
 */
@SuppressWarnings("unchecked")
public class CloudStub {
    static Path dir;

    public static void main(String[] a) throws Exception {
        int port = a.length > 0 ? Integer.parseInt(a[0]) : 8090;
        dir = Path.of(a.length > 1 ? a[1] : "stubs/cloud/data");
        listen(port);
        System.out.println("cloud stand-in: apiUrl http://127.0.0.1:" + port + " data " + dir.toAbsolutePath());
    }

    static void listen(int port) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.createContext("/", CloudStub::handle);
        s.setExecutor(Executors.newCachedThreadPool());
        s.start();
    }

    /** Unknown ids and calls: answered as success false with the message (HTTP 404 for raw files). */
    static class Miss extends RuntimeException {
        final int http;
        Miss(String m) { this(m, 200); }
        Miss(String m, int http) { super(m); this.http = http; }
    }

    static void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath().replaceAll("^/+|/+$", "");
        Map<String, String> q = form(x.getRequestURI().getRawQuery());
        if ("POST".equals(x.getRequestMethod()))
            q.putAll(form(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String base = "http://" + x.getRequestHeaders().getFirst("Host");
        String[] p = path.split("/");
        byte[] out;
        String type = "application/json; charset=utf-8";
        int status = 200;
        try {
            Map<String, Object> db = (Map<String, Object>) new Json(Files.readString(dir.resolve("db.json"))).val();
            Path file = fileFor(db, p, q);
            if (file != null) {
                out = Files.readAllBytes(file);
                type = "application/octet-stream";
            } else {
                out = Json.write(obj("result", obj("success", true, "code", 200, "message", ""),
                        "data", route(db, path, p, q, base))).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Miss e) {
            status = e.http;
            out = Json.write(obj("result", obj("success", false, "code", 404, "message", e.getMessage()),
                    "data", null)).getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            status = 500;
            out = Json.write(obj("result", obj("success", false, "code", 500, "message", String.valueOf(e)),
                    "data", null)).getBytes(StandardCharsets.UTF_8);
        }
        System.out.println(x.getRequestMethod() + " " + x.getRequestURI() + " -> " + status + " " + out.length + "B");
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, out.length);
        try (OutputStream o = x.getResponseBody()) { o.write(out); }
    }

    /** Raw files: /files/{name} (media, deep models) and /api/discover/models/{uid}?download. */
    static Path fileFor(Map<String, Object> db, String[] p, Map<String, String> q) {
        String name = null;
        if (p.length == 2 && p[0].equals("files")) name = p[1];
        else if (p.length == 4 && String.join("/", p).startsWith("api/discover/models/") && q.containsKey("download"))
            try { name = (String) discover(db, p[3]).get("file"); } catch (Miss e) { throw new Miss(e.getMessage(), 404); }
        if (name == null) return null;
        Path f = dir.resolve("files").resolve(name);
        if (name.contains("..") || !Files.isRegularFile(f)) throw new Miss("no file " + name, 404);
        return f;
    }

    static Object route(Map<String, Object> db, String r, String[] p, Map<String, String> q, String base) throws Exception {
        List<Map<String, Object>> markers = (List<Map<String, Object>>) db.get("markers");
        if (r.equals("ar/reco/markers")) {
            if (q.containsKey("sync")) return sync(markers, q);
            String desc = q.getOrDefault("descriptor", "");
            List<String> codes = split(q.get("dbCode"), ",");
            List<Object> hits = new ArrayList<>();
            for (Map<String, Object> m : markers)
                if (published(m) && desc.equals(m.get("descriptor")) && (codes.isEmpty() || codes.contains(m.get("db"))))
                    hits.add(q.containsKey("findsimilar") ? m.get("markerId") : markerJson(db, m, true, base));
            if (q.containsKey("findsimilar")) return hits;
            if (q.containsKey("find")) return hits.isEmpty() ? null : hits.get(0);
        }
        if (p.length == 4 && r.startsWith("ar/reco/markers/"))
            return markerJson(db, marker(markers, p[3]), q.containsKey("deviceCompleteInfo"), base);
        if (r.equals("api/markers")) {
            String place = q.getOrDefault("place", "0");
            List<Object> l = new ArrayList<>();
            for (Map<String, Object> m : markers)
                if (published(m) && (place.equals("0") || place.equals(String.valueOf(m.get("place")))))
                    l.add(obj("crsId", m.get("markerId"), "updateDate", m.get("updateDate"), "id", m.get("id")));
            return l;
        }
        if (p.length == 3 && r.startsWith("ar/camera/")) {
            for (Map.Entry<String, Object> c : ((Map<String, Object>) db.get("cameras")).entrySet())
                if (c.getKey().replace(" ", "").equalsIgnoreCase(p[2])) return c.getValue();
            throw new Miss("device " + p[2] + " not calibrated");
        }
        if (p.length == 4 && r.startsWith("api/deep/models/")) {
            Map<String, Object> d = (Map<String, Object>) ((Map<String, Object>) db.get("deepModels")).get(p[3]);
            if (d == null) throw new Miss("unknown deep model " + p[3]);
            return obj("id", d.get("id"), "code", p[3], "hash", md5((String) d.get("file")), "url", base + "/files/" + d.get("file"),
                    "quantized", d.get("quantized"), "height", d.get("height"), "width", d.get("width"),
                    "channel", d.get("channel"), "batch", d.get("batch"), "listClass", d.get("listClass"));
        }
        if (r.equals("api/discover/models")) {
            List<Object> l = new ArrayList<>();
            for (Object d : (List<Object>) db.get("discoverModels")) l.add(discoverJson((Map<String, Object>) d));
            return l;
        }
        if (p.length == 4 && r.startsWith("api/discover/models/")) return discoverJson(discover(db, p[3]));
        if (r.equals("ar/scenes")) return scenes(markers, q);
        if (p.length == 3 && r.startsWith("ar/media/")) {
            Map<String, Object> md = media(db, p[2], base);
            return obj("id", p[2], "fileUrl", md.get("fileUrl"), "fileHash", md.get("fileHash"));
        }
        if (r.equals("api/arlogo"))
            return markerData(db, marker(markers, q.get("crsId")), Integer.parseInt(q.getOrDefault("pCode", "0")), base);
        throw new Miss("unknown call /" + r);
    }

    /** ids/updateDates come as "a, b" lists, dates as dd/MM/yyyy HH:mm:ss (device zone, taken as the data's zone). */
    static Object sync(List<Map<String, Object>> markers, Map<String, String> q) {
        List<String> ids = split(q.get("ids"), ","), dates = split(q.get("updateDates"), ",");
        DateTimeFormatter sent = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");
        List<String> del = new ArrayList<>(), upd = new ArrayList<>(), down = new ArrayList<>();
        for (int i = 0; i < ids.size(); i++) {
            Map<String, Object> m = find(markers, ids.get(i));
            if (m == null || !published(m)) del.add(ids.get(i));
            else if (i >= dates.size() || date(m.get("updateDate")).isAfter(LocalDateTime.parse(dates.get(i), sent)))
                upd.add(ids.get(i));
        }
        // maxCapacity bounds the markers the device keeps from this sync: kept ones plus new downloads.
        int room = Integer.parseInt(q.getOrDefault("maxCapacity", "0")) - (ids.size() - del.size());
        for (Map<String, Object> m : markers)
            if (published(m) && !ids.contains(m.get("markerId")) && room-- > 0) down.add((String) m.get("markerId"));
        return obj("toDelete", del, "toDownload", down, "toUpdate", upd);
    }

    static Object scenes(List<Map<String, Object>> markers, Map<String, String> q) {
        String mf = q.get("mfId"), sid = q.get("sceneId"), pc = q.get("pCode");
        if (mf != null) marker(markers, mf);
        List<Object> out = new ArrayList<>(), lang = new ArrayList<>();
        // A pattern code without scenes of its own falls back to the marker's default (0) scenes.
        for (String code : pc == null ? Arrays.asList((String) null) : Arrays.asList(pc, "0")) {
            for (Map<String, Object> m : markers)
                for (Map<String, Object> s : (List<Map<String, Object>>) m.get("scenes"))
                    if ((mf == null || mf.equals(m.get("markerId"))) && (sid == null || sid.equals(s.get("sceneId")))
                            && (code == null || code.equals(String.valueOf(s.get("patternCode"))))) {
                        out.add(sceneJson(m, s));
                        if (iso3(s.get("language")).equals(q.get("user_language"))) lang.add(sceneJson(m, s));
                    }
            if (!out.isEmpty()) break;
        }
        return lang.isEmpty() ? out : lang;
    }

    static Map<String, Object> markerJson(Map<String, Object> db, Map<String, Object> m, boolean descriptor, String base) {
        List<Object> sc = new ArrayList<>();
        for (Map<String, Object> s : (List<Map<String, Object>>) m.get("scenes")) sc.add(sceneJson(m, s));
        return obj("markerId", m.get("markerId"), "markerDescriptor", descriptor ? m.get("descriptor") : "",
                "markerCustomData", Json.write(markerData(db, m, 0, base)), "markerUpdateDate", m.get("updateDate"),
                "cacheEnabled", m.get("cacheEnabled"), "publishedFrom", m.get("publishedFrom"), "publishedTo", m.get("publishedTo"),
                "arLogoEnabled", m.get("arLogoEnabled"), "markerDatabase", ((Map<String, Object>) db.get("databases")).get(m.get("db")),
                "isGeolocalized", m.get("isGeolocalized"), "markerScenes", sc);
    }

    /** sceneJSON is a string holding the scene object that RenderingManager.getSceneInfoCallback reads. */
    static Map<String, Object> sceneJson(Map<String, Object> m, Map<String, Object> s) {
        Map<String, Object> scene = obj("id", s.get("sceneId"));
        scene.putAll((Map<String, Object>) s.get("scene"));
        return obj("markerId", m.get("markerId"), "patternCode", s.get("patternCode"), "sceneId", s.get("sceneId"),
                "sceneJSON", Json.write(scene), "updateDate", s.get("updateDate"), "cacheEnabled", s.get("cacheEnabled"),
                "language", s.get("language"));
    }

    /** The CMS MarkerData (cms/models/data): info, pattern, mediaActions {$values}, content, for one pattern code. */
    static Map<String, Object> markerData(Map<String, Object> db, Map<String, Object> m, int pc, String base) {
        Map<String, Object> content = (Map<String, Object>) m.get("content"), pattern = null;
        Object cntId = content == null ? 0 : content.get("id");
        for (Map<String, Object> pt : (List<Map<String, Object>>) m.get("patterns"))
            if (((Number) pt.get("pCode")).intValue() == pc)
                pattern = obj("name", pt.get("name"), "markerId", m.get("id"), "pCode", pc, "cntId", cntId);
        List<Object> actions = new ArrayList<>();
        for (Map<String, Object> ac : (List<Map<String, Object>>) m.get("actions"))
            if (((Number) ac.get("patternCode")).intValue() == pc) {
                Map<String, Object> a = new LinkedHashMap<>(ac);
                a.put("markerId", m.get("id"));
                a.put("media", media(db, String.valueOf(ac.get("mediaId")), base));
                actions.add(a);
            }
        Map<String, Object> info = obj("id", m.get("id"), "crsId", m.get("markerId"), "cntId", cntId,
                "name", content == null ? m.get("markerId") : content.get("title"), "publishedFrom", m.get("publishedFrom"),
                "publishedTo", m.get("publishedTo"), "updateDate", m.get("updateDate"), "patternEnabled", !((List<?>) m.get("patterns")).isEmpty());
        return obj("info", info, "pattern", pattern, "mediaActions", obj("$values", actions), "content", content);
    }

    static Map<String, Object> media(Map<String, Object> db, String id, String base) {
        Map<String, Object> md = (Map<String, Object>) ((Map<String, Object>) db.get("media")).get(id);
        if (md == null) throw new Miss("unknown media " + id);
        return obj("id", Long.parseLong(id), "fileUrl", base + "/files/" + md.get("file"), "fileHash", md5((String) md.get("file")),
                "name", md.get("name"), "typeCode", md.get("typeCode"));
    }

    static Map<String, Object> discover(Map<String, Object> db, String key) {
        for (Object o : (List<Object>) db.get("discoverModels")) {
            Map<String, Object> d = (Map<String, Object>) o;
            if (key.equals(d.get("uniqueId")) || key.equals(String.valueOf(d.get("id")))) return d;
        }
        throw new Miss("unknown discover model " + key);
    }

    static Map<String, Object> discoverJson(Map<String, Object> d) {
        List<Object> kp = new ArrayList<>();
        for (Map.Entry<String, Object> e : ((Map<String, Object>) d.get("keyPoints")).entrySet())
            kp.add(obj("keyPointId", Long.parseLong(e.getKey()), "markerId", e.getValue()));
        return obj("model", obj("id", d.get("id"), "uniqueId", d.get("uniqueId"), "contentId", d.get("contentId"),
                "hash", md5((String) d.get("file")), "synced", d.get("synced"), "status", d.get("status"),
                "errMsg", d.get("errMsg"), "markerKeyPoints", kp), "contentData", d.get("contentData"));
    }

    static Map<String, Object> find(List<Map<String, Object>> markers, String id) {
        for (Map<String, Object> m : markers) if (m.get("markerId").equals(id)) return m;
        return null;
    }

    static Map<String, Object> marker(List<Map<String, Object>> markers, String id) {
        Map<String, Object> m = find(markers, id);
        if (m == null) throw new Miss("unknown marker " + id);
        return m;
    }

    static boolean published(Map<String, Object> m) {
        LocalDateTime now = LocalDateTime.now();
        return !now.isBefore(date(m.get("publishedFrom"))) && !now.isAfter(date(m.get("publishedTo")));
    }

    static LocalDateTime date(Object s) { return LocalDateTime.parse((String) s); }

    static String iso3(Object lang) {
        try { return new Locale(String.valueOf(lang)).getISO3Language(); } catch (MissingResourceException e) { return ""; }
    }

    static String md5(String file) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(dir.resolve("files").resolve(file))));
        } catch (Exception e) { throw new Miss("no file " + file); }
    }

    static List<String> split(String s, String sep) {
        List<String> l = new ArrayList<>();
        if (s != null) for (String t : s.split(sep)) if (!t.isBlank()) l.add(t.trim());
        return l;
    }

    static Map<String, String> form(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s != null) for (String kv : s.split("&")) if (!kv.isEmpty()) {
            int e = kv.indexOf('=');
            m.put(URLDecoder.decode(e < 0 ? kv : kv.substring(0, e), StandardCharsets.UTF_8),
                    e < 0 ? "" : URLDecoder.decode(kv.substring(e + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** Minimal JSON: objects keep order, whole numbers read as Long. */
    static class Json {
        final String s; int i;
        Json(String s) { this.s = s; }

        Object val() {
            ws();
            char c = s.charAt(i);
            if (c == '{' || c == '[') {
                boolean o = c == '{';
                Map<String, Object> m = new LinkedHashMap<>();
                List<Object> l = new ArrayList<>();
                i++; ws();
                if (s.charAt(i) == (o ? '}' : ']')) { i++; return o ? m : l; }
                do {
                    ws();
                    if (o) { String k = str(); ws(); i++; m.put(k, val()); } else l.add(val());
                    ws();
                } while (s.charAt(i++) == ',');
                return o ? m : l;
            }
            if (c == '"') return str();
            for (Object w : new Object[] {true, false, null})
                if (s.startsWith(String.valueOf(w), i)) { i += String.valueOf(w).length(); return w; }
            int j = i;
            while (i < s.length() && "+-.eE0123456789".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(j, i);
            return n.matches("-?\\d+") ? (Object) Long.parseLong(n) : (Object) Double.parseDouble(n);
        }

        String str() {
            StringBuilder b = new StringBuilder();
            i++;
            for (char c; (c = s.charAt(i++)) != '"'; b.append(c))
                if (c == '\\') {
                    c = s.charAt(i++);
                    if (c == 'u') { c = (char) Integer.parseInt(s.substring(i, i + 4), 16); i += 4; }
                    else c = c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c;
                }
            return b.toString();
        }

        void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

        static String write(Object o) {
            StringBuilder b = new StringBuilder();
            if (o instanceof Map) {
                for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
                    b.append(b.length() == 0 ? "{" : ",").append(write(e.getKey())).append(':').append(write(e.getValue()));
                return b.length() == 0 ? "{}" : b.append('}').toString();
            }
            if (o instanceof List) {
                for (Object e : (List<?>) o) b.append(b.length() == 0 ? "[" : ",").append(write(e));
                return b.length() == 0 ? "[]" : b.append(']').toString();
            }
            if (!(o instanceof String)) return String.valueOf(o);
            b.append('"');
            for (char c : ((String) o).toCharArray())
                b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            return b.append('"').toString();
        }
    }
}
