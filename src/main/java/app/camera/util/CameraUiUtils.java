/*
 * Static helpers for a camera screen. They decide where captured photos and videos go and pick
 * file names that do not clash, convert three-plane YUV 4:2:0 Image frames to NV21 byte arrays,
 * show styled toasts from any thread, resolve theme-aware attributes, and lazily create shared
 * executors and handlers. Every path builder goes through getMediaDir, which reads the
 * save_to_gallery preference on each call; the named variants add a per-day folder from getDateDir
 * plus a folder for the sanitized name. The class is also an abstract base whose instances answer
 * service lookups through provider objects and whose subclasses supply the drag, offset and
 * threshold callbacks declared at the end.
 */
package app.camera.util;

import app.analytics.Analytics;
import kotlin.collections.SetsKt;
import app.callbacks.LookupProvider;
import app.camera.FileNameFormatter;
import app.camera.TaggedHandler;
import intrinsics.Checks;
import app.completer.Completer;
import app.completer.FutureState;
import app.completer.FutureTask;
import app.completer.ResolvableFuture;
import app.components.ServiceLocator;
import app.crash.Logger;
import app.exec.MainThreadExecutor;
import app.exec.PoolHandlerExecutor;
import app.exec.RangeUtils;
import app.exec.SerialExecutor;
import app.exec.SerialHandlerExecutor;
import app.exec.ThreadExecutor;
import text.StringFormatter;
import app.imageanalysis.CloseUtils;
import kotlin.io.FilesKt;
import logging.LogHolder;
import app.logging.AppLogger;
import app.providers.ServiceProvider;
import androidx.core.content.ContextCompat;
import result.ErrorResult;
import app.common.LogField;
import result.ResultChecker;
import result.SuccessResult;
import text.ErrorLogger;
import text.StringUtils;
import androidx.core.util.Preconditions;
import androidx.core.os.HandlerCompat;
import app.uvc.DeferredRunnable;

import android.content.Context;
import androidx.camera.lifecycle.ProcessCameraProvider;
import com.google.common.util.concurrent.ListenableFuture;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.Image;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.miriza.sellerhelper.ui.auth.AuthActivity;


