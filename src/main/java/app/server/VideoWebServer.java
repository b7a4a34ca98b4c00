/*
 * Serves a small HTTP front end over the local express database and its media files. serve routes
 * each URI to a cached HTML page, a JSON API, a live multipart stream or inline media playback.
 * The API's query action lists records in state 0 or 2, and each item's play and download links
 * lead back to /m and to the download action. Both of those end in handleMedia, where inline
 * chooses playback or attachment. handleMedia looks the id up again, requires the file's resolved
 * path to lie under a media directory candidate, then sends the file whole or as one byte range.
 */
package app.server;

import app.camera.util.CameraUiUtils;

import http.ChoiceListener;
import http.HttpHandler;
import http.Response;
import http.Session;

import app.collections.CollectionUtils;

import app.express.ExpressRecord;
import app.express.ExpressRepository;

import streams.StreamUtils;

import text.IntParser;
import text.StringUtils;
import kotlin.text.StringsKt;

import android.content.Context;
import android.database.Cursor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 轻量 Web 服务：托管查询页、REST API、实时画面流。
 */
public final class VideoWebServer extends HttpHandler {

    /**
     * Used for the asset page, the express database and the media directory candidates.
     */
    public final Context context;
    /**
     * Page cache that stays null until a load succeeds, so a missing asset is retried on every
     * request; concurrent first requests may each load it and the last write wins.
     */
    public volatile byte[] indexHtml;

    public VideoWebServer(int port, Context context) {
        super(port);
        this.context = context;
    }

    @Override
    public final Response serve(Session session) {
        try {
            String uri = session.uri;
            // A request without a URI gets the same plain-text 404 as an unknown path.
            if (uri == null) return newResponse(ChoiceListener.NOT_FOUND, "text/plain; charset=utf-8", "404");
            switch (uri) {
                case "/":
                case "/index.html":
                    return handleIndex();
                case "/api":
                    return handleApi(session);
                case "/live":
                    return liveStream();
                case "/m":
                    return handleMedia(session, true);
                case "/favicon.ico":
                    return newResponse(ChoiceListener.NOT_FOUND, "text/plain", "");
                default:
                    return newResponse(ChoiceListener.NOT_FOUND, "text/plain; charset=utf-8", "404");
            }
        } catch (Throwable t) {
            // Any exception from a handler, including IO and JSON failures, becomes a JSON 500
            // instead of reaching the server.
            return jsonError(500, "服务器内部错误");
        }
    }

    // ---- 页面 ----

    public final Response handleIndex() {
        // Reads the volatile field once so the null check and the response use the same array.
        byte[] bytes = indexHtml;
        if (bytes == null) {
            bytes = loadAsset("web/query.html");
            // The cache stays null here, so a later request tries the asset again.
            if (bytes == null) return jsonError(404, "页面不存在");
            indexHtml = bytes;
        }
        Response r = new Response(ChoiceListener.OK, "text/html; charset=utf-8", new ByteArrayInputStream(bytes), bytes.length);
        r.addHeader("Cache-Control", "no-cache");
        return r;
    }

    /**
     * Returns null on any failure, which handleIndex turns into a JSON 404.
     */
    private byte[] loadAsset(String path) {
        try (InputStream in = context.getAssets().open(path)) {
            return StreamUtils.readAll(in);
        } catch (Throwable e) {
            return null;
        }
    }

    // ---- API ----

    public final Response handleApi(Session session) throws IOException, JSONException {
        // A missing action becomes an empty string and falls through to the 400 case.
        String action = session.getParameters().get("action");
        if (action == null) action = "";
        switch (action) {
            case "query":
                return listVideos(session);
            case "download":
                return handleMedia(session, false);
            default:
                return jsonError(400, "未知操作");
        }
    }

