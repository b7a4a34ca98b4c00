/*
 * Stores and looks up records of captured videos and photos in the express table of usb_cam.db.
 * insertRecord adds a row in state 0 and queues a VideoMetadataUpdater on the single-thread
 * executor to fill in size and duration. queryRecords filters rows for display. markCleaned and
 * markDeleted move rows to states 2 and 1, and deleteFirstPendingVideo deletes the oldest pending
 * video file. Each method opens the database through getDatabase and swallows failures, giving
 * back null, an empty or partial list, or nothing.
 */
package app.express;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.uvc.ValueFormatter;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import app.collections.CollectionUtils;

import kotlin.io.FilesKt;

import intrinsics.Checks;

import app.imageanalysis.CloseUtils;

import java.io.Closeable;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.exec.RangeUtils;

import text.StringUtils;

public final class ExpressRepository {
    /**
     * A single worker thread runs the metadata jobs one at a time, in the order they were
     * submitted.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * The locale is fixed at class load. insertRecord writes create_time with this format in local
     * time, rather than the UTC time that the CURRENT_TIMESTAMP column default gives.
     */
    public static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    /** timestampFormat under the name other callers read it by. */
    public static final SimpleDateFormat dateFormat = timestampFormat;

    public static SQLiteDatabase getDatabase(Context context) {
        Checks.checkNotNullParameter(context, "ctx");
        Context applicationContext = context.getApplicationContext();
        // A fresh helper is built on each call. getWritableDatabase runs onCreate the first time
        // the file has no schema, and it throws if the database cannot be opened.
        SQLiteDatabase writableDatabase = new ExpressDatabaseHelper(applicationContext, "usb_cam.db", null, 1).getWritableDatabase();
        Checks.checkNotNullExpressionValue(writableDatabase, "getWritableDatabase(...)");
        return writableDatabase;
    }

