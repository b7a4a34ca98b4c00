// Stand-in for the report and update server (not served here). It stores what the app sends and
// serves what its folder holds:
//   POST /api/crash.php                        crash report (form fields)  -> <dir>/crash/crash-<time>-<n>.json
//   POST /api/seller_helper/upload_log.php?machine=&code=&ver=  debug log (raw body)
//                                              -> <dir>/logs/log-<time>-<n>.ndjson (+ .json with the query)
//   GET  /<path>                               the file <dir>/www/<path> (update.json, the APK, images/wx.jpg)
// The app finds it through the string resource report_server_url (contact_image_url for the image).
package server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import fi.iki.elonen.NanoHTTPD;

import org.json.JSONException;
import org.json.JSONObject;

public final class ReportServer extends NanoHTTPD {
    private final File dir;
    private final AtomicInteger counter = new AtomicInteger();

    /** Serves and stores under dir: crash/, logs/ (received) and www/ (served). */
    public ReportServer(int port, File dir) {
        super("localhost", port);
        this.dir = dir;
    }

    public File crashDir() {
        return new File(dir, "crash");
    }

    public File logDir() {
        return new File(dir, "logs");
    }

    public File wwwDir() {
        return new File(dir, "www");
    }

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        try {
            if ("/api/crash.php".equals(uri)) {
                return session.getMethod() == Method.POST ? storeCrash(session) : postOnly();
            }
            if ("/api/seller_helper/upload_log.php".equals(uri)) {
                return session.getMethod() == Method.POST ? storeLog(session) : postOnly();
            }
            if (session.getMethod() == Method.GET) {
                return serveFile(uri);
            }
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "not found");
        } catch (IOException | ResponseException | JSONException e) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "bad request: " + e.getMessage());
        }
    }

    private Response storeCrash(IHTTPSession session) throws IOException, ResponseException, JSONException {
        Map<String, String> files = new HashMap<>();
        session.parseBody(files);
        JSONObject report = new JSONObject();
        for (Map.Entry<String, String> e : session.getParms().entrySet()) {
            report.put(e.getKey(), e.getValue());
        }
        if (!report.has("crash")) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "missing crash");
        }
        write(new File(crashDir(), "crash-" + stamp() + ".json"), report.toString(2).getBytes(StandardCharsets.UTF_8));
        return ok();
    }

    private Response storeLog(IHTTPSession session) throws IOException, JSONException {
        String length = session.getHeaders().get("content-length");
        long size = length == null ? 0 : Long.parseLong(length.trim());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = session.getInputStream();
        byte[] buf = new byte[16384];
        while (body.size() < size) {
            int n = in.read(buf, 0, (int) Math.min(buf.length, size - body.size()));
            if (n < 0) {
                break;
            }
            body.write(buf, 0, n);
        }
        if (body.size() == 0) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "empty log");
        }
        String name = "log-" + stamp();
        write(new File(logDir(), name + ".ndjson"), body.toByteArray());
        JSONObject meta = new JSONObject();
        for (Map.Entry<String, String> e : session.getParms().entrySet()) {
            meta.put(e.getKey(), e.getValue());
        }
        write(new File(logDir(), name + ".json"), meta.toString(2).getBytes(StandardCharsets.UTF_8));
        return ok();
    }

    private Response serveFile(String uri) throws IOException {
        File root = wwwDir().getCanonicalFile();
        File file = new File(root, uri).getCanonicalFile();
        if (!file.getPath().startsWith(root.getPath() + File.separator) || !file.isFile()) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "not found");
        }
        String name = file.getName();
        String mime = name.endsWith(".json") ? "application/json; charset=utf-8"
                : name.endsWith(".apk") ? "application/vnd.android.package-archive"
                : name.endsWith(".jpg") || name.endsWith(".jpeg") ? "image/jpeg"
                : name.endsWith(".png") ? "image/png" : "application/octet-stream";
        return newFixedLengthResponse(Response.Status.OK, mime, new FileInputStream(file), file.length());
    }

    private String stamp() {
        return new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US).format(new Date()) + "-" + counter.incrementAndGet();
    }

    private static void write(File file, byte[] bytes) throws IOException {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }

    private static Response ok() {
        return newFixedLengthResponse(Response.Status.OK, "application/json; charset=utf-8", "{\"ok\":true}");
    }

    private static Response postOnly() {
        return newFixedLengthResponse(Response.Status.METHOD_NOT_ALLOWED, MIME_PLAINTEXT, "POST only");
    }
}