import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public abstract class CameraUiUtils implements ServiceLocator, LookupProvider {
    /**
     * Set the first time getMediaDir falls back from the public DCIM folder, so the fallback
     * warning is not written again on later path requests.
     */
    public static volatile boolean rootDirFallbackLogged;
    /**
     * Cached by getMainHandler. It is volatile so the unlocked first check sees a fully published
     * handler.
     */
    public static volatile Handler mainHandler;

    /**
     * Adds the two rotations, or for opposite facing takes source minus destination plus 360 so
     * inputs in 0..359 stay non-negative, then reduces modulo 360. Example: dest 90 and source 270
     * give 360 % 360 = 0 when not opposite, and (270 - 90 + 360) % 360 = 180 when opposite.
     */
    public static int getRelativeImageRotation(int destRotationDegrees, int sourceRotationDegrees, boolean isOppositeFacing) {
        int sum = isOppositeFacing ? (sourceRotationDegrees - destRotationDegrees) + 360 : destRotationDegrees + sourceRotationDegrees;
        int result = sum % 360;
        // The debug string is built only when the tag is loggable at level 2, so the normal path
        // does no string formatting.
        if (AppLogger.isLoggable(2, AppLogger.tagFor("CameraOrientationUtil"))) {
            AppLogger.debug("CameraOrientationUtil", StringFormatter.startBuilder("getRelativeImageRotation: destRotationDegrees=", destRotationDegrees, ", sourceRotationDegrees=", sourceRotationDegrees, ", isOppositeFacing=").append(isOppositeFacing).append(", result=").append(result).toString());
        }
        return result;
    }

    /**
     * Sets the flag on the view and then, depth first, on every descendant, so nested groups are
     * switched too and not only direct children.
     */
    public static final void setEnabledRecursive(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            int childCount = viewGroup.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View childAt = viewGroup.getChildAt(i);
                Checks.checkNotNullExpressionValue(childAt, "getChildAt(...)");
                setEnabledRecursive(childAt, enabled);
            }
        }
    }

    /**
     * Writes the full Y plane followed by width*height/2 bytes of interleaved V,U pairs. The
     * output array is reused only when it is at least that large; otherwise a new array is
     * returned, so callers must use the return value. Example: 640x480 needs 307200 + 153600 =
     * 460800 bytes.
     */
    public static byte[] yuv420ToNv21(Image image, byte[] output) {
        int width = image.getWidth();
        int height = image.getHeight();
        int ySize = width * height;
        int totalSize = (ySize / 2) + ySize;
        if (output == null || output.length < totalSize) {
            output = new byte[totalSize];
        }
        Image.Plane[] planes = image.getPlanes();
        int rowStride = planes[0].getRowStride();
        ByteBuffer buffer = planes[0].getBuffer();
        int offset = 0;
        // With unpadded rows the Y plane is copied in one bulk get. Otherwise each row is read
        // from row*rowStride and only width bytes are kept, which drops the stride padding.
        if (rowStride == width) {
            ((Buffer) buffer).position(0);
            buffer.get(output, 0, ySize);
        } else {
            for (int row = 0; row < height; row++) {
                ((Buffer) buffer).position(row * rowStride);
                buffer.get(output, offset, width);
                offset += width;
            }
        }
        ByteBuffer uBuffer = planes[1].getBuffer();
        ByteBuffer vBuffer = planes[2].getBuffer();
        int uRowStride = planes[1].getRowStride();
        int uPixelStride = planes[1].getPixelStride();
        int vRowStride = planes[2].getRowStride();
        int vPixelStride = planes[2].getPixelStride();
        // Chroma follows the Y plane as interleaved V/U pairs (NV21).
        int chromaOffset = ySize;
        // Chooses one of three chroma strategies: both pixel strides 2 with an even width, both
        // strides 1, or a per-sample fallback for any other combination.
        if (vPixelStride == 2 && uPixelStride == 2 && width % 2 == 0) {
            int chromaRows = height / 2;
            int chromaSize = width * chromaRows;
            ((Buffer) vBuffer).position(0);
            // The bulk copy of width*height/2 bytes from the V buffer is used only when V rows are
            // unpadded and the buffer holds all of them. The V buffer's own bytes are then copied
            // in as the interleaved chroma data.
            if (vRowStride == width && vBuffer.remaining() >= chromaSize) {
                vBuffer.get(output, ySize, chromaSize);
            } else {
                int row;
                for (row = 0; row < chromaRows; row++) {
                    // Row copies stop at the first row whose full width would run past the V
                    // buffer's limit. This can happen on the last row when the buffer ends before
                    // a full row stride.
                    int rowStart = row * vRowStride;
                    if (rowStart < 0 || rowStart + width > vBuffer.limit()) {
                        break;
                    }
                    ((Buffer) vBuffer).position(rowStart);
                    vBuffer.get(output, chromaOffset, width);
                    chromaOffset += width;
                }
                // Rows the row copy could not cover are filled sample by sample with absolute
                // gets, V then U, starting from the row where the copy stopped.
                if (row < chromaRows) {
                    while (row < chromaRows) {
                        for (int col = 0; col < width / 2; col++) {
                            int next = chromaOffset + 1;
                            output[chromaOffset] = vBuffer.get((col * vPixelStride) + (row * vRowStride));
                            chromaOffset += 2;
                            output[next] = uBuffer.get((col * uPixelStride) + (row * uRowStride));
                        }
                        row++;
                    }
                }
            }
        } else if (vPixelStride == 1 && uPixelStride == 1) {
            ((Buffer) uBuffer).position(0);
            // Position 0 is set before calling remaining(), so each array holds the whole plane
            // even if the buffer was read from earlier.
            byte[] uBytes = new byte[uBuffer.remaining()];
            uBuffer.get(uBytes);
            ((Buffer) vBuffer).position(0);
            byte[] vBytes = new byte[vBuffer.remaining()];
            vBuffer.get(vBytes);
            for (int row = 0; row < height / 2; row++) {
                int uIndex = row * uRowStride;
                int vIndex = row * vRowStride;
                for (int col = 0; col < width / 2; col++) {
                    int next = chromaOffset + 1;
                    output[chromaOffset] = vBytes[vIndex];
                    chromaOffset += 2;
                    output[next] = uBytes[uIndex];
                    uIndex += uPixelStride;
                    vIndex += vPixelStride;
                }
            }
        } else {
            // Reads each sample at the absolute index col*pixelStride + row*rowStride, which
            // leaves the buffers' positions untouched.
            for (int row = 0; row < height / 2; row++) {
                for (int col = 0; col < width / 2; col++) {
                    int next = chromaOffset + 1;
                    output[chromaOffset] = vBuffer.get((col * vPixelStride) + (row * vRowStride));
                    chromaOffset += 2;
                    output[next] = uBuffer.get((col * uPixelStride) + (row * uRowStride));
                }
            }
        }
        return output;
    }

    /**
     * True for any input type other than 0.
     */
    public static boolean hasInputType(EditText editText) {
        return editText.getInputType() != 0;
    }

    /**
     * The threshold is inclusive: a font scale of exactly 1.3 counts as large.
     */
    public static boolean isLargeFontScale(Context context) {
        return context.getResources().getConfiguration().fontScale >= 1.3f;
    }

    /**
     * Compares threads rather than loopers, so it also works on threads that have no looper.
     */
    public static boolean isMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    /**
     * Shares the file through the app's <package>.fileprovider authority so the installer can read
     * it. Any failure, such as a path the provider does not cover or no activity able to handle
     * the intent, is shown as a long toast instead of being thrown.
     */
    public static void installApk(FragmentActivity activity, File file) {
        try {
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
            Checks.checkNotNullExpressionValue(uri, "getUriForFile(...)");
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            intent.addFlags(1);
            intent.addFlags(268435456);
            activity.startActivity(intent);
        } catch (Throwable th) {
            ErrorLogger logger = LogHolder.logger;
            showToast(activity, "无法调起安装器：" + th.getMessage(), true);
        }
    }

    /**
     * Opens AuthActivity with the boolean extra manage_mode set to true.
     */
    public static Intent getAuthIntent(Context context) {
        return new Intent(context, (Class<?>) AuthActivity.class).putExtra("manage_mode", true);
    }

    /** The activation screen intent under the name the camera tab uses. */
    public static Intent createAuthIntent(Context context) {
        return getAuthIntent(context);
    }

    /**
     * Alternates characters, starting with first. first must be as long as second or exactly one
     * longer; otherwise an IllegalArgumentException is thrown. Example: "ace" and "bd" give
     * "abcde".
     */
    public static String interleaveStrings(String first, String second) {
        int length = first.length() - second.length();
        if (length < 0 || length > 1) {
            throw new IllegalArgumentException("Invalid input received");
        }
        StringBuilder sb = new StringBuilder(second.length() + first.length());
        for (int i = 0; i < first.length(); i++) {
            sb.append(first.charAt(i));
            // Guards the last character of a longer first string, which has no partner in second.
            if (second.length() > i) {
                sb.append(second.charAt(i));
            }
        }
        return sb.toString();
    }

    /**
     * Defaults to the public DCIM subfolder unless the "save_to_gallery" preference is false. The
     * public folder is used only if it is writable after mkdirs. Otherwise the app-specific
     * external files dir is used, or the internal files dir when external storage is unavailable.
     * Both locations use the "GalneTo" subfolder.
     */
    public static File getMediaDir(Context context) {
        Checks.checkNotNullParameter(context, "ctx");
        // Read from application-context preferences on every call, so a changed setting applies to
        // the next path request.
        boolean saveToGallery = context.getApplicationContext().getSharedPreferences("galneto_settings", 0).getBoolean("save_to_gallery", true);
        if (saveToGallery) {
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "商家举证助手");
            // mkdirs failures and exceptions are swallowed here; canWrite alone decides whether
            // the public folder is used.
            try {
                if (!file.exists()) {
                    file.mkdirs();
                }
                if (file.canWrite()) {
                    return file;
                }
            } catch (Throwable ignored) {
            }
            if (!rootDirFallbackLogged) {
                rootDirFallbackLogged = true;
                Logger.warn("MEDIA", "MediaStorageManager.rootDir", "公共相册目录不可写，回退私有目录: " + file.getAbsolutePath());
            }
        }
        // Reached when the preference is off or the public folder is not writable. mkdirs runs on
        // every call and its result is not checked, so the returned folder can still be missing.
        File externalFilesDir = context.getExternalFilesDir(null);
        if (externalFilesDir == null) {
            externalFilesDir = context.getFilesDir();
        }
        File privateDir = new File(externalFilesDir, "GalneTo");
        privateDir.mkdirs();
        return privateDir;
    }

    /**
     * Returns the folders to search for saved media, in order: the current getMediaDir result, the
     * private GalneTo folder if it differs, then the public DCIM folder if it is not already
     * listed. Example: with the preference off this gives [private, public]; with a writable
     * public folder it gives [public, private].
     */
    public static ArrayList getMediaDirCandidates(Context context) {
        Checks.checkNotNullParameter(context, "context");
        ArrayList arrayList = new ArrayList();
        File mediaDir = getMediaDir(context);
        arrayList.add(mediaDir);
        File externalFilesDir = context.getExternalFilesDir(null);
        if (externalFilesDir == null) {
            externalFilesDir = context.getFilesDir();
        }
        File file = new File(externalFilesDir, "GalneTo");
        file.mkdirs();
        // File.equals compares abstract paths, so the private folder is skipped only when
        // getMediaDir returned that exact path.
        if (!file.equals(mediaDir)) {
            arrayList.add(file);
        }
        File galleryDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "商家举证助手");
        boolean found = false;
        if (!arrayList.isEmpty()) {
            Iterator it = arrayList.iterator();
            while (it.hasNext()) {
                if (Checks.areEqual(((File) it.next()).getAbsolutePath(), galleryDir.getAbsolutePath())) {
                    found = true;
                }
            }
        }
        if (!found) {
            arrayList.add(galleryDir);
        }
        return arrayList;
    }

    /**
     * On the main thread the runnable runs inline and finishes before this returns. On any other
     * thread it is posted and runs later.
     */
    public static void runOnMainThread(Runnable runnable) {
        if (isMainThread()) {
            runnable.run();
        } else {
            // Handler.post returns false when the main looper is quitting, and that failure
            // becomes an IllegalStateException.
            Preconditions.checkState(new Handler(Looper.getMainLooper()).post(runnable), "Unable to post to main thread");
        }
    }

    /**
     * Null or blank input gives an empty string. Otherwise the text is trimmed, path separators,
     * reserved characters and control characters become underscores, leading and trailing dots are
     * removed, and the result is capped at 80 characters. Example: "  a/b?. " becomes "a_b_".
     */
    public static String sanitizeFileName(String str) {
        if (str == null) {
            return "";
        }
        if (StringUtils.isBlank(str)) {
            return "";
        }
        String trimmed = StringUtils.trim(str).toString();
        // The pattern is compiled again on every call.
        Pattern compile = Pattern.compile("[\\\\/:*?\"<>|\\x00-\\x1F\\x7F]");
        Checks.checkNotNullExpressionValue(compile, "compile(...)");
        Checks.checkNotNullParameter(trimmed, "input");
        String replaceAll = compile.matcher(trimmed).replaceAll("_");
        Checks.checkNotNullExpressionValue(replaceAll, "replaceAll(...)");
        String cleaned = StringUtils.trim(replaceAll).toString();
        char[] charArray = {'.'};
        Checks.checkNotNullParameter(cleaned, "<this>");
        // Strip leading and trailing dots.
        int end = cleaned.length() - 1;
        int start = 0;
        boolean startDone = false;
        // Two-phase scan: it first moves start past leading dots, then moves end back past
        // trailing dots and stops at the first non-dot. An all-dot string leaves start past end
        // and yields an empty string.
        while (start <= end) {
            char charAt = cleaned.charAt(!startDone ? start : end);
            boolean matched = false;
            for (char c : charArray) {
                if (charAt == c) {
                    matched = true;
                }
            }
            if (!startDone) {
                if (matched) {
                    start++;
                } else {
                    startDone = true;
                }
            } else if (!matched) {
                break;
            } else {
                end--;
            }
        }
        String result = StringUtils.trim(cleaned.subSequence(start, end + 1).toString()).toString();
        // Trimmed again after the cut, because the 80-character boundary can end on whitespace.
        return result.length() > 80 ? StringUtils.trim(StringUtils.take(80, result)).toString() : result;
    }

    /**
     * No elements give the shared empty set, and one element gives an immutable singleton. Two or
     * more give a LinkedHashSet that keeps first-seen order and drops duplicates, so its size can
     * be smaller than the argument count.
     */
    public static Set setOf(Object... elements) {
        int length = elements.length;
        if (length == 0) {
            return SetsKt.emptySet();
        }
        if (length == 1) {
            Set singleton = Collections.singleton(elements[0]);
            Checks.checkNotNullExpressionValue(singleton, "singleton(...)");
            return singleton;
        }
        LinkedHashSet linkedHashSet = new LinkedHashSet(Analytics.capacityFor(elements.length));
        for (int i = 0; i < elements.length; i++) {
            linkedHashSet.add(elements[i]);
        }
        return linkedHashSet;
    }

    /**
     * Derives a sibling .jpg path for a video by swapping the extension; if that name exists it
     * tries (1)name.jpg, (2)name.jpg and so on. Example: /x/clip.mp4 becomes /x/clip.jpg, or
     * /x/(1)clip.jpg if that is taken. A path with no parent or a blank base name is returned
     * unchanged.
     */
    public static String photoPathForVideo(String videoPath) {
        Checks.checkNotNullParameter(videoPath, "videoPath");
        File file = new File(videoPath);
        File parentFile = file.getParentFile();
        String nameWithoutExtension = FilesKt.getNameWithoutExtension(file);
        if (parentFile != null && !StringUtils.isBlank(nameWithoutExtension)) {
            File photoFile = new File(parentFile, nameWithoutExtension.concat(".jpg"));
            int i = 1;
            while (photoFile.exists()) {
                photoFile = new File(parentFile, "(" + i + ")" + nameWithoutExtension + ".jpg");
                i++;
            }
            videoPath = photoFile.getAbsolutePath();
            Checks.checkNotNullExpressionValue(videoPath, "getAbsolutePath(...)");
        }
        return videoPath;
    }

    /**
     * Builds a timestamp name, accurate to the second, under getMediaDir. A clash within the same
     * second gets a (n)_ prefix, counting up from 1.
     */
    public static String createPhotoFilePath(Context context) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        String format = simpleDateFormat.format(new Date());
        File file = new File(getMediaDir(context), FileNameFormatter.join("_", format, ".jpg"));
        int i = 1;
        while (file.exists()) {
            file = new File(getMediaDir(context), "(" + i + ")_" + format + ".jpg");
            i++;
        }
        String absolutePath = file.getAbsolutePath();
        Checks.checkNotNullExpressionValue(absolutePath, "getAbsolutePath(...)");
        return absolutePath;
    }

    /**
     * A name that is blank after sanitizing falls back to the timestamp path. Otherwise the file
     * goes to <media>/<yyyyMMdd>/<name>/<name>.jpg, with (n) prefixes on clashes. Example: " A:1 "
     * is sanitized to "A_1" and gives .../A_1/A_1.jpg, then .../A_1/(1)A_1.jpg.
     */
    public static String createNamedPhotoPath(Context context, String name) {
        String sanitizedName = sanitizeFileName(name);
        if (StringUtils.isBlank(sanitizedName)) {
            return createPhotoFilePath(context);
        }
        // The folder name is the name sanitized a second time, which usually equals it. The blank
        // check keeps the file in the date folder if that second pass yields nothing.
        String folderName = sanitizeFileName(sanitizedName);
        File dateDir;
        if (StringUtils.isBlank(folderName)) {
            dateDir = getDateDir(context);
        } else {
            dateDir = new File(getDateDir(context), folderName);
            dateDir.mkdirs();
        }
        File file = new File(dateDir, sanitizedName.concat(".jpg"));
        int i = 1;
        while (file.exists()) {
            file = new File(dateDir, "(" + i + ")" + sanitizedName + ".jpg");
            i++;
        }
        String absolutePath = file.getAbsolutePath();
        Checks.checkNotNullExpressionValue(absolutePath, "getAbsolutePath(...)");
        return absolutePath;
    }

    /**
     * Same layout as createNamedPhotoPath but with .mp4. It also records the sanitized name and
     * the number of clashes skipped through Analytics.record.
     */
    public static String createNamedVideoPath(Context context, String name) {
        String sanitizedName = sanitizeFileName(name);
        if (StringUtils.isBlank(sanitizedName)) {
            return createVideoFilePath(context);
        }
        String folderName = sanitizeFileName(sanitizedName);
        File dateDir;
        if (StringUtils.isBlank(folderName)) {
            dateDir = getDateDir(context);
        } else {
            dateDir = new File(getDateDir(context), folderName);
            dateDir.mkdirs();
        }
        File file = new File(dateDir, sanitizedName.concat(".mp4"));
        int i = 1;
        while (file.exists()) {
            file = new File(dateDir, "(" + i + ")" + sanitizedName + ".mp4");
            i++;
        }
        String message = StringFormatter.concat("单号命名录像: ", file.getName());
        LogField nameField = new LogField("name", sanitizedName);
        // i went up once per clash, so seq is 0 when the plain name was free and n when (n) was
        // used.
        Integer sequence = i - 1;
        Analytics.record(nameField, new LogField("seq", sequence));
        File logFile = Logger.logFile;
        Checks.checkNotNullParameter(message, "msg");
        String absolutePath = file.getAbsolutePath();
        Checks.checkNotNullExpressionValue(absolutePath, "getAbsolutePath(...)");
        return absolutePath;
    }

    /**
     * Picks a timestamped .mp4 path like createPhotoFilePath, but resolves getMediaDir only once
     * and records storage diagnostics before returning.
     */
    public static String createVideoFilePath(Context context) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        String format = simpleDateFormat.format(new Date());
        File mediaDir = getMediaDir(context);
        File file = new File(mediaDir, FileNameFormatter.join("_", format, ".mp4"));
        int i = 1;
        while (file.exists()) {
            file = new File(mediaDir, "(" + i + ")_" + format + ".mp4");
            i++;
        }
        // Diagnostics are best effort: any error while gathering or recording them is swallowed
        // and does not stop the path from being returned.
        try {
            String absolutePath = file.getAbsolutePath();
            LogField[] logFieldArr = new LogField[8];
            logFieldArr[0] = new LogField("path", absolutePath);
            logFieldArr[1] = new LogField("dirExists", Boolean.valueOf(mediaDir.exists()));
            logFieldArr[2] = new LogField("dirIsDir", Boolean.valueOf(mediaDir.isDirectory()));
            logFieldArr[3] = new LogField("dirCanWrite", Boolean.valueOf(mediaDir.canWrite()));
            // The file has not been created yet, so this is normally false; it is true only if
            // something appeared at that name after it was chosen.
            logFieldArr[4] = new LogField("fileAlreadyExists", Boolean.valueOf(file.exists()));
            File externalFilesDir = context.getExternalFilesDir(null);
            logFieldArr[5] = new LogField("baseDirAbsolutePath", externalFilesDir != null ? externalFilesDir.getAbsolutePath() : "null");
            // True when there is no external files dir, which is the case where getMediaDir puts
            // the private folder in internal storage.
            logFieldArr[6] = new LogField("fallbackUsed", Boolean.valueOf(context.getExternalFilesDir(null) == null));
            long freeSpaceMb;
            try {
                // Converted to MiB by two truncating integer divisions, so 5368709120 bytes gives
                // 5120. A StatFs failure is recorded as -1.
                long availableBytes = new StatFs(mediaDir.getAbsolutePath()).getAvailableBytes();
                long kilo = 1024;
                freeSpaceMb = availableBytes / kilo / kilo;
            } catch (Throwable ignored) {
                freeSpaceMb = -1L;
            }
            logFieldArr[7] = new LogField("freeSpaceMB", Long.valueOf(freeSpaceMb));
            Analytics.recordAll(logFieldArr, new LinkedHashMap<>(Analytics.capacityFor(8)));
            File logFile = Logger.logFile;
        } catch (Throwable ignored) {
        }
        String absolutePath2 = file.getAbsolutePath();
        Checks.checkNotNullExpressionValue(absolutePath2, "getAbsolutePath(...)");
        return absolutePath2;
    }

    /**
     * Formats a microsecond duration as HH:MM:SS.mmm and drops sub-millisecond digits. Hours do
     * not wrap at 24, so they can exceed two digits. Example: 3723456789 µs is 3723456 ms and
     * prints 01:02:03.456.
     */
    public static String formatDuration(long durationUs) {
        long millis = TimeUnit.MICROSECONDS.toMillis(durationUs);
        long hours = TimeUnit.MILLISECONDS.toHours(millis);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis - TimeUnit.HOURS.toMillis(hours));
        long seconds = TimeUnit.MILLISECONDS.toSeconds((millis - TimeUnit.HOURS.toMillis(hours)) - TimeUnit.MINUTES.toMillis(minutes));
        return String.format(Locale.US, "%02d:%02d:%02d.%03d", Long.valueOf(hours), Long.valueOf(minutes), Long.valueOf(seconds), Long.valueOf(((millis - TimeUnit.HOURS.toMillis(hours)) - TimeUnit.MINUTES.toMillis(minutes)) - TimeUnit.SECONDS.toMillis(seconds)));
    }

    /**
     * Creates today's yyyyMMdd folder inside the current media dir on every call, and returns it
     * even if mkdirs failed.
     */
    public static File getDateDir(Context context) {
        String date = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        File file = new File(getMediaDir(context), date);
        file.mkdirs();
        return file;
    }

    /**
     * Returns CameraX's future for the process-wide camera provider.
     */
    public static ListenableFuture<ProcessCameraProvider> getCameraProvider(Context context) {
        return ProcessCameraProvider.getInstance(context);
    }

    /**
     * Logs under the tag TransportRuntime.<component>, formatting with the default locale and
     * exactly one argument.
     */
    public static void logDebug(String component, String format, Object arg) {
        Log.d("TransportRuntime.".concat(component), String.format(format, arg));
    }

    /**
     * Does nothing for a null context, a null application context or blank text. It uses the
     * application context, so the toast is not tied to an activity. Off the main thread it posts a
     * DeferredRunnable built from the same arguments to the main looper.
     */
    public static void showToast(Context context, CharSequence charSequence, boolean longDuration) {
        String text;
        if (context == null || (context = context.getApplicationContext()) == null) {
            return;
        }
        String trimmed;
        if (charSequence != null && (text = charSequence.toString()) != null) {
            trimmed = StringUtils.trim(text).toString();
        } else {
            trimmed = null;
        }
        if (trimmed == null) {
            trimmed = "";
        }
        if (trimmed.length() == 0) {
            return;
        }
        if (Checks.areEqual(Looper.myLooper(), Looper.getMainLooper())) {
            showCustomToast(context, trimmed, longDuration);
        } else {
            new Handler(Looper.getMainLooper()).post(new DeferredRunnable(context, trimmed, longDuration));
        }
    }

    /**
     * Builds a rounded, padded text bubble scaled by screen density. At density 3 this means 54 px
     * side padding, 33 px top and bottom, a 66 px corner radius and a 288 px y offset. Width is
     * capped at 86% of the screen, for example 928 px on a 1080 px screen.
     */
    public static void showCustomToast(Context context, String str, boolean longDuration) {
        Object result;
        float density = context.getResources().getDisplayMetrics().density;
        TextView textView = new TextView(context);
        textView.setText(str);
        textView.setTextColor(-1);
        textView.setTextSize(2, 15.0f);
        textView.setGravity(17);
        int horizontalPadding = (int) (18 * density);
        int verticalPadding = (int) (density * 11);
        textView.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        textView.setMaxWidth((int) (context.getResources().getDisplayMetrics().widthPixels * 0.86f));
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setCornerRadius((int) (22 * density));
        gradientDrawable.setColor(-266724838);
        textView.setBackground(gradientDrawable);
        try {
            Toast toast = new Toast(context);
            toast.setDuration(longDuration ? 1 : 0);
            toast.setView(textView);
            toast.setGravity(81, 0, (int) (96 * density));
            toast.show();
            // The outcome is stored as a result object, so a failure of the custom toast is
            // checked below instead of propagating.
            result = SuccessResult.instance;
        } catch (Throwable th) {
            result = new ErrorResult(th);
        }
        // Fall back to a plain toast when the custom view cannot be shown.
        if (ResultChecker.exceptionOrNull(result) != null) {
            Toast.makeText(context, str, longDuration ? 1 : 0).show();
        }
    }

    public static void checkMainThread() {
        Preconditions.checkState(isMainThread(), "Not in application's main thread");
    }

    /**
     * Reads android.text.EmojiConsistency by reflection, so the code still loads where that class
     * does not exist. A missing class or method, a null result, any element that is not an int[],
     * or any other error yields an empty set.
     */
    public static Set getEmojiConsistencySet() {
        try {
            Object invoke = Class.forName("android.text.EmojiConsistency").getMethod("getEmojiConsistencySet", new Class[0]).invoke(null, new Object[0]);
            if (invoke == null) {
                return Collections.EMPTY_SET;
            }
            Set set = (Set) invoke;
            Iterator it = set.iterator();
            while (it.hasNext()) {
                if (!(it.next() instanceof int[])) {
                    return Collections.EMPTY_SET;
                }
            }
            return set;
        } catch (Throwable th) {
            return Collections.EMPTY_SET;
        }
    }

    /**
     * Lazily creates one main-looper MainThreadExecutor stored in RangeUtils.instance. It checks
     * once without a lock and again under the RangeUtils class lock, so concurrent first callers
     * do not each build one.
     */
    public static MainThreadExecutor getMainThreadExecutor() {
        if (RangeUtils.instance != null) {
            return RangeUtils.instance;
        }
        synchronized (RangeUtils.class) {
            if (RangeUtils.instance == null) {
                RangeUtils.instance = new MainThreadExecutor(new Handler(Looper.getMainLooper()));
            }
        }
        return RangeUtils.instance;
    }

    /**
     * Same double-checked creation as getMainThreadExecutor, keeping a ThreadExecutor built with
     * argument 0 in ThreadExecutor.instance.
     */
    public static ThreadExecutor getBackgroundExecutor() {
        if (ThreadExecutor.instance != null) {
            return ThreadExecutor.instance;
        }
        synchronized (ThreadExecutor.class) {
            if (ThreadExecutor.instance == null) {
                ThreadExecutor.instance = new ThreadExecutor(0);
            }
        }
        return ThreadExecutor.instance;
    }

    /**
     * Same double-checked creation, keeping the instance in PoolHandlerExecutor.instance under
     * that class's lock.
     */
    public static PoolHandlerExecutor getPoolHandlerExecutor() {
        if (PoolHandlerExecutor.instance != null) {
            return PoolHandlerExecutor.instance;
        }
        synchronized (PoolHandlerExecutor.class) {
            if (PoolHandlerExecutor.instance == null) {
                PoolHandlerExecutor.instance = new PoolHandlerExecutor();
            }
        }
        return PoolHandlerExecutor.instance;
    }

    /**
     * Same double-checked creation, keeping the instance in SerialHandlerExecutor.instance under
     * that class's lock.
     */
    public static SerialHandlerExecutor getSerialHandlerExecutor() {
        if (SerialHandlerExecutor.instance != null) {
            return SerialHandlerExecutor.instance;
        }
        synchronized (SerialHandlerExecutor.class) {
            if (SerialHandlerExecutor.instance == null) {
                SerialHandlerExecutor.instance = new SerialHandlerExecutor();
            }
        }
        return SerialHandlerExecutor.instance;
    }

    /**
     * The completer is linked to its future before the task runs, so the task can complete it
     * synchronously inside runTask. The tag starts as the task's class and is replaced by any
     * non-null value runTask returns. An Exception from runTask fails the future instead of
     * reaching the caller.
     */
    public static ResolvableFuture createListenableFuture(FutureTask task) {
        Completer completer = new Completer();
        completer.state = new FutureState();
        ResolvableFuture future = new ResolvableFuture(completer);
        completer.future = future;
        completer.tag = task.getClass();
        try {
            Object runTask = task.runTask(completer);
            if (runTask != null) {
                completer.tag = runTask;
            }
        } catch (Exception e) {
            future.completer.setException(e);
        }
        return future;
    }

    /** createListenableFuture under the name UiRunnable calls. */
    public static ResolvableFuture toFuture(FutureTask task) {
        return createListenableFuture(task);
    }

    /**
     * Lazily creates one main-looper Handler under the CameraUiUtils class lock.
     * HandlerCompat.createAsync makes its messages asynchronous, so sync barriers do not hold them
     * back.
     */
    public static Handler getMainHandler() {
        if (mainHandler != null) {
            return mainHandler;
        }
        synchronized (CameraUiUtils.class) {
            if (mainHandler == null) {
                mainHandler = HandlerCompat.createAsync(Looper.getMainLooper());
            }
        }
        return mainHandler;
    }

    /**
     * Maps each of 0 to 14 to one more than the input and maps 16 to 17. 15, negative values and
     * anything above 16 return 0.
     */
    public static int shiftOrdinal(int ordinal) {
        switch (ordinal) {
            case 0:
                return 1;
            case 1:
                return 2;
            case 2:
                return 3;
            case 3:
                return 4;
            case 4:
                return 5;
            case 5:
                return 6;
            case 6:
                return 7;
            case 7:
                return 8;
            case 8:
                return 9;
            case 9:
                return 10;
            case 10:
                return 11;
            case 11:
                return 12;
            case 12:
                return 13;
            case 13:
                return 14;
            case 14:
                return 15;
            case 16:
                return 17;
            default:
                return 0;
        }
    }

    /**
     * A resource id is resolved through ContextCompat first. The TypedArray's own value is used
     * when there is no id or nothing resolves.
     */
    public static ColorStateList getColorStateList(Context context, TypedArray typedArray, int index) {
        if (typedArray.hasValue(index)) {
            int resourceId = typedArray.getResourceId(index, 0);
            if (resourceId != 0) {
                ColorStateList colorStateList = ContextCompat.getColorStateList(context, resourceId);
                if (colorStateList != null) {
                    return colorStateList;
                }
            }
        }
        return typedArray.getColorStateList(index);
    }

    /**
     * When the value has type 2, its data is looked up as an attribute in the context's theme and
     * the dimension is read from there; the temporary array is recycled before returning. Any
     * other value is read from the TypedArray directly, with defaultValue when absent.
     */
    public static int getDimensionPixelSize(Context context, TypedArray typedArray, int index, int defaultValue) {
        TypedValue typedValue = new TypedValue();
        if (typedArray.getValue(index, typedValue) && typedValue.type == 2) {
            TypedArray obtainStyledAttributes = context.getTheme().obtainStyledAttributes(new int[]{typedValue.data});
            int dimensionPixelSize = obtainStyledAttributes.getDimensionPixelSize(0, defaultValue);
            obtainStyledAttributes.recycle();
            return dimensionPixelSize;
        }
        return typedArray.getDimensionPixelSize(index, defaultValue);
    }

    /**
     * Mirrors getColorStateList: a resource id is loaded through CloseUtils.getDrawableCompat
     * first, and the TypedArray's own drawable is the fallback when there is no id or nothing
     * loads.
     */
    public static Drawable getDrawable(Context context, TypedArray typedArray, int index) {
        if (typedArray.hasValue(index)) {
            int resourceId = typedArray.getResourceId(index, 0);
            if (resourceId != 0) {
                Drawable drawableCompat = CloseUtils.getDrawableCompat(context, resourceId);
                if (drawableCompat != null) {
                    return drawableCompat;
                }
            }
        }
        return typedArray.getDrawable(index);
    }

    /**
     * Maps surface rotations 0, 1, 2 and 3 to 0, 90, 180 and 270 degrees, and throws
     * IllegalArgumentException for any other value.
     */
    public static int surfaceRotationToDegrees(int rotation) {
        if (rotation != 0) {
            if (rotation != 1) {
                if (rotation != 2) {
                    if (rotation == 3) {
                        return 270;
                    }
                    throw new IllegalArgumentException("Unsupported surface rotation: " + rotation);
                }
                return 180;
            }
            return 90;
        }
        return 0;
    }

    /**
     * Does nothing for other values. For an ErrorResult, the stored error is rethrown unchanged,
     * checked or not, without wrapping.
     */
    public static final void throwOnFailure(Object result) {
        if (result instanceof ErrorResult) {
            throw sneakyThrow(((ErrorResult) result).error);
        }
    }

    /**
     * Both drag ranges default to 0 and onViewCaptured does nothing unless a subclass overrides
     * them.
     */
    public int getViewVerticalDragRange(View view) {
        return 0;
    }

    public int getViewHorizontalDragRange() {
        return 0;
    }

    public void onViewCaptured(View view, int pointerId) {
    }

    /**
     * Returns null when no provider exists for the class; otherwise returns the provider's get()
     * result.
     */
    @Override
    public Object getService(Class cls) {
        ServiceProvider provider = getServiceProvider(cls);
        if (provider == null) {
            return null;
        }
        return provider.get();
    }

    /**
     * Unlike getService there is no null check, so getServicesProvider must return a provider for
     * every class passed in.
     */
    @Override
    public Set getServices(Class cls) {
        return (Set) getServicesProvider(cls).get();
    }

    public abstract int getParentDimension(CoordinatorLayout parent);

    public abstract int getOuterEdge();

    public abstract boolean exceedsThreshold(float value);

    public abstract boolean isViewOutside(View view);

    public abstract boolean exceedsThresholds(float x, float y);

    public abstract void applyState(int state);

    public abstract void onViewMoved(View view, int x, int y);

    public abstract void onViewReleased(View view, float xVelocity, float yVelocity);

    public abstract int getMargin(ViewGroup.MarginLayoutParams params);

    public abstract float calculateFraction(int position);

    public abstract int clampHorizontal(View view, int value);

    public abstract boolean shouldHide(View view, float velocity);

    public abstract int clampVertical(View view, int value);

    public abstract boolean tryCaptureView(View view, int pointerId);

    public abstract void updateMargins(ViewGroup.MarginLayoutParams params, int first, int second);

    public abstract int getMaxOffset();

    public abstract int getMinOffset();

    public abstract int getExpandedOffset();

    public abstract int getHiddenOffset();

    public abstract int getViewEdge(View view);

    // Rethrows a checked throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is erased, so this cast does nothing at run time and the original throwable propagates
        // as is. The RuntimeException return type lets callers write throw sneakyThrow(...) so the
        // compiler sees that path end.
        throw (T) thrown;
    }
}