    public static String deleteFirstPendingVideo(Context context) {
        Closeable closeable;
        try {
            SQLiteDatabase db = getDatabase(context);
            // Picks the single oldest (lowest id) pending row that looks like a video: one with a
            // positive length, or a path ending in .mp4 as matched by LIKE, which ignores case for
            // ASCII.
            closeable = db.query("express",
                    new String[]{"id", "video_path"},
                    "state=0 AND (video_length>0 OR video_path LIKE '%.mp4')",
                    (String[]) null, (String) null, (String) null, "id ASC", "1");
        } catch (Throwable th) {
            // A failure to open or query returns null before any cursor exists that would need
            // closing.
            return null;
        }
        String name = null;
        try {
            try {
                Cursor c = (Cursor) closeable;
                if (c.moveToFirst()) {
                    long id = c.getLong(c.getColumnIndexOrThrow("id"));
                    String videoPath = c.getString(c.getColumnIndexOrThrow("video_path"));
                    // A row with a null path is left untouched, and null is returned.
                    if (videoPath != null) {
                        File file = new File(videoPath);
                        if (!file.exists() || !file.delete()) {
                            // A file that is already gone or cannot be deleted is still marked
                            // cleaned (state 2), so the next call picks the following row; null is
                            // returned.
                            markCleaned(context, RangeUtils.singleton(Long.valueOf(id)));
                        } else {
                            // Also remove images sharing the video's base name
                            File parent = file.getParentFile();
                            if (parent != null) {
                                File[] files = parent.listFiles();
                                if (files != null) {
                                    for (File f : files) {
                                        Checks.checkNotNull(f);
                                        // Siblings match on the name before the last dot. Only
                                        // jpg, jpeg or png files, compared in lower case, are
                                        // removed, so /d/A1.mp4 takes /d/A1.JPG with it but not
                                        // /d/A1.txt.
                                        if (FilesKt.getNameWithoutExtension(f).equals(FilesKt.getNameWithoutExtension(file))) {
                                            List<String> list = ArraysKt.asList(new String[]{"jpg", "jpeg", "png"});
                                            String extension = FilesKt.getExtension(f);
                                            Locale locale = Locale.US;
                                            Checks.checkNotNullExpressionValue(locale, "US");
                                            String lowerCase = extension.toLowerCase(locale);
                                            Checks.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
                                            if (list.contains(lowerCase)) {
                                                try {
                                                    // Failures to delete an image are ignored and don't
                                                    // stop the video's row from being marked.
                                                    f.delete();
                                                } catch (Throwable th) {
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            markCleaned(context, RangeUtils.singleton(Long.valueOf(id)));
                            // Only a successful deletion returns the file name, for example
                            // A1.mp4.
                            name = file.getName();
                        }
                    }
                }
            } catch (Throwable th) {
                // Closes the cursor with the error attached, then rethrows to the outer handler,
                // which returns null.
                CloseUtils.closeAndSuppress(closeable, th);
                throw th;
            }
            CloseUtils.closeAndSuppress(closeable, null);
        } catch (Throwable th) {
            return null;
        }
        return name;
    }

    public static String formatFileSize(long b) {
        // Uses binary units, with thresholds of 1024^3, 1024^2 and 1024 bytes. For example, 1536
        // gives 2 KB (1.5 rounded half up), 5242880 gives 5.0 MB and 1023 gives 1023 B. The
        // default locale sets the decimal mark.
        if (b >= 1073741824) {
            String format = String.format(Locale.getDefault(), "%.2f GB", Arrays.copyOf(new Object[]{Double.valueOf(b / 1.073741824E9d)}, 1));
            return format;
        } else if (b >= 1048576) {
            String format2 = String.format(Locale.getDefault(), "%.1f MB", Arrays.copyOf(new Object[]{Double.valueOf(b / 1048576.0d)}, 1));
            return format2;
        } else if (b >= 1024) {
            String format3 = String.format(Locale.getDefault(), "%.0f KB", Arrays.copyOf(new Object[]{Double.valueOf(b / 1024.0d)}, 1));
            return format3;
        } else {
            return b + " B";
        }
    }

    public static void insertRecord(Context context, String videoPath, String expressNo, String camera, boolean isVideo, int duration, int category, String memo) {
        Closeable closeable;
        Checks.checkNotNullParameter(context, "ctx");
        try {
            SQLiteDatabase db = getDatabase(context);
            // A live row (state 0 or 2) for the same path makes the call a no-op, but a row marked
            // deleted (state 1) does not block a new one.
            closeable = db.query("express", new String[]{"id"}, "video_path=? AND state IN (0,2)", new String[]{videoPath}, (String) null, (String) null, (String) null, "1");
        } catch (Throwable th) {
            return;
        }
        try {
            boolean isDuplicate;
            try {
                isDuplicate = ((Cursor) closeable).getCount() > 0;
            } catch (Throwable th) {
                CloseUtils.closeAndSuppress(closeable, th);
                throw th;
            }
            CloseUtils.closeAndSuppress(closeable, null);
            if (isDuplicate) {
                return;
            }
            File file = new File(videoPath);
            ContentValues cv = new ContentValues();
            // A blank number is stored as NULL, so getDisplayName falls back to the file name.
            cv.put("express_no", (expressNo == null || StringUtils.isBlank(expressNo)) ? null : expressNo);
            cv.put("video_path", videoPath);
            // Left empty here; VideoMetadataUpdater fills it in later.
            cv.put("video_size", "");
            // Images and negative durations store 0, which keeps them out of the video filter
            // unless the path ends in .mp4.
            cv.put("video_length", Integer.valueOf((duration < 0 || !isVideo) ? 0 : duration));
            cv.put("camera", camera);
            // File.length gives 0 for a missing file, which is stored as 0 B.
            cv.put("file_size", formatFileSize(file.length()));
            cv.put("state", 0);
            String cleanMemo = (memo == null || StringUtils.isBlank(memo)) ? null : memo;
            // Unlike the number, a blank memo is stored as an empty string rather than NULL.
            cv.put("memo", cleanMemo != null ? cleanMemo : "");
            cv.put("create_time", timestampFormat.format(new Date()));
            cv.put("category", category);
            SQLiteDatabase db2 = getDatabase(context);
            // The updater uses the row id returned by insert to find the row it fills in.
            long id = db2.insert("express", (String) null, cv);
            // Resolution and duration are filled in on the background executor
            executor.execute(new VideoMetadataUpdater(context, id, videoPath, isVideo));
        } catch (Throwable th) {
        }
    }

    public static ArrayList<ExpressRecord> queryRecords(Context context, String query, int category, Boolean isVideo) {
        Closeable closeable;
        ArrayList<ExpressRecord> records = new ArrayList<>();
        try {
            String cleaned;
            // Whitespace is trimmed, and an empty result drops the number filter.
            if (query == null || (cleaned = StringUtils.trim(query).toString()) == null || cleaned.length() <= 0) {
                cleaned = null;
            }
            ArrayList<String> clauses = new ArrayList<>();
            clauses.add("state IN (0,2)");
            ArrayList<String> args = new ArrayList<>();
            if (cleaned != null) {
                clauses.add("express_no LIKE ?");
                args.add("%" + cleaned + "%");
            }
            // A negative category means any category.
            if (category >= 0) {
                clauses.add("category=?");
                args.add(String.valueOf(category));
            }
            // A null isVideo returns both videos and images.
            if (isVideo != null) {
                clauses.add(isVideo.booleanValue() ? "(video_length>0 OR video_path LIKE '%.mp4')" : "(video_length=0 AND video_path NOT LIKE '%.mp4')");
            }
            // For example, the query " AB12 " with category 3 and isVideo true gives state IN
            // (0,2) AND express_no LIKE ? AND category=? AND (video_length>0 OR video_path LIKE
            // '%.mp4'), with args %AB12% and 3.
            String join = CollectionUtils.join(clauses, " AND ", null, 62);
            SQLiteDatabase db = getDatabase(context);
            // Newest rows come first, by descending id.
            closeable = db.query("express", new String[]{"id", "express_no", "video_path", "video_size", "video_length", "camera", "file_size", "state", "memo", "create_time", "category"}, join, (String[]) args.toArray(new String[0]), (String) null, (String) null, "id DESC");
        } catch (Throwable th) {
            // A failure to open or query returns an empty list.
            return records;
        }
        try {
            try {
                Cursor c = (Cursor) closeable;
                while (c.moveToNext()) {
                    records.add(new ExpressRecord(c.getLong(c.getColumnIndexOrThrow("id")), c.getString(c.getColumnIndexOrThrow("express_no")), c.getString(c.getColumnIndexOrThrow("video_path")), c.getString(c.getColumnIndexOrThrow("video_size")), c.getInt(c.getColumnIndexOrThrow("video_length")), c.getString(c.getColumnIndexOrThrow("camera")), c.getString(c.getColumnIndexOrThrow("file_size")), c.getInt(c.getColumnIndexOrThrow("state")), c.getString(c.getColumnIndexOrThrow("memo")), c.getString(c.getColumnIndexOrThrow("create_time")), c.getInt(c.getColumnIndexOrThrow("category"))));
                }
            } catch (Throwable th) {
                CloseUtils.closeAndSuppress(closeable, th);
                throw th;
            }
            CloseUtils.closeAndSuppress(closeable, null);
        } catch (Throwable th) {
            // A failure partway through reading returns the records read so far.
            return records;
        }
        return records;
    }

    public static void markCleaned(Context context, Collection<Long> ids) {
        // An empty collection runs no update.
        if (!ids.isEmpty()) {
            try {
                ContentValues cv = new ContentValues();
                cv.put("state", 2);
                String placeholder = CollectionUtils.join(ids, ",", new ValueFormatter(3), 30);
                SQLiteDatabase db = getDatabase(context);
                String where = "id IN (" + placeholder + ")";
                // Binds each id as its decimal string, in the collection's iteration order.
                ArrayList args = new ArrayList(CollectionsKt.collectionSizeOrDefault(ids, 10));
                for (Number n : ids) {
                    args.add(String.valueOf(n.longValue()));
                }
                db.update("express", cv, where, (String[]) args.toArray(new String[0]));
            } catch (Throwable th) {
            }
        }
    }

    public static void markDeleted(Context context, Collection<String> paths) {
        if (!paths.isEmpty()) {
            try {
                ContentValues cv = new ContentValues();
                // State 1 hides the rows from queryRecords and no longer blocks insertRecord for
                // the same path.
                cv.put("state", 1);
                String placeholder = CollectionUtils.join(paths, ",", new ValueFormatter(4), 30);
                SQLiteDatabase db = getDatabase(context);
                db.update("express", cv, "video_path IN (" + placeholder + ")", (String[]) paths.toArray(new String[0]));
            } catch (Throwable th) {
            }
        }
    }

    public static void insertRecordDefaultCategory(Context context, String videoPath, String expressNo, String camera, boolean isVideo, int duration, int category, int flags) {
        // Flag bit 64 forces category 0, and the memo is always null. For example, flags 128 keep
        // the given category, while flags 192 store 0.
        insertRecord(context, videoPath, expressNo, camera, isVideo, duration, (flags & 64) != 0 ? 0 : category, (String) null);
    }

    /** insertRecordDefaultCategory with only the memo left to its default (flag 128). */
    public static void insertRecordDefaultCategory(Context context, String videoPath, String expressNo, String camera, boolean isVideo, int duration, int category) {
        insertRecordDefaultCategory(context, videoPath, expressNo, camera, isVideo, duration, category, 128);
    }

    /** insertRecord under the name the recording workers use. */
    public static void saveMedia(Context context, String videoPath, String expressNo, String camera, boolean isVideo, int duration, int category, String memo) {
        insertRecord(context, videoPath, expressNo, camera, isVideo, duration, category, memo);
    }

    /** insertRecordDefaultCategory under the name the recording workers use. */
    public static void saveMediaWithDefaults(Context context, String videoPath, String expressNo, String camera, boolean isVideo, int duration, int category, int flags) {
        insertRecordDefaultCategory(context, videoPath, expressNo, camera, isVideo, duration, category, flags);
    }

    /** insertRecordDefaultCategory under the name the built-in camera screen uses. */
    public static void addRecord(Context context, String videoPath, String expressNo, String camera, boolean isVideo, int duration, int category, int flags) {
        insertRecordDefaultCategory(context, videoPath, expressNo, camera, isVideo, duration, category, flags);
    }
}
