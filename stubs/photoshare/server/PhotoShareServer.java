/*
 * Stand-in for the photoShare server (HttpRequestTask.BASE_URL), for runs and tests on this machine.
 * A small working replacement that serves the 24 endpoints the client calls under /photoShare/ and keeps
 * real state in memory while it runs: accounts (md5 passwords) and credentials, images with their files,
 * comments, thumbs, share tokens, contacts, events, reports, error logs and the app version it is given.
 * Uploaded files live in a temp directory made at start. Every reply is computed from what was stored.
 * Start: java photoshare.server.PhotoShareServer [host [port [versionCode [versionName]]]]
 */
package photoshare.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.security.SecureRandom;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class PhotoShareServer {
    static final String PREFIX = "/photoShare/", BAD_CRED = "Credential is invalid", NO_USER = "User not exist",
            BAD_PW = "Incorrect password", NO_IMAGE = "Image not exist";
    static final Set<String> OPEN = Set.of("access/login.do", "access/logout.do", "user/register.do",
            "image/uploadError.do", "application/getAppVersion.do", "image/gsid.do");
    static final Set<String> RAW = Set.of("image/downloadImage.do", "image/gsid.do"); // bytes; failures are 404
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    static final DateTimeFormatter FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final Pattern NAME = Pattern.compile("\\bname=\"([^\"]*)\"");

    static class User { int id; String email, pw, name, gender, desc, zip, nat, created; Path avatar; }
    static class Image {
        int id, owner, views; String md5, desc, created, isPhoto = "0", device, visTo = "P", visType;
        Double lat, lng, visDist; Path file;
    }
    static class Comment { int id, image, user; Integer refUser; String text, created; }
    static class Event { int id, to, actor; Integer image; String type, time, text; }
    static class Share { int user, image; String token; boolean active; }
    @SuppressWarnings("serial") static class Fail extends RuntimeException { Fail(String m) { super(m); } }
    interface Op { Object run(User me, Map<String, Object> p) throws IOException; }

    private final HttpServer http;
    private final ExecutorService exec = Executors.newCachedThreadPool();
    private final Path dir;
    private final String versionCode, versionName;
    private final Random rnd = new SecureRandom();
    private final Map<String, Op> ops = new HashMap<>();
    private int seq;
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, Integer> creds = new HashMap<>();
    private final Map<Integer, Image> images = new LinkedHashMap<>();
    private final List<Comment> comments = new ArrayList<>();
    private final Map<Integer, Map<Integer, Integer>> votes = new HashMap<>(); // image -> user -> 1 | -1
    private final List<Share> shares = new ArrayList<>();
    private final Map<String, String> contacts = new HashMap<>(); // "from:to" -> F | S | B
    private final List<Event> events = new ArrayList<>();
    private final List<Map<String, Object>> reports = new ArrayList<>();
    private final List<Path> errorLogs = new ArrayList<>();

    public static PhotoShareServer start(String host, int port, int newVersionCode, String newVersionName)
            throws IOException {
        return new PhotoShareServer(host, port, newVersionCode, newVersionName);
    }

    public static void main(String[] a) throws IOException {
        String host = a.length > 0 ? a[0] : "127.0.0.1";
        PhotoShareServer s = start(host, a.length > 1 ? Integer.parseInt(a[1]) : 8080,
                a.length > 2 ? Integer.parseInt(a[2]) : 2, a.length > 3 ? a[3] : "1.1");
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop)); // removes the temp directory
        System.out.println("http://" + host + ":" + s.getPort() + PREFIX);
        System.out.flush();
    }

    private PhotoShareServer(String host, int port, int code, String name) throws IOException {
        System.setProperty("java.awt.headless", "true");
        versionCode = String.valueOf(code);
        versionName = name;
        dir = Files.createTempDirectory("photoshare-server");
        routes();
        http = HttpServer.create(new InetSocketAddress(host, port), 0);
        http.createContext(PREFIX, this::handle);
        http.setExecutor(exec);
        http.start();
    }

    public int getPort() { return http.getAddress().getPort(); }

    public void stop() {
        http.stop(0);
        exec.shutdownNow();
        try (var w = Files.walk(dir)) {
            w.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        } catch (IOException ignored) { }
    }

    // ---------------------------------------------------------------- transport
    private void handle(HttpExchange ex) throws IOException {
        String ep = ex.getRequestURI().getPath().substring(PREFIX.length());
        Op op = ops.get(ep);
        Object out;
        int status = 200;
        try {
            Map<String, Object> p = params(ex);
            if (op == null) { status = 404; throw new Fail("No such endpoint: " + ep); }
            synchronized (this) {
                User me = users.get(creds.get(String.valueOf(p.get("credential"))));
                if (me == null && !OPEN.contains(ep)) throw new Fail(BAD_CRED);
                out = op.run(me, p);
            }
        } catch (Exception e) {
            out = env("error", e instanceof Fail ? e.getMessage() : e.toString(), null, null);
            if (RAW.contains(ep)) status = 404;
        }
        byte[] b = out instanceof byte[] ? (byte[]) out : GSON.toJson(out).getBytes(UTF_8);
        String type = out instanceof byte[] ? URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(b))
                : "application/json;charset=utf-8";
        ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(b); }
        ex.close();
    }

    /** GET query (URL-decoded), raw form body (the client does not encode it), or multipart parts. */
    static Map<String, Object> params(HttpExchange ex) throws IOException {
        Map<String, Object> p = new HashMap<>();
        String q = ex.getRequestURI().getRawQuery(), ct = ex.getRequestHeaders().getFirst("Content-Type");
        if (q != null) split(q, true, p);
        byte[] b = ex.getRequestBody().readAllBytes();
        if (ct != null && ct.toLowerCase().startsWith("multipart/")) multipart(b, ct, p);
        else if (b.length > 0) split(new String(b, UTF_8), false, p);
        return p;
    }

    static void split(String s, boolean decode, Map<String, Object> p) {
        for (String kv : s.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
            p.put(decode ? dec(k) : k, decode ? dec(v) : v);
        }
    }

    static String dec(String s) {
        try { return URLDecoder.decode(s, UTF_8); } catch (IllegalArgumentException e) { return s; }
    }

    /** Text parts become strings, a part with a filename becomes byte[]. */
    static void multipart(byte[] b, String ct, Map<String, Object> p) {
        int bi = ct.indexOf("boundary=");
        if (bi < 0) throw new Fail("No multipart boundary");
        byte[] delim = ("--" + ct.substring(bi + 9).split(";")[0].trim().replace("\"", "")).getBytes(ISO_8859_1);
        for (int pos = find(b, delim, 0), next; pos >= 0; pos = next) {
            int start = pos + delim.length;
            next = find(b, delim, start);
            int head = find(b, "\r\n\r\n".getBytes(ISO_8859_1), start);
            if (next < 0 || head < 0 || head > next) break;
            String h = new String(b, start, head - start, UTF_8);
            byte[] body = Arrays.copyOfRange(b, head + 4, Math.max(head + 4, next - 2));
            Matcher m = NAME.matcher(h);
            if (m.find()) p.put(m.group(1), h.contains("filename=") ? body : new String(body, UTF_8));
        }
    }

    static int find(byte[] b, byte[] n, int from) {
        outer:
        for (int i = from; i <= b.length - n.length; i++) {
            for (int k = 0; k < n.length; k++) if (b[i + k] != n[k]) continue outer;
            return i;
        }
        return -1;
    }

    static Map<String, Object> env(String result, String error, Object meta, List<?> list) {
        return map("result", result, "errorText", error, "meta", meta, "list", list);
    }

    static Map<String, Object> ok(Object meta, List<?> list) { return env("success", null, meta, list); }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** A parameter, with the client's literal "null" read as absent. */
    static String s(Map<String, Object> p, String k) {
        Object v = p.get(k);
        return v instanceof String && !"null".equals(v) ? (String) v : null;
    }

    static String need(Map<String, Object> p, String k) {
        String v = s(p, k);
        if (v == null || v.trim().isEmpty()) throw new Fail("Missing parameter " + k);
        return v.trim();
    }

    /** Numbers (ids too) arrive as Double text, e.g. "12.0" or "1.0E7". */
    static Double num(Map<String, Object> p, String k) {
        String v = s(p, k);
        if (v == null || v.trim().isEmpty()) return null;
        try { return Double.valueOf(v.trim()); } catch (NumberFormatException e) { throw new Fail("Bad number " + k); }
    }

    static int id(Map<String, Object> p, String k) {
        Double d = num(p, k);
        if (d == null) throw new Fail("Missing parameter " + k);
        return d.intValue();
    }

    static byte[] file(Map<String, Object> p) {
        if (!(p.get("image") instanceof byte[])) throw new Fail("Missing file part image");
        return (byte[]) p.get("image");
    }

    static String now() { return LocalDateTime.now(ZoneOffset.ofHours(8)).format(FMT); }

    String token(int n) {
        byte[] b = new byte[n];
        rnd.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    Path save(String name, byte[] data) throws IOException { return Files.write(dir.resolve(name), data); }

    // ---------------------------------------------------------------- model helpers
    User user(int id) {
        User u = users.get(id);
        if (u == null) throw new Fail(NO_USER);
        return u;
    }

    User byEmail(String email) {
        for (User u : users.values()) if (u.email.equalsIgnoreCase(email.trim())) return u;
        return null;
    }

    Image image(int id) {
        Image i = images.get(id);
        if (i == null) throw new Fail(NO_IMAGE);
        return i;
    }

    Image seen(User me, int id) {
        Image i = image(id);
        if (!canSee(me, i, null, null)) throw new Fail(NO_IMAGE);
        return i;
    }

    String rel(int from, int to) { return contacts.get(from + ":" + to); }

    boolean follows(int from, int to) { String r = rel(from, to); return "F".equals(r) || "S".equals(r); }

    /** Owner always; else uploaded, not blocked, P or mutual-follow F, and inside the N/F range if known. */
    boolean canSee(User v, Image i, Double lat, Double lng) {
        if (i.owner == v.id) return true;
        if (i.file == null || "B".equals(rel(i.owner, v.id)) || "S".equals(i.visTo)) return false;
        if ("F".equals(i.visTo) && !(follows(i.owner, v.id) && follows(v.id, i.owner))) return false;
        if (i.visType == null || i.visDist == null || lat == null || lng == null || i.lat == null || i.lng == null)
            return true;
        boolean near = dist(lat, lng, i.lat, i.lng) <= i.visDist;
        return "N".equals(i.visType) ? near : !"F".equals(i.visType) || !near;
    }

    static double dist(double a1, double o1, double a2, double o2) {
        double x = Math.sin(Math.toRadians(a2 - a1) / 2), y = Math.sin(Math.toRadians(o2 - o1) / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(x * x + Math.cos(Math.toRadians(a1)) * Math.cos(Math.toRadians(a2)) * y * y));
    }

    long votes(Image i, int v) { return votes.getOrDefault(i.id, Map.of()).values().stream().filter(x -> x == v).count(); }

    long commentCount(Image i) { return comments.stream().filter(c -> c.image == i.id).count(); }

    long count(User u, String isPhoto) {
        return images.values().stream().filter(i -> i.owner == u.id && i.file != null && isPhoto.equals(i.isPhoto)).count();
    }

    Map<String, Object> userMap(User u, User viewer) {
        return map("id", u.id, "userId", u.id, "userName", u.name, "gender", u.gender, "description", u.desc,
                "nationality", u.nat, "contactType", rel(viewer.id, u.id), "photoCount", count(u, "1"),
                "imageCount", count(u, "0"));
    }

    Map<String, Object> session(User u, String credential) {
        Map<String, Object> m = userMap(u, u);
        m.put("email", u.email);
        m.put("zip", u.zip);
        m.put("credential", credential);
        return m;
    }

    Map<String, Object> imageMap(Image i) {
        return map("id", i.id, "userId", i.owner, "description", i.desc, "createDateTime", i.created,
                "latitude", i.lat, "longitude", i.lng, "isPhoto", i.isPhoto, "device", i.device, "visibleTo", i.visTo,
                "visibleType", i.visType, "visibleDistance", i.visDist, "viewCount", i.views,
                "thumbUpCount", votes(i, 1), "thumbDownCount", votes(i, -1), "commentCount", commentCount(i));
    }

    List<Object> commentList(Image i) {
        List<Object> l = new ArrayList<>();
        for (int k = comments.size() - 1; k >= 0; k--) {
            Comment c = comments.get(k);
            if (c.image == i.id) l.add(map("id", c.id, "userId", c.user, "commentText", c.text,
                    "createDateTime", c.created, "refCommentId", null, "refUserId", c.refUser));
        }
        return l;
    }

    void event(int to, int actor, Integer image, String type, String text) {
        Event e = new Event();
        e.id = ++seq; e.to = to; e.actor = actor; e.image = image; e.type = type; e.time = now(); e.text = text;
        events.add(e);
    }

    Map<String, Object> report(User me, String key, int target, String items, String allowed) {
        if (items != null && !items.matches("[" + allowed + "]*")) throw new Fail("Bad reportItems " + items);
        Map<String, Object> r = map("id", ++seq, "reporterId", me.id, key, target, "reportItems", items,
                "reportDateTime", now());
        reports.add(r);
        return ok(r, null);
    }

    // ---------------------------------------------------------------- endpoints
    private void routes() {
        ops.put("access/login.do", (me, p) -> {
            String email = need(p, "email"), pw = need(p, "password");
            User u = byEmail(email);
            if (u == null) throw new Fail(NO_USER);
            if (!u.pw.equalsIgnoreCase(pw)) throw new Fail(BAD_PW);
            String c = token(16);
            creds.put(c, u.id);
            return ok(session(u, c), null);
        });
        ops.put("access/logout.do", (me, p) -> { // always succeeds, as the client expects
            return ok(map("loggedOut", creds.remove(s(p, "credential")) != null), null);
        });
        ops.put("access/changePassword.do", (me, p) -> {
            String email = s(p, "email");
            if (email != null && !email.trim().equalsIgnoreCase(me.email)) throw new Fail(NO_USER);
            if (!me.pw.equalsIgnoreCase(need(p, "password"))) throw new Fail(BAD_PW);
            String np = need(p, "newPassword");
            if (np.equalsIgnoreCase(me.pw)) throw new Fail("New password is same as the old one");
            me.pw = np;
            creds.values().removeIf(v -> v == me.id);
            String c = token(16);
            creds.put(c, me.id);
            return ok(session(me, c), null);
        });
        ops.put("access/modifyAccount.do", (me, p) -> {
            String n = s(p, "userName"), d = s(p, "description");
            if (n != null && n.trim().isEmpty()) throw new Fail("User name is empty");
            if (n != null) me.name = n.trim();
            if (d != null) me.desc = d.trim();
            return ok(session(me, s(p, "credential")), null);
        });
        ops.put("user/register.do", (me, p) -> {
            String email = need(p, "email");
            if (!email.contains("@")) throw new Fail("Email is invalid");
            if (byEmail(email) != null) throw new Fail("Email is already used");
            User u = new User();
            u.email = email; u.pw = need(p, "password"); u.name = need(p, "userName");
            u.gender = "1".equals(s(p, "gender")) ? "1" : "0"; u.zip = s(p, "zip"); u.nat = s(p, "nationality");
            u.desc = s(p, "description"); u.created = now(); u.id = ++seq;
            users.put(u.id, u);
            return ok(userMap(u, u), null);
        });
        ops.put("user/getUserDetail.do", (me, p) -> ok(userMap(user(id(p, "id")), me), null));
        ops.put("user/getEventList.do", (me, p) -> {
            String c = s(p, "eventDateTime");
            List<Object> l = new ArrayList<>();
            for (Event e : events)
                if (e.to == me.id && (c == null || e.time.compareTo(c) >= 0))
                    l.add(map("id", e.id, "userId", e.actor, "imageId", e.image, "eventType", e.type,
                            "eventDateTime", e.time, "eventText", e.text, "isConsumed", "0"));
            return ok(null, l);
        });
        ops.put("image/getImageList.do", (me, p) -> {
            String mode = s(p, "mode");
            Double lat = num(p, "latitude"), lng = num(p, "longitude"), uid = num(p, "userId");
            Double n = num(p, "north"), e = num(p, "east"), so = num(p, "south"), w = num(p, "west");
            int owner = uid == null ? me.id : uid.intValue();
            Set<Integer> shared = new HashSet<>();
            for (Share s : shares) if (s.active && s.user == owner) shared.add(s.image);
            List<Image> all = new ArrayList<>(images.values());
            Collections.reverse(all); // newest first
            List<Object> l = new ArrayList<>();
            for (Image i : all) {
                if (i.file == null || !canSee(me, i, lat, lng)) continue;
                if ("position".equals(mode)) {
                    if (i.lat == null || i.lng == null || n != null && i.lat > n || so != null && i.lat < so) continue;
                    if (e != null && w != null && (w <= e ? i.lng < w || i.lng > e : i.lng < w && i.lng > e)) continue;
                } else if ("share".equals(mode)) {
                    if (!shared.contains(i.id)) continue;
                } else if (i.owner != owner) continue; // personal (or absent mode)
                l.add(imageMap(i));
            }
            return ok(null, l);
        });
        ops.put("image/getImageDetail.do", (me, p) -> {
            Image i = seen(me, id(p, "id"));
            i.views++;
            Map<String, Object> m = imageMap(i);
            User o = users.get(i.owner);
            userMap(o, me).forEach((k, v) -> { if (!m.containsKey(k)) m.put(k, v); });
            m.put("userDescription", o.desc);
            return ok(m, commentList(i));
        });
        ops.put("image/getComment.do", (me, p) -> ok(null, commentList(seen(me, id(p, "imageId")))));
        ops.put("image/postComment.do", (me, p) -> {
            Image i = seen(me, id(p, "imageId"));
            Comment c = new Comment();
            c.text = need(p, "commentText");
            Double r = num(p, "refUserId");
            c.refUser = r == null ? null : user(r.intValue()).id;
            c.id = ++seq; c.image = i.id; c.user = me.id; c.created = now();
            comments.add(c);
            if (c.refUser != null && c.refUser != me.id) event(c.refUser, me.id, i.id, "reply", c.text);
            if (i.owner != me.id && !Objects.equals(c.refUser, i.owner)) event(i.owner, me.id, i.id, "comment", c.text);
            return ok(map("id", c.id, "imageId", i.id, "commentCount", commentCount(i)), null);
        });
        ops.put("image/postThumbUpDown.do", (me, p) -> {
            Image i = seen(me, id(p, "id"));
            Double t = num(p, "type");
            if (t == null || t == 0) throw new Fail("Missing parameter type");
            if (i.owner == me.id) throw new Fail("Cannot thumb one's own image");
            int v = t > 0 ? 1 : -1;
            Integer old = votes.computeIfAbsent(i.id, k -> new HashMap<>()).put(me.id, v);
            if (old == null || old != v) event(i.owner, me.id, i.id, v > 0 ? "thumbUp" : "thumbDown", null);
            return ok(map("id", i.id, "thumbUpCount", votes(i, 1), "thumbDownCount", votes(i, -1)), null);
        });
        ops.put("image/shareImage.do", (me, p) -> {
            Image i = seen(me, id(p, "imageId"));
            String mode = need(p, "mode");
            Share s = shares.stream().filter(x -> x.user == me.id && x.image == i.id).findFirst().orElse(null);
            if (!mode.equals("share") && !mode.equals("unshare")) throw new Fail("Bad mode " + mode);
            if (s == null && mode.equals("share")) {
                s = new Share(); s.user = me.id; s.image = i.id; s.token = token(12);
                shares.add(s);
            }
            if (s != null) s.active = mode.equals("share");
            return ok(map("imageId", i.id, "token", s == null ? null : s.token, "shared", s != null && s.active), null);
        });
        ops.put("image/gsid.do", (me, p) -> { // the share link's target: the shared image as stored
            String t = need(p, "t");
            for (Share s : shares)
                if (s.active && s.token.equals(t) && images.containsKey(s.image) && images.get(s.image).file != null)
                    return Files.readAllBytes(images.get(s.image).file);
            throw new Fail("Share not exist");
        });
        ops.put("image/deleteImage.do", (me, p) -> {
            Image i = image(id(p, "id"));
            if (i.owner != me.id) throw new Fail("Only the owner may delete the image");
            images.remove(i.id);
            comments.removeIf(c -> c.image == i.id);
            votes.remove(i.id);
            shares.removeIf(s -> s.image == i.id);
            events.removeIf(e -> Objects.equals(e.image, i.id));
            if (i.file != null) Files.deleteIfExists(i.file);
            return ok(map("id", i.id), null);
        });
        ops.put("image/uploadImageMeta.do", (me, p) -> {
            Double id = num(p, "id");
            Image i = id == null ? new Image() : image(id.intValue());
            if (id != null && i.owner != me.id) throw new Fail("Only the owner may modify the image");
            Double lat = num(p, "latitude"), lng = num(p, "longitude"), vd = num(p, "visibleDistance");
            String vt = s(p, "visibleTo"), vty = s(p, "visibleType");
            if (id == null) {
                i.md5 = need(p, "md5").toLowerCase();
                i.id = ++seq; i.owner = me.id; i.created = now();
                images.put(i.id, i);
            }
            if (p.containsKey("description")) i.desc = s(p, "description");
            if (p.containsKey("latitude")) i.lat = lat;
            if (p.containsKey("longitude")) i.lng = lng;
            if (p.containsKey("isPhoto")) i.isPhoto = "1".equals(s(p, "isPhoto")) ? "1" : "0";
            if (p.containsKey("device")) i.device = s(p, "device");
            if (p.containsKey("visibleTo")) i.visTo = "F".equals(vt) || "S".equals(vt) ? vt : "P";
            if (p.containsKey("visibleType")) i.visType = "N".equals(vty) || "F".equals(vty) ? vty : null;
            if (p.containsKey("visibleDistance")) i.visDist = vd;
            return ok(map("id", i.id, "md5", i.md5), null);
        });
        ops.put("image/uploadImage.do", (me, p) -> { // joins the file to the caller's image meta by md5
            String md5 = need(p, "md5").toLowerCase();
            byte[] f = file(p);
            Image i = null;
            for (Image x : images.values()) // the newest pending one wins; else re-upload to an uploaded one
                if (x.owner == me.id && md5.equals(x.md5) && (i == null || x.file == null || i.file != null)) i = x;
            if (i == null) throw new Fail("No image meta with md5 " + md5);
            i.file = save("image-" + i.id, f);
            return ok(imageMap(i), null);
        });
        ops.put("image/uploadUserAvatar.do", (me, p) -> {
            me.avatar = save("avatar-" + me.id, file(p));
            return ok(userMap(me, me), null);
        });
        ops.put("image/downloadImage.do", (me, p) -> {
            int id = id(p, "id");
            Double t = num(p, "fileType"), w = num(p, "width"), h = num(p, "height");
            int type = t == null ? 0 : t.intValue();
            Image i = type == 1 ? null : images.get(id);
            Path f = type == 1 ? (users.containsKey(id) ? users.get(id).avatar : null)
                    : i != null && canSee(me, i, null, null) ? i.file : null;
            if (f == null) throw new Fail(type == 1 ? "Avatar not exist" : NO_IMAGE);
            return scaled(Files.readAllBytes(f), type, w, h);
        });
        ops.put("image/uploadError.do", (me, p) -> {
            byte[] f = file(p);
            errorLogs.add(save("error-" + (errorLogs.size() + 1) + ".txt", f));
            return ok(map("id", errorLogs.size(), "size", f.length), null);
        });
        ops.put("contact/getContactList.do", (me, p) -> {
            String f = need(p, "filter");
            int k = List.of("FR", "FI", "FE", "BL").indexOf(f);
            if (k < 0) throw new Fail("Bad filter " + f);
            List<Object> l = new ArrayList<>();
            for (User u : users.values()) {
                boolean out = follows(me.id, u.id), in = "F".equals(rel(u.id, me.id)); // a secret follow stays hidden
                if (u.id != me.id && (k == 0 ? out && in : k == 1 ? out : k == 2 ? in : "B".equals(rel(me.id, u.id))))
                    l.add(userMap(u, me));
            }
            return ok(null, l);
        });
        ops.put("contact/modifyContact.do", (me, p) -> {
            User u = user(id(p, "contactUserId"));
            String a = need(p, "actionType"), key = me.id + ":" + u.id, cur = contacts.get(key);
            if (u.id == me.id) throw new Fail("Cannot be one's own contact");
            switch (a) {
                case "follow": case "secretFollow": // a secret follow is kept as S and sends no event
                    if ("B".equals(rel(u.id, me.id))) throw new Fail("Blocked by the user");
                    contacts.put(key, a.equals("follow") ? "F" : "S");
                    if (a.equals("follow") && !"F".equals(cur))
                        event(u.id, me.id, null, follows(u.id, me.id) ? "friend" : "follow", null);
                    break;
                case "unfollow": if ("F".equals(cur) || "S".equals(cur)) contacts.remove(key); break;
                case "block": contacts.put(key, "B"); if (follows(u.id, me.id)) contacts.remove(u.id + ":" + me.id); break;
                case "unblock": if ("B".equals(cur)) contacts.remove(key); break;
                default: throw new Fail("Bad actionType " + a);
            }
            return ok(map("contactUserId", u.id, "contactType", rel(me.id, u.id)), null);
        });
        ops.put("application/getAppVersion.do", (me, p) -> ok(map("platform", s(p, "platform"),
                "newVersionCode", versionCode, "newVersionName", versionName), null));
        ops.put("application/reportImage.do", (me, p) ->
                report(me, "imageId", image(id(p, "imageId")).id, s(p, "reportItems"), "0-3"));
        ops.put("application/reportUser.do", (me, p) ->
                report(me, "userId", user(id(p, "userId")).id, s(p, "reportItems"), "0-2"));
    }

    // ---------------------------------------------------------------- images
    /** fileType 0/1: centre-cropped to width x height; 2: fit inside it; 3 or no size: the file as stored. */
    static byte[] scaled(byte[] data, int type, Double w, Double h) throws IOException {
        if (type == 3 || w == null && h == null) return data;
        BufferedImage src = ImageIO.read(new ByteArrayInputStream(data));
        if (src == null) return data;
        src = orient(src, orientation(data));
        int sw = src.getWidth(), sh = src.getHeight(), x = 0, y = 0, cw = sw, ch = sh, tw, th;
        int bw = Math.max(1, (w != null ? w : h).intValue()), bh = Math.max(1, (h != null ? h : w).intValue());
        if (type == 2) {
            double s = Math.min(1, Math.min((double) bw / sw, (double) bh / sh));
            tw = (int) Math.max(1, Math.round(sw * s));
            th = (int) Math.max(1, Math.round(sh * s));
        } else {
            double s = Math.max((double) bw / sw, (double) bh / sh);
            cw = (int) Math.min(sw, Math.round(bw / s));
            ch = (int) Math.min(sh, Math.round(bh / s));
            x = (sw - cw) / 2; y = (sh - ch) / 2; tw = bw; th = bh;
        }
        BufferedImage out = new BufferedImage(tw, th, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, 0, 0, tw, th, x, y, x + cw, y + ch, Color.WHITE, null);
        g.dispose();
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(out, "jpg", o);
        return o.toByteArray();
    }

    /** The EXIF orientation tag of a JPEG (1 when absent). */
    static int orientation(byte[] d) {
        try {
            for (int p = 2; (d[0] & 0xff) == 0xFF && (d[1] & 0xff) == 0xD8 && (d[p] & 0xff) == 0xFF; p += 2 + u(d, p + 2, 2, true)) {
                int marker = d[p + 1] & 0xff;
                if (marker == 0xDA) break;
                if (marker == 0xE1 && new String(d, p + 4, 4, ISO_8859_1).equals("Exif")) {
                    int t = p + 10, ifd = t + u(d, t + 4, 4, d[t] == 'M');
                    boolean be = d[t] == 'M';
                    for (int k = 0, n = u(d, ifd, 2, be); k < n; k++)
                        if (u(d, ifd + 2 + 12 * k, 2, be) == 0x0112) return u(d, ifd + 10 + 12 * k, 2, be);
                    break;
                }
            }
        } catch (RuntimeException ignored) { }
        return 1;
    }

    static int u(byte[] d, int p, int n, boolean bigEndian) {
        int v = 0;
        for (int k = 0; k < n; k++) v |= (d[p + k] & 0xff) << 8 * (bigEndian ? n - 1 - k : k);
        return v;
    }

    /** Turns an image upright for EXIF orientations 3, 6 and 8. */
    static BufferedImage orient(BufferedImage s, int o) {
        int q = o == 6 ? 1 : o == 3 ? 2 : o == 8 ? 3 : 0, w = s.getWidth(), h = s.getHeight();
        if (q == 0) return s;
        BufferedImage r = new BufferedImage(q == 2 ? w : h, q == 2 ? h : w, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = r.createGraphics();
        g.translate(q == 1 ? h : q == 2 ? w : 0, q == 1 ? 0 : q == 2 ? h : w);
        g.rotate(q * Math.PI / 2);
        g.drawImage(s, 0, 0, null);
        g.dispose();
        return r;
    }
}