    /**
     * Chooses the search by the length of the trimmed term: empty lists up to 100 records from the
     * day of the newest record, exactly five characters matches the tail of express_no or a file
     * name stem, and anything else is a substring match, both of those capped at 500.
     */
    private Response listVideos(Session session) throws JSONException {
        String search = session.getParameters().get("express_no");
        if (search == null) search = "";

        List<ExpressRecord> records = new ArrayList<>();
        // a failed lookup still answers with the records read so far
        try {
            String selection;
            String[] args;
            String limit = "500";
            String trimmed = StringUtils.trim(search).toString();
            if (trimmed == null) {
                trimmed = "";
            }

            if (trimmed.length() == 0) {
                // Takes the newest matching record by id, and the first ten characters of its
                // create_time serve as the day to list.
                Cursor dayCursor = ExpressRepository.getDatabase(context).query(
                        "express", new String[]{"create_time"},
                        "state IN (0,2)",
                        null, null, null, "id DESC", "1");
                String latest = null;
                try {
                    if (dayCursor.moveToFirst()) {
                        String datetime = dayCursor.getString(0);
                        if (datetime != null) {
                            latest = StringUtils.truncate(10, datetime);
                        }
                    }
                } finally {
                    dayCursor.close();
                }
                // No record in state 0 or 2 gives an empty items list, not an error.
                if (latest == null) {
                    return successJson(new JSONArray());
                }
                // The day is matched both by prefix and by a text range that assumes create_time
                // continues with a space and a time after the day part.
                selection = "state IN (0,2) AND substr(create_time,1,10)=? AND create_time>=? AND create_time<=?";
                args = new String[]{latest, latest + " 00:00:00", latest + " 23:59:59"};
                limit = "100";
            } else if (trimmed.length() == 5) {
                selection = "state IN (0,2) AND (substr(express_no,-5)=? OR video_path LIKE ?)";
                // For "12345" this matches an express_no ending in 12345, or a video_path
                // containing "12345." such as a file named 12345.mp4.
                args = new String[]{trimmed, "%" + trimmed + ".%"};
            } else {
                selection = "state IN (0,2) AND (express_no LIKE ? OR video_path LIKE ?)";
                args = new String[]{"%" + trimmed + "%", "%" + trimmed + "%"};
            }

            // Values are bound as query arguments; rows come newest first, cut at the limit chosen
            // above.
            Cursor cursor = ExpressRepository.getDatabase(context).query(
                    "express",
                    new String[]{"id", "express_no", "video_path", "video_size",
                            "video_length", "camera", "file_size", "state",
                            "memo", "create_time", "category"},
                    selection, args, null, null, "id DESC", limit);

            try {
                // A missing column makes getColumnIndexOrThrow throw, which ends the loop and
                // keeps the records built so far.
                while (cursor.moveToNext()) {
                    records.add(new ExpressRecord(
                            cursor.getLong(cursor.getColumnIndexOrThrow("id")),
                            cursor.getString(cursor.getColumnIndexOrThrow("express_no")),
                            cursor.getString(cursor.getColumnIndexOrThrow("video_path")),
                            cursor.getString(cursor.getColumnIndexOrThrow("video_size")),
                            cursor.getInt(cursor.getColumnIndexOrThrow("video_length")),
                            cursor.getString(cursor.getColumnIndexOrThrow("camera")),
                            cursor.getString(cursor.getColumnIndexOrThrow("file_size")),
                            cursor.getInt(cursor.getColumnIndexOrThrow("state")),
                            cursor.getString(cursor.getColumnIndexOrThrow("memo")),
                            cursor.getString(cursor.getColumnIndexOrThrow("create_time")),
                            cursor.getInt(cursor.getColumnIndexOrThrow("category"))));
                }
            } finally {
                cursor.close();
            }
        } catch (Throwable ignored) {
        }

        JSONArray items = new JSONArray();
        for (ExpressRecord r : records) {
            File f = r.videoPath != null ? new File(r.videoPath) : null;
            // Availability is checked against the file system on each request, so a record whose
            // file was deleted still appears but is marked unavailable.
            boolean available = f != null && f.exists() && f.isFile();
            String mime = mimeTypeOf(r.videoPath);
            // Anything whose MIME type is not video counts as an image, including unknown
            // extensions that map to application/octet-stream.
            String type = mime.startsWith("video") ? "video" : "image";

            // Records without a usable display name fall back to the file name, or to an empty
            // string when there is no path.
            String displayName = r.getDisplayName();
            if (StringUtils.isNullOrBlank(displayName)) {
                String fileName = f != null ? f.getName() : null;
                displayName = fileName != null ? fileName : "";
            }

            JSONObject item = new JSONObject();
            item.put("id", r.recordId);
            item.put("express_no", displayName != null ? displayName : "");
            item.put("create_time", r.createTime != null ? StringUtils.truncate(16, r.createTime) : "");
            item.put("file_size", available ? formatSize(f.length()) : "文件不存在");
            // Images get the fixed label "图片" instead of a duration.
            item.put("video_length", formatDuration(r.videoLength, type));
            item.put("memo", r.memo != null ? r.memo : "");
            item.put("category", r.category);
            item.put("type", type);
            item.put("available", available);
            // Both links are routes of this server, and each ends in handleMedia.
            item.put("play_url", "/m?id=" + r.recordId);
            item.put("download_url", "/api?action=download&id=" + r.recordId);
            items.put(item);
        }
        return successJson(items);
    }

