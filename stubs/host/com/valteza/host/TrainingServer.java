// Stands in for the training server (which can't be had) for the tests and the start: serves every
// call of ClientApi, the app version file and the files they point to, from /training-server.json.
package com.valteza.host;

import com.google.gson.Gson;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.valteza.comm.util.EncryptionTool;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.IntStream;
import java.util.regex.Pattern;

/**
 * Answers computed from the data file and the request; sign-ins, passwords, faces, study time and
 * downloads change in memory while it runs. Courseware files are served encrypted as the app's
 * DecryptActivity decrypts them, with Range support.
 */
public class TrainingServer {

    static final String KEY = "<DECRYPT_PASSWORD>";
    private static File cacheDir;

    private final Gson gson = new Gson();
    private final Data data;
    private final String host;
    private final HttpServer http;
    private final ExecutorService executor;
    private final Map<Integer, Klass> classes = new HashMap<>();
    private final Map<Integer, Course> courses = new HashMap<>();
    private final Map<Integer, Ware> wares = new HashMap<>();
    private final Map<Integer, Ware> parents = new HashMap<>();
    private final Map<String, User> sessions = new HashMap<>();
    private final Map<Integer, String> current = new HashMap<>();
    private final Map<String, byte[]> faces = new HashMap<>();
    private int uploads;
    private volatile int slowMillis;

    static class Data {
        List<User> users; List<Klass> classes; List<Course> courses; List<Notice> notices;
        Map<String, String> pages; Version version; String face;
    }

    static class User {
        int id; String acct, pwd, state, realName, sex, idCardNo, proAndCity; int[] classes;
        Map<String, Integer> study = new HashMap<>();
        transient String pic;
        transient Set<String> downloads = new LinkedHashSet<>();
    }

    static class Klass { int id; String name, category, termDate; float period; int[] courses; }

    static class Course { int id; String name; float period; List<Ware> coursewares; }

    static class Ware { int id, timeLength; long size; String guid, name; List<Ware> sections; }

    static class Notice { int id, onTop; String title, createTime, author, body; }

    static class Version { int code; String name, remark; }

