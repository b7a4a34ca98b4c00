/*
 * Kotlin Function0 whose result from invoke depends on kind. For kind 0 it walks every codec in
 * MediaCodecList and keeps encoders that have a supported type matching the check and whose video
 * capabilities can be queried. It scores each as a VideoCandidate by maximum width times maximum
 * height and sorts them with CandidateComparator. It returns a SizeCapability for the first
 * candidate, or null when none qualify or any step throws. Any other kind returns a new
 * single-thread executor.
 */
package app.galneto;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executors;

import kotlin.collections.CollectionsKt;

import app.crash.Logger;
import sorting.KeySelector;
import text.StringFormatter;

/**
 * kind=0 查询 H.264 编码器能力，其余创建单线程执行器。
 */
public final class EncoderCapsSupplier implements kotlin.jvm.functions.Function0<Object> {

    /** 分支种类标识。 */
    public final int kind;

    /**
     * @param kind 分支种类标识
     */
    public EncoderCapsSupplier(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0: {
                String str;
                VideoCandidate videoCandidate;
                MediaCodecInfo.VideoCapabilities videoCapabilities;
                try {
                    // MediaCodecList(0) is REGULAR_CODECS, which lists codecs suitable for normal
                    // use rather than every codec on the device.
                    MediaCodecInfo[] codecInfos = new MediaCodecList(0).getCodecInfos();
                    ArrayList arrayList = new ArrayList();
                    for (MediaCodecInfo mediaCodecInfo : codecInfos) {
                        VideoCandidate videoCandidate2 = null;
                        if (mediaCodecInfo.isEncoder()) {
                            String[] supportedTypes = mediaCodecInfo.getSupportedTypes();
                            int length = supportedTypes.length;
                            int i = 0;
                            // Linear search over the supported types: str ends as the first type
                            // for which the n3.n_2.B check against "video/avc" holds, or null when
                            // the loop runs off the end, and a null str skips this codec.
                            while (true) {
                                if (i >= length) {
                                    str = null;
                                    break;
                                }
                                str = supportedTypes[i];
                                if (n3.n_2.B(str, "video/avc")) {
                                    break;
                                }
                                i++;
                            }
                            if (str != null) {
                                boolean queried;
                                // A failing capability query is caught here so one bad codec only
                                // drops itself; queried stays false and no candidate is built for
                                // it.
                                try {
                                    videoCapabilities = mediaCodecInfo.getCapabilitiesForType(str).getVideoCapabilities();
                                    queried = true;
                                } catch (Exception unused) {
                                    videoCapabilities = null;
                                    queried = false;
                                }
                                if (queried) {
                                    // 能力为空时抛出异常，由外层 catch 记录并放弃查询
                                    Objects.requireNonNull(videoCapabilities);
                                    // The score is the upper width times the upper height as a
                                    // long, e.g. 1920 by 1080 gives 2073600; casting the first
                                    // operand widens the multiplication and avoids int overflow.
                                    videoCandidate2 = new VideoCandidate(mediaCodecInfo, videoCapabilities, (long) videoCapabilities.getSupportedWidths().getUpper().intValue() * videoCapabilities.getSupportedHeights().getUpper().intValue());
                                }
                            }
                        }
                        if (videoCandidate2 != null) {
                            arrayList.add(videoCandidate2);
                        }
                    }
                    KeySelector selector = new KeySelector(1);
                    CandidateComparator comparator = new CandidateComparator(selector, 0);
                    List sorted;
                    // With zero or one candidate no sort is needed, so the list is copied
                    // unchanged; larger lists are sorted as an array and wrapped as a fixed-size
                    // list.
                    if (arrayList.size() <= 1) {
                        sorted = CollectionsKt.toList(arrayList);
                    } else {
                        Object[] candidates = arrayList.toArray(new Object[0]);
                        if (candidates.length > 1) {
                            Arrays.sort(candidates, comparator);
                        }
                        sorted = Arrays.asList(candidates);
                    }
                    // firstOrNull yields null for an empty list, which leads to the null return
                    // below.
                    videoCandidate = (VideoCandidate) CollectionsKt.firstOrNull(sorted);
                } catch (Throwable th) {
                    Logger.d("ENC", "UsbCameraFragment.h264Caps", StringFormatter.join("查询编码器能力异常: ", th.getClass().getSimpleName(), " ", th.getMessage()));
                    return null;
                }
                if (videoCandidate == null) {
                    File file = Logger.file;
                    return null;
                }
                MediaCodecInfo.VideoCapabilities videoCapabilities2 = videoCandidate.videoCaps;
                MediaCodecInfo mediaCodecInfo2 = videoCandidate.codecInfo;
                try {
                    Integer maxWidth = (Integer) videoCapabilities2.getSupportedWidths().getUpper();
                    Integer maxHeight = (Integer) videoCapabilities2.getSupportedHeights().getUpper();
                    String summary = "选用编码器=" + mediaCodecInfo2.getName() + " hw=" + UsbCameraFragment.isHardwareCodec(mediaCodecInfo2) + " 最大编码尺寸=" + maxWidth + "x" + maxHeight;
                    U2.p_2.u0(new T2.b_2("encoder", mediaCodecInfo2.getName()), new T2.b_2("maxW", maxWidth), new T2.b_2("maxH", maxHeight), new T2.b_2("hardware", Boolean.valueOf(UsbCameraFragment.isHardwareCodec(mediaCodecInfo2))));
                    File file = Logger.file;
                    // The result carries the chosen encoder's upper width and height as ints
                    // together with its VideoCapabilities object.
                    return new SizeCapability(maxWidth.intValue(), maxHeight.intValue(), videoCapabilities2);
                } catch (Throwable th2) {
                    // Failures while reading the chosen encoder's limits are logged the same way
                    // as scan failures and also give null.
                    Logger.d("ENC", "UsbCameraFragment.h264Caps", StringFormatter.join("查询编码器能力异常: ", th2.getClass().getSimpleName(), " ", th2.getMessage()));
                    return null;
                }
            }
            // Each call creates a fresh single-thread executor instead of reusing an earlier one.
            case 1: {
                return Executors.newSingleThreadExecutor();
            }
            default: {
                return Executors.newSingleThreadExecutor();
            }
        }
    }
}