    // ---- 媒体流 ----

    public final Response handleMedia(Session session, boolean inline) throws IOException {
        String idStr = session.getParameters().get("id");
        // A missing or unparsable id leaves id null and gives a 400.
        Long id = IntParser.parseLong(idStr == null ? "" : idStr);
        if (id == null) return jsonError(400, "缺少 id 参数");

        ExpressRecord record = null;
        try {
            // The same state filter as the listing applies, so a record outside state 0 or 2
            // cannot be fetched even by its id.
            Cursor cursor = ExpressRepository.getDatabase(context).query(
                    "express",
                    new String[]{"id", "express_no", "video_path", "video_size",
                            "video_length", "camera", "file_size", "state",
                            "memo", "create_time", "category"},
                    "id=? AND state IN (0,2)",
                    new String[]{String.valueOf(id)}, null, null, null, "1");

            try {
                if (cursor.moveToFirst()) {
                    record = new ExpressRecord(
                            cursor.getLong(cursor.getColumnIndexOrThrow("id")),
                            cursor.getString(cursor.getColumnIndexOrThrow("express_no")),
                            cursor.getString(cursor.getColumnIndexOrThrow("video_path")),
                            cursor.getString(cursor.getColumnIndexOrThrow("video_size")),
                            cursor.getInt(cursor.getColumnIndexOrThrow("video_length")),
                            cursor.getString(cursor.getColumnIndexOrThrow("camera")),
                            cursor.getString(cursor.getColumnIndexOrThrow("file_size")),
                            cursor.getInt(cursor.getColumnIndexOrThrow("state")),
                            cursor.getString(cursor.getColumnIndexOrThrow("memo")),
                            cursor.getString(cursor.getColumnIndexOrThrow("create_time")),
                            cursor.getInt(cursor.getColumnIndexOrThrow("category")));
                }
            } finally {
                cursor.close();
            }
        } catch (Throwable e) {
            // a record that cannot be read counts as missing
            record = null;
        }
        if (record == null) return jsonError(404, "记录不存在");

        String path = record.videoPath;
        if (path == null) return jsonError(404, "文件路径为空");
        File file = new File(path);
        if (!file.exists() || !file.isFile()) return jsonError(404, "文件不存在");

        // 路径安全校验
        String canonical;
        try {
            // Resolving the canonical path removes ".." segments and links before the prefix
            // comparison; if that fails, the absolute path is compared instead.
            canonical = file.getCanonicalPath();
        } catch (Throwable e) {
            canonical = file.getAbsolutePath();
        }
        List<File> roots = CameraUiUtils.getMediaDirCandidates(context);
        boolean allowed = false;
        // With no candidate roots nothing is allowed, and the request ends in 403.
        if (!roots.isEmpty()) {
            for (File root : roots) {
                String rootPath;
                try {
                    rootPath = root.getCanonicalPath();
                } catch (Throwable e) {
                    rootPath = root.getAbsolutePath();
                }
                // Appending the separator keeps a sibling such as /data/media2 from matching the
                // root /data/media, while the root path itself still matches exactly.
                if (canonical.equals(rootPath) || StringsKt.startsWith(canonical, rootPath + File.separator, false)) {
                    allowed = true;
                    break;
                }
            }
        }
        if (!allowed) {
            return jsonError(403, "禁止访问");
        }

        // 解析 MIME 类型
        String fileName = file.getName();
        String mime = mimeTypeOf(fileName);
        long fileLen = file.length();

        // Range 请求
        String rangeHeader = session.headers.get("range");
        // Tries the lowercase header name first, then the capitalised one.
        if (rangeHeader == null) {
            rangeHeader = session.headers.get("Range");
        }

        // downloads are always sent whole
        if (!inline) {
            // A download ignores any Range header and always answers 200 with the full length,
            // though it still advertises byte ranges.
            InputStream stream = new FileInputStream(file);
            Response download = new Response(ChoiceListener.OK, mime, stream, fileLen);
            download.addHeader("Accept-Ranges", "bytes");
            download.addHeader("Content-Disposition", contentDisposition(file.getName(), false));
            return download;
        }

        Response r;
        // Only a single "bytes=start-end" range is honoured; any other form of the header is
        // served as a full 200 response.
        if (rangeHeader != null && !StringUtils.isNullOrBlank(rangeHeader)
                && StringsKt.startsWith(rangeHeader, "bytes=", false)) {
            String rangeSpec = StringUtils.removePrefix(rangeHeader, "bytes=");
            List<String> parts = StringUtils.split(StringUtils.trim(rangeSpec).toString(), new String[]{"-"});
            Long start = CollectionUtils.getOrNull(0, parts) != null
                    ? IntParser.parseLong(CollectionUtils.getOrNull(0, parts)) : null;
            String endStr = CollectionUtils.getOrNull(1, parts);
            endStr = (endStr != null && !StringUtils.isNullOrBlank(endStr)) ? endStr : null;
            Long end = (endStr != null)
                    ? IntParser.parseLong(endStr) : null;
            // The end is clamped to the last byte. For a 1000-byte file, "bytes=200-" and
            // "bytes=200-5000" both give end2 999, a length of 800 and "bytes 200-999/1000".
            long end2 = (end != null && end <= fileLen - 1) ? end : fileLen - 1;
            // A start at or past the file length, or an end before the start, gives 416 with the
            // total length in Content-Range.
            if (start == null || start >= fileLen || end2 < start) {
                Response notSatisfied = newResponse(ChoiceListener.RANGE_NOT_SATISFIABLE,
                        "text/plain; charset=utf-8", "");
                notSatisfied.addHeader("Content-Range", "bytes */" + fileLen);
                return notSatisfied;
            }

            long contentLength = end2 - start + 1;
            long toSkip = start;
            InputStream stream = new FileInputStream(file);
            // skip may return 0 before the end of the stream, so a single read forces progress; a
            // read of -1 means the end was reached and stops the loop.
            while (toSkip > 0) {
                long skipped = stream.skip(toSkip);
                if (skipped > 0) {
                    toSkip -= skipped;
                } else if (stream.read() == -1) {
                    break;
                } else {
                    toSkip--;
                }
            }

            // The opened stream is handed to the response, with contentLength giving the size of
            // the slice.
            r = new Response(ChoiceListener.PARTIAL_CONTENT, mime, stream, contentLength);
            r.addHeader("Accept-Ranges", "bytes");
            r.addHeader("Content-Range", "bytes " + start + "-" + end2 + "/" + fileLen);
            r.addHeader("Content-Disposition", contentDisposition(file.getName(), inline));
        } else {
            // Without a usable Range header the whole file goes out with 200.
            InputStream stream = new FileInputStream(file);
            r = new Response(ChoiceListener.OK, mime, stream, fileLen);
            r.addHeader("Accept-Ranges", "bytes");
            r.addHeader("Content-Disposition", contentDisposition(file.getName(), inline));
        }
        return r;
    }