    private TrainingServer(int port) throws IOException {
        try (InputStream in = TrainingServer.class.getResourceAsStream("/training-server.json")) {
            data = gson.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Data.class);
        }
        host = "http://127.0.0.1:" + port;
        for (User u : data.users) {
            u.pic = u.id + ".png";
            faces.put(u.pic, Base64.getDecoder().decode(data.face));
        }
        for (Klass k : data.classes) {
            classes.put(k.id, k);
        }
        for (Course c : data.courses) {
            courses.put(c.id, c);
            for (Ware w : c.coursewares) {
                wares.put(w.id, w);
                if (w.sections != null) {
                    for (Ware s : w.sections) {
                        wares.put(s.id, s);
                        parents.put(s.id, w);
                    }
                }
            }
        }
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "training-server");
            t.setDaemon(true);
            return t;
        });
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(executor);
        http.start();
    }

    public static TrainingServer start(int port) throws IOException {
        CryptoProvider.register();
        return new TrainingServer(port);
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** Ends a session as if it timed out: calls with it answer -1. */
    public synchronized void expireSession(String sessionId) {
        sessions.remove(sessionId);
    }

    /** Expires the current session of the user with this account. */
    public synchronized void expireSessions(String account) {
        sessions.remove(current.get(user(account).id));
    }

    /** Seconds studied of the courseware with this guid; -1 if the user never opened it. */
    public synchronized int studySeconds(String account, String guid) {
        User u = user(account);
        return u.study.containsKey(guid) ? seconds(u, guid) : -1;
    }

    /** The newest app version offered by uploadVersion.ver. */
    public synchronized void setAppVersion(int code) {
        data.version.code = code;
    }

    /** Serves courseware files 16 KB at a time, pausing this long after each piece (0: at once). */
    public void slowFiles(int millis) {
        slowMillis = millis;
    }

    /** The plain content of a courseware (cwareId) or section (Mid), before encryption. */
    public byte[] plainCourseware(int id) {
        return generate(id, wares.get(id).size);
    }

    private static byte[] generate(int seed, long size) {
        byte[] b = new byte[(int) size];
        new Random(seed).nextBytes(b);
        return b;
    }

    private User user(String account) {
        return data.users.stream().filter(u -> u.acct.equals(account)).findFirst().orElse(null);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = read(ex.getRequestBody());
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            if ("application/x-www-form-urlencoded".equals(ex.getRequestHeaders().getFirst("Content-Type"))) {
                q.putAll(query(new String(body, StandardCharsets.UTF_8)));
            }
            if (path.startsWith("/files/") || path.startsWith("/pages/")) {
                file(ex, path);
                return;
            }
            Object answer = path.equals("/uploadVersion.ver") ? version()
                    : path.matches("/mlearning/RsSrvAction!\\w+\\.action") ? api(path.substring(23, path.length() - 7), q, ex.getRequestHeaders(), body)
                    : null;
            if (answer == null) {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, "application/json;charset=UTF-8", gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            // the client went away, e.g. after reading only the size of a file
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private synchronized Map<String, Object> api(String action, Map<String, String> q, Headers headers, byte[] body) {
        if (action.equals("login")) {
            return login(q.get("authUser.acct"), q.get("authUser.pwd"));
        }
        String sessionId = q.get("sessionId");
        User u = sessions.get(sessionId);
        if (u == null) {
            return obj("resultCode", -1, "msg", "会话已失效");
        }
        if (!sessionId.equals(current.get(u.id))) {
            return obj("resultCode", -2, "msg", "用户已在别处登录");
        }
        switch (action) {
            case "logout":
                sessions.remove(sessionId);
                current.remove(u.id);
                return obj("resultCode", 0);
            case "getAuthUserData":
                return profile(u, obj("resultCode", 0, "acct", u.acct, "idCardNo", u.idCardNo, "sex", u.sex, "proAndCity", u.proAndCity));
            case "updateHeadPic":
                return updateHeadPic(u, headers.getFirst("Content-Type"), body);
            case "updatePwd":
                if (!u.pwd.equalsIgnoreCase(q.get("oldPwd"))) {
                    return obj("resultCode", 12, "msg", "原密码错误");
                }
                u.pwd = q.get("newPwd").toLowerCase();
                return obj("resultCode", 0);
            case "getNotice":
                return notices();
            case "getNoticeById":
                return notice(Integer.parseInt(q.get("document.id")));
            case "getMyTraining":
                return training(u, q);
            case "getMyTrainingInfo":
                return trainingInfo(u, Integer.parseInt(q.get("classId")), q);
            case "getCoursewares":
                return coursewares(u, Integer.parseInt(q.get("classId")), Integer.parseInt(q.get("courseId")), q);
            case "saveStudyRecord":
            case "saveStudyLastTime":
                return study(u, q.get("courseware.guid"), q.containsKey("studyLastTime.studyTime") ? Integer.parseInt(q.get("studyLastTime.studyTime")) : 0);
            case "SaveDownRecord":
                return saveDownRecord(u, q);
            case "getDownRecord":
                return downRecord(u);
            default:
                return null;
        }
    }

    private Map<String, Object> login(String acct, String pwd) {
        User u = user(acct);
        if (u == null || !u.pwd.equalsIgnoreCase(pwd)) {
            return obj("resultCode", 2, "msg", "用户名或密码不正确");
        }
        if (u.state.equals("disabled")) {
            return obj("resultCode", 3, "msg", "用户已经停用");
        }
        if (u.state.equals("locked")) {
            return obj("resultCode", 4, "msg", "用户已经锁定");
        }
        String sessionId = UUID.randomUUID().toString().replace("-", "").toUpperCase();
        sessions.put(sessionId, u);
        current.put(u.id, sessionId);
        return profile(u, obj("resultCode", 0, "sessionId", sessionId, "userId", String.valueOf(u.id), "userAcct", u.acct));
    }

    /** Adds the name, face and course counts: all, studied to the end, and begun. */
    private Map<String, Object> profile(User u, Map<String, Object> answer) {
        Set<Integer> ids = new LinkedHashSet<>();
        for (int k : u.classes) {
            for (int c : classes.get(k).courses) {
                ids.add(c);
            }
        }
        int studied = 0, studying = 0;
        for (int c : ids) {
            float done = progress(u, courses.get(c));
            studied += done >= 1 ? 1 : 0;
            studying += done > 0 && done < 1 ? 1 : 0;
        }
        answer.put("realName", u.realName);
        answer.put("picUrl", host + "/files/face/" + u.pic);
        answer.put("totalCourses", ids.size());
        answer.put("totalStudiedCourse", studied);
        answer.put("totalStudingCourse", studying);
        return answer;
    }

    private Map<String, Object> updateHeadPic(User u, String contentType, byte[] body) {
        String boundary = "--" + contentType.replaceAll(".*boundary=\"?([^\";]+).*", "$1");
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0 || !part.substring(0, head).matches("(?s).*name=\"headImg\"; filename=\"[^\"]+\".*")) {
                continue;
            }
            byte[] img = part.substring(head + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            boolean png = img.length > 4 && (img[0] & 0xff) == 0x89 && img[1] == 'P' && img[2] == 'N' && img[3] == 'G';
            boolean jpg = img.length > 3 && (img[0] & 0xff) == 0xff && (img[1] & 0xff) == 0xd8 && (img[2] & 0xff) == 0xff;
            if (!png && !jpg) {
                return obj("resultCode", -7, "msg", "图片格式不符合规定");
            }
            u.pic = u.id + "-" + (++uploads) + (png ? ".png" : ".jpg");
            faces.put(u.pic, img);
            return obj("resultCode", 0, "headImgUrl", host + "/files/face/" + u.pic);
        }
        return obj("resultCode", 1, "msg", "没有头像");
    }

    private Map<String, Object> notices() {
        List<Notice> sorted = new ArrayList<>(data.notices);
        sorted.sort((a, b) -> a.onTop != b.onTop ? b.onTop - a.onTop : b.createTime.compareTo(a.createTime));
        List<Object> list = new ArrayList<>();
        for (Notice n : sorted) {
            list.add(obj("id", n.id, "title", n.title, "createTime", n.createTime, "onTop", n.onTop));
        }
        return obj("resultCode", 0, "data", list, "pagerCount", list.size(), "dataCount", list.size());
    }

    private Map<String, Object> notice(int id) {
        for (Notice n : data.notices) {
            if (n.id == id) {
                return obj("resultCode", 0, "id", n.id, "title", n.title, "createTime", n.createTime,
                        "author", n.author, "body", n.body.replace("{host}", host));
            }
        }
        return obj("resultCode", 1, "msg", "公告不存在");
    }

    private Map<String, Object> training(User u, Map<String, String> q) {
        List<Object> list = new ArrayList<>();
        for (int k : u.classes) {
            Klass c = classes.get(k);
            list.add(obj("id", c.id, "name", c.name, "standardPeriod", studied(u, c), "completePeriod", c.period));
        }
        return page(obj("resultCode", 0), list, q);
    }

    private Map<String, Object> trainingInfo(User u, int classId, Map<String, String> q) {
        Klass k = has(u.classes, classId) ? classes.get(classId) : null;
        if (k == null) {
            return obj("resultCode", 1, "msg", "培训班不存在");
        }
        List<Object> list = new ArrayList<>();
        for (int id : k.courses) {
            Course c = courses.get(id);
            list.add(obj("id", c.id, "name", c.name, "CourseSchedule", (int) (progress(u, c) * 100), "coursewareCounts", c.coursewares.size()));
        }
        return page(obj("resultCode", 0, "classId", k.id, "className", k.name, "standardPeriod", studied(u, k),
                "completePeriod", k.period, "classTermTimeDate", k.termDate, "category", k.category), list, q);
    }

    private Map<String, Object> coursewares(User u, int classId, int courseId, Map<String, String> q) {
        Klass k = has(u.classes, classId) ? classes.get(classId) : null;
        Course c = k != null && has(k.courses, courseId) ? courses.get(courseId) : null;
        if (c == null) {
            return obj("resultCode", 1, "msg", "课程不存在");
        }
        List<Object> list = new ArrayList<>();
        for (Ware w : c.coursewares) {
            Map<String, Object> group = obj("cwareId", w.id, "cwareName", w.name, "fileSize", size(w), "cwareGUID", w.guid,
                    "timeLength", w.timeLength, "studyTime", seconds(u, w.guid));
            if (w.sections == null) {
                group.put("playUrl", playUrl(w.id));
            } else {
                List<Object> items = new ArrayList<>();
                for (Ware s : w.sections) {
                    items.add(obj("Mid", s.id, "Mname", s.name, "MfileSize", s.size, "MplayUrl", playUrl(s.id)));
                }
                group.put("CourseWareMList", items);
            }
            list.add(group);
        }
        return page(obj("resultCode", 0, "classId", k.id, "className", k.name, "courseId", c.id, "courseName", c.name), list, q);
    }

    /** Opening a courseware records it; a study time adds its seconds. */
    private Map<String, Object> study(User u, String guid, int time) {
        for (Ware w : wares.values()) {
            if (guid != null && guid.equals(w.guid)) {
                u.study.put(guid, seconds(u, guid) + Math.max(0, time));
                return obj("resultCode", 0);
            }
        }
        return obj("resultCode", 1, "msg", "课件不存在");
    }

    private Map<String, Object> saveDownRecord(User u, Map<String, String> q) {
        int classId = Integer.parseInt(q.get("classId")), courseId = Integer.parseInt(q.get("courseId"));
        Klass k = has(u.classes, classId) ? classes.get(classId) : null;
        Course c = k != null && has(k.courses, courseId) ? courses.get(courseId) : null;
        Ware w = wares.get(Integer.parseInt(q.get("cwareId")));
        String mid = q.containsKey("cwaremId") ? q.get("cwaremId") : "-1";
        boolean ok = c != null && c.coursewares.contains(w)
                && (mid.equals("-1") ? w.sections == null : w.equals(parents.get(Integer.parseInt(mid))));
        if (!ok) {
            return obj("resultCode", 1, "msg", "课件不存在");
        }
        u.downloads.add(k.id + "/" + c.id + "/" + w.id + "/" + mid);
        return obj("resultCode", 0);
    }

    /** The recorded downloads as class, course, courseware and section, in the data's order. */
    private Map<String, Object> downRecord(User u) {
        List<Object> list = new ArrayList<>();
        for (int kid : u.classes) {
            Klass k = classes.get(kid);
            List<Object> courseList = new ArrayList<>();
            for (int cid : k.courses) {
                Course c = courses.get(cid);
                List<Object> cwareList = new ArrayList<>();
                for (Ware w : c.coursewares) {
                    String key = k.id + "/" + c.id + "/" + w.id + "/";
                    if (u.downloads.stream().noneMatch(d -> d.startsWith(key))) {
                        continue;
                    }
                    Map<String, Object> cware = obj("cwareId", w.id, "cwareName", w.name, "cwareGUID", w.guid,
                            "playUrl", w.sections == null ? playUrl(w.id) : null, "cwareSize", String.valueOf(size(w)));
                    if (w.sections != null) {
                        List<Object> cwaremList = new ArrayList<>();
                        for (Ware s : w.sections) {
                            if (u.downloads.contains(key + s.id)) {
                                cwaremList.add(obj("cwaremId", s.id, "cwaremName", s.name, "cwaremGuid", w.guid,
                                        "cwaremSize", String.valueOf(s.size), "MplayUrl", playUrl(s.id)));
                            }
                        }
                        cware.put("cwaremList", cwaremList);
                    }
                    cwareList.add(cware);
                }
                if (!cwareList.isEmpty()) {
                    courseList.add(obj("courseId", c.id, "courseName", c.name, "cwareList", cwareList));
                }
            }
            if (!courseList.isEmpty()) {
                list.add(obj("classId", k.id, "className", k.name, "courseList", courseList));
            }
        }
        return obj("resultCode", 0, "data", list);
    }

    private synchronized Map<String, Object> version() {
        Version v = data.version;
        List<Object> result = new ArrayList<>();
        result.add(obj("type", "android", "verionCode", String.valueOf(v.code), "verionName", v.name, "remark", v.remark,
                "downloadPath", host + "/files/app/" + v.code + ".apk", "forceUpdate", 0));
        return obj("resultCode", 0, "result", result);
    }

    private static boolean has(int[] ids, int id) {
        return IntStream.of(ids).anyMatch(i -> i == id);
    }

    private int seconds(User u, String guid) {
        Integer s = u.study.get(guid);
        return s == null ? 0 : s;
    }

    /** Share of a course's length studied, each courseware counting up to its own length. */
    private float progress(User u, Course c) {
        long done = 0, total = 0;
        for (Ware w : c.coursewares) {
            total += w.timeLength;
            done += Math.min(seconds(u, w.guid), w.timeLength);
        }
        return total == 0 ? 0 : (float) done / total;
    }

    /** Periods studied in a class: each course's period times its progress, to one decimal. */
    private float studied(User u, Klass k) {
        float sum = 0;
        for (int c : k.courses) {
            sum += courses.get(c).period * progress(u, courses.get(c));
        }
        return Math.round(sum * 10) / 10f;
    }

    private long size(Ware w) {
        return w.size + (w.sections == null ? 0 : w.sections.stream().mapToLong(s -> s.size).sum());
    }

    private String playUrl(int id) {
        return host + "/files/courseware/" + id + ".mp4";
    }

    /** Puts the page paginator.pageIndex (from 1) of paginator.pageSize entries into data. */
    private static Map<String, Object> page(Map<String, Object> answer, List<Object> all, Map<String, String> q) {
        long size = q.containsKey("paginator.pageSize") ? Long.parseLong(q.get("paginator.pageSize")) : Integer.MAX_VALUE;
        long index = q.containsKey("paginator.pageIndex") ? Long.parseLong(q.get("paginator.pageIndex")) : 1;
        int from = (int) Math.max(0, Math.min(all.size(), (index - 1) * size));
        List<Object> page = all.subList(from, (int) Math.min(all.size(), from + size));
        answer.put("data", page);
        answer.put("pagerCount", page.size());
        answer.put("dataCount", all.size());
        return answer;
    }

    private void file(HttpExchange ex, String path) throws IOException {
        String name = path.substring(path.lastIndexOf('/') + 1);
        byte[] bytes = null;
        String type = "application/octet-stream";
        synchronized (this) {
            if (path.startsWith("/files/face/")) {
                bytes = faces.get(name);
                type = name.endsWith(".png") ? "image/png" : "image/jpeg";
            } else if (path.equals("/files/app/" + data.version.code + ".apk")) {
                bytes = generate(data.version.code, 256 * 1024);
                type = "application/vnd.android.package-archive";
            } else if (path.startsWith("/pages/") && data.pages.containsKey(name)) {
                bytes = data.pages.get(name).getBytes(StandardCharsets.UTF_8);
                type = "text/html;charset=UTF-8";
            }
        }
        if (path.matches("/files/courseware/\\d+\\.mp4")) {
            Ware w = wares.get(Integer.parseInt(name.substring(0, name.length() - 4)));
            bytes = w == null || w.sections != null ? null : encrypted(w.id, w.size);
            type = "video/mp4";
        }
        if (bytes == null) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        long start = 0, end = bytes.length - 1;
        int code = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        Headers out = ex.getResponseHeaders();
        out.set("Accept-Ranges", "bytes");
        if (range != null && range.startsWith("bytes=")) {
            String[] r = range.substring(6).split("-", 2);
            start = Long.parseLong(r[0]);
            end = r[1].isEmpty() ? end : Math.min(end, Long.parseLong(r[1]));
            if (start > end) {
                out.set("Content-Range", "bytes */" + bytes.length);
                send(ex, 416, "text/plain", new byte[0]);
                return;
            }
            code = 206;
            out.set("Content-Range", "bytes " + start + "-" + end + "/" + bytes.length);
        }
        byte[] part = new byte[(int) (end - start + 1)];
        System.arraycopy(bytes, (int) start, part, 0, part.length);
        if (slowMillis > 0 && type.equals("video/mp4") && ex.getRequestMethod().equals("GET")) {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(code, part.length);
            for (int i = 0; i < part.length; i += 16384) {
                ex.getResponseBody().write(part, i, Math.min(16384, part.length - i));
                ex.getResponseBody().flush();
                try {
                    Thread.sleep(slowMillis);
                } catch (InterruptedException e) {
                    return;
                }
            }
            return;
        }
        send(ex, code, type, part);
    }

    /** The courseware as served: encrypted with EncryptionTool, cached in a temp dir. */
    private static synchronized byte[] encrypted(int id, long size) throws IOException {
        if (cacheDir == null) {
            cacheDir = Files.createTempDirectory("training-server").toFile();
            cacheDir.deleteOnExit();
        }
        File file = new File(cacheDir, id + "-" + size + ".enc");
        if (!file.isFile()) {
            File plain = new File(cacheDir, id + ".plain");
            File temp = new File(cacheDir, id + ".temp");
            try (OutputStream out = new FileOutputStream(plain)) {
                out.write(generate(id, size));
            }
            if (!new EncryptionTool().encrypt(plain.getPath(), temp.getPath(), KEY) || !temp.renameTo(file)) {
                throw new IOException("cannot encrypt courseware " + id);
            }
            plain.delete();
            file.deleteOnExit();
        }
        return Files.readAllBytes(file.toPath());
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(bytes.length));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                q.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return q;
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }
}
