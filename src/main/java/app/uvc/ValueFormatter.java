/*
 * A BooleanCallback that turns one input object into a display or log value, with the conversion
 * chosen by kind. The kinds cover camera sizes, stack frames, quality labels, URL-encoded query
 * pairs, random ids and regex matches. Most kinds return a String, kind 12 returns an Integer and
 * kind 13 returns its input unchanged. Any exception, checked or not, is rethrown unwrapped
 * through sneakyThrow, which is how the checked exception from URLEncoder.encode leaves a method
 * that declares none.
 */
package app.uvc;

import app.camera.FileNameFormatter;

import app.express.DateFormats;
import app.express.ExpressRecord;

import com.serenegiant.encoder.DirectVideoEncoder;
import com.serenegiant.usb.Size;

import app.functions.BooleanCallback;

import intrinsics.Checks;

import kotlin.random.Random;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Map;

import app.text.RegexMatch;
import text.StringUtils;

import app.video.QualityLevel;

public final class ValueFormatter implements BooleanCallback {
    public final int kind;

    public ValueFormatter(int kind) {
        this.kind = kind;
    }

    @Override // app.functions.BooleanCallback
    public final Object invoke(Object obj) {
        try {
            // Defaults that the cases below override: the format name stays MJPEG only for a size
            // of type 1, and the quality label stays SD unless a higher level matches.
            String formatName = "MJPEG";
            String yuyvName = "YUYV";
            String qualityLabel = "SD";
            switch (this.kind) {
                case 0:
                    Size size = (Size) obj;
                    if (size.type != 1) {
                        formatName = yuyvName;
                    }
                    // A type-1 size of 1920 by 1080 at 30 fps gives "MJPEG 1920x1080@30"; any
                    // other type gives the YUYV prefix instead.
                    return formatName + " " + size.width + "x" + size.height + "@" + size.fps;
                case 1:
                    StackTraceElement stackTraceElement = (StackTraceElement) obj;
                    String className = stackTraceElement.getClassName();
                    Checks.checkNotNullExpressionValue(className, "getClassName(...)");
                    // Joins the name from StringUtils.simpleName, called with the full class name
                    // as both arguments, with the method name and line number as Name.method:line.
                    return StringUtils.simpleName(className, className) + "." + stackTraceElement.getMethodName() + ":" + stackTraceElement.getLineNumber();
                case 2:
                    Size uvcSize = (Size) obj;
                    if (uvcSize.type != 1) {
                        formatName = yuyvName;
                    }
                    // Same format as kind 0, applied to the same Size type.
                    return formatName + " " + uvcSize.width + "x" + uvcSize.height + "@" + uvcSize.fps;
                case 3:
                    ((Long) obj).longValue();
                    SimpleDateFormat dateFormat = DateFormats.dateFormat;
                    return "?";
                case 4:
                    Checks.checkNotNullParameter((String) obj, "it");
                    return "?";
                case 5:
                    Map.Entry entry = (Map.Entry) obj;
                    Checks.checkNotNullParameter(entry, "<destruct>");
                    String key = (String) entry.getKey();
                    String value = (String) entry.getValue();
                    // Key and value are each URL-encoded as UTF-8 and then joined with "=", so the
                    // pair ("a b", "x&y") becomes "a+b=x%26y".
                    return FileNameFormatter.concat(URLEncoder.encode(key, "UTF-8"), "=", URLEncoder.encode(value, "UTF-8"));
                case 6:
                    String frameText = ((StackTraceElement) obj).toString();
                    Checks.checkNotNullExpressionValue(frameText, "toString(...)");
                    return frameText;
                case 7:
                    QualityLevel qualityLevel = (QualityLevel) obj;
                    Checks.checkNotNullParameter(qualityLevel, "q");
                    // Checked from the highest level down; any level that matches none of the
                    // three keeps the SD label.
                    if (qualityLevel.equals(QualityLevel.UHD)) {
                        qualityLabel = "2K/4K";
                    } else if (qualityLevel.equals(QualityLevel.FHD)) {
                        qualityLabel = "1080P";
                    } else if (qualityLevel.equals(QualityLevel.HD)) {
                        qualityLabel = "720P";
                    }
                    return qualityLabel;
                case 8:
                    android.util.Size androidSize = (android.util.Size) obj;
                    return androidSize.getWidth() + "x" + androidSize.getHeight();
                case 9:
                    EngineSize engineSize = (EngineSize) obj;
                    Checks.checkNotNullParameter(engineSize, "it");
                    return engineSize.width + "x" + engineSize.height + "@" + engineSize.fps;
                case 10:
                    ExpressRecord expressRecord = (ExpressRecord) obj;
                    Checks.checkNotNullParameter(expressRecord, "it");
                    String createTime = expressRecord.createTime;
                    // StringUtils.truncate with 10 is applied to the create time; a null create
                    // time leaves datePart null, and checkNotNull then throws.
                    String datePart = createTime != null ? StringUtils.truncate(10, createTime) : null;
                    Checks.checkNotNull(datePart);
                    return datePart;
                case 11:
                    return DirectVideoEncoder.formatStackFrame((StackTraceElement) obj);
                case 12:
                    Checks.checkNotNullParameter(obj, "it");
                    // nextInt(2147418112) yields 0 to 2147418111, so adding 65536 gives 65536 up
                    // to 2147483647 (Integer.MAX_VALUE), with no overflow.
                    return Integer.valueOf(Random.Default.nextInt(2147418112) + 65536);
                case 13:
                    return obj;
                case 14:
                    RegexMatch regexMatch = (RegexMatch) obj;
                    Checks.checkNotNullParameter(regexMatch, "it");
                    // group() with no argument returns the full text of the matcher's current
                    // match.
                    obj = regexMatch.matcher.group();
                    Checks.checkNotNullExpressionValue(obj, "group(...)");
                    return obj;
                default:
                    RegexMatch match = (RegexMatch) obj;
                    Checks.checkNotNullParameter(match, "m");
                    String group = match.matcher.group();
                    Checks.checkNotNullExpressionValue(group, "group(...)");
                    return group;
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * The cast to the type variable is unchecked, so the throwable is thrown as it is, without
     * wrapping; the RuntimeException return type only lets callers write "throw".
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