    // ---- 实时画面 ----

    public static Response liveStream() {
        // Adds a new two-slot queue to FrameBroadcaster's shared client list, updates the viewer
        // count, resets lastFrameTime and calls prepare before any frame is read. It then seeds
        // the queue with the cached frame, or with currentFrame when none is cached, so the viewer
        // has a first image at once. The response body is an MjpegStream over that queue, with -1
        // as the length because the stream has no fixed end.
        FrameBroadcaster broadcaster = FrameBroadcaster.INSTANCE;
        LinkedBlockingQueue<byte[]> client = new LinkedBlockingQueue<>(2);
        FrameBroadcaster.clients.add(client);
        FrameBroadcaster.viewerCount.set(FrameBroadcaster.clients.size());
        FrameBroadcaster.lastFrameTime = 0;
        broadcaster.prepare();

        byte[] cached = FrameBroadcaster.latestFrame;
        byte[] initial = cached != null ? cached : broadcaster.currentFrame();
        FrameBroadcaster.offerFrame(client, initial);

        MjpegStream body = new MjpegStream(client);
        // The part boundary is named "frame" in the content type.
        Response r = new Response(ChoiceListener.OK, "multipart/x-mixed-replace; boundary=frame", body, -1);
        r.addHeader("Cache-Control", "no-cache");
        r.addHeader("Pragma", "no-cache");
        r.addHeader("Connection", "close");
        return r;
    }

    // ---- 工具 ----

    public static Response jsonError(int code, String msg) {
        // Finds the status by a linear search over ChoiceListener values; a code with no matching
        // constant falls back to INTERNAL_ERROR.
        try {
            ChoiceListener status = ChoiceListener.INTERNAL_ERROR;
            for (ChoiceListener s : ChoiceListener.values()) {
                if (s.code == code) {
                    status = s;
                    break;
                }
            }
            JSONObject json = new JSONObject().put("error", msg);
            return newResponse(status, "application/json; charset=utf-8", json.toString());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Wraps the list as {"data":{"items":[...]}}.
     */
    private static Response successJson(JSONArray items) throws JSONException {
        JSONObject data = new JSONObject().put("items", items);
        JSONObject root = new JSONObject().put("data", data);
        return newResponse(ChoiceListener.OK, "application/json; charset=utf-8", root.toString());
    }

    /**
     * Lowercases the text after the last dot with Locale.US, so the result does not depend on the
     * device locale; "A.JPG" gives image/jpeg, and a path with no dot gives
     * application/octet-stream. Every video extension, mkv and webm included, maps to video/mp4.
     */
    public static String mimeTypeOf(String path) {
        String ext = "";
        if (path != null) {
            String name = kotlin.text.StringsKt.substringAfterLast(path, '.', "");
            java.util.Locale locale = java.util.Locale.US;
            String lower = name.toLowerCase(locale);
            ext = lower;
        }
        if (ext == null) ext = "";
        switch (ext) {
            case "mp4":
            case "mkv":
            case "avi":
            case "mov":
            case "webm":
                return "video/mp4";
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "png":
                return "image/png";
            case "webp":
                return "image/webp";
            case "bmp":
                return "image/bmp";
            case "gif":
                return "image/gif";
            default:
                return "application/octet-stream";
        }
    }

    public static String contentDisposition(String filename, boolean inline) throws UnsupportedEncodingException {
        String encoded = URLEncoder.encode(filename, "UTF-8");
        // URLEncoder writes spaces as "+", so they are turned into %20; "a b.mp4" becomes
        // "a%20b.mp4", and that value goes into both filename and filename*.
        encoded = StringsKt.replace(encoded, "+", "%20", false);
        String type = inline ? "inline" : "attachment";
        return type + "; filename=\"" + encoded + "\"; filename*=utf-8''" + encoded;
    }

    /**
     * Uses 1024-based units with the device locale. 1536 bytes gives "2 KB" because %.0f rounds
     * 1.5 half up, and 5242880 gives "5.0 MB".
     */
    private static String formatSize(long bytes) {
        if (bytes >= 1024 * 1024 * 1024L) return String.format(Locale.getDefault(), "%.2f GB", bytes / (1024.0 * 1024.0 * 1024.0));
        if (bytes >= 1024 * 1024) return String.format(Locale.getDefault(), "%.1f MB", bytes / (1024.0 * 1024.0));
        if (bytes >= 1024) return String.format(Locale.getDefault(), "%.0f KB", bytes / 1024.0);
        return bytes + " B";
    }

    /**
     * Videos show h:mm:ss from one hour up and mm:ss below it, so 3725 gives "1:02:05" and 125
     * gives "02:05"; zero or negative seconds show "00:00".
     */
    private static String formatDuration(int seconds, String type) {
        if (type.equals("video")) {
            if (seconds <= 0) return "00:00";
            int h = seconds / 3600;
            int m = (seconds % 3600) / 60;
            int s = seconds % 60;
            return h > 0
                    ? String.format(Locale.getDefault(), "%d:%02d:%02d", h, m, s)
                    : String.format(Locale.getDefault(), "%02d:%02d", m, s);
        }
        return "图片";
    }
}
