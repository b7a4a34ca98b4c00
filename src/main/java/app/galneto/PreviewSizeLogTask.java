/*
 * Reads the sizes currently reported by the preview, analysis, video and image-capture use cases,
 * each through b() cast to android.util.Size. It combines them with the fragment's current tier
 * label, the HD or SMART mode and the recording flag into a diagnostic line. Each read sits in its
 * own try, so a missing or failing use case shows up as null instead of stopping the task. Only
 * the tier label is passed on to U2.p_2.t0.
 */
package app.galneto;

import android.util.Size;

import app.imageanalysis.c0_2;
import app.imageanalysis.p0_2;

/**
 * 内置相机绑定后分辨率诊断任务。
 * <p>获取当前各用例（预览、拍照、分析、视频）的分辨率，
 * 连同档位与 HD/SMART 模式组装成诊断信息。</p>
 */
public final class PreviewSizeLogTask implements Runnable {
    public final UsbCameraFragment owner;
    /** 是否为高清模式 */
    public final boolean useHd;
    /** 是否为录制会话 */
    public final boolean recordSession;
    /** 预览用例 */
    public final c0_2 sizeSupplier;

    /**
     * @param owner         当前 Fragment 对象
     * @param useHd         是否高清
     * @param recordSession 是否为录制会话
     * @param sizeSupplier  预览用例
     */
    public PreviewSizeLogTask(UsbCameraFragment owner,
            boolean useHd,
            boolean recordSession,
            c0_2 sizeSupplier) {
        this.owner = owner;
        this.useHd = useHd;
        this.recordSession = recordSession;
        this.sizeSupplier = sizeSupplier;
    }

    @Override
    public void run() {
        p0_2 preview = sizeSupplier;
        Size previewSize;
        try {
            // sizeSupplier is not null-checked here. A null or throwing supplier is caught and
            // yields a null preview size.
            previewSize = (Size) preview.b();
        } catch (Throwable throwable) {
            previewSize = null;
        }
        Size analysisSize;
        try {
            p0_2 analysis = owner.analysisUseCase;
            analysisSize = analysis != null ? (Size) analysis.b() : null;
        } catch (Throwable throwable2) {
            analysisSize = null;
        }
        Size videoSize;
        try {
            // The video size comes from owner.camera, and the image-capture size comes from
            // owner.camera2.
            p0_2 video = owner.camera;
            videoSize = video != null ? (Size) video.b() : null;
        } catch (Throwable throwable3) {
            videoSize = null;
        }
        Size imageCaptureSize;
        try {
            p0_2 imageCapture = owner.camera2;
            imageCaptureSize = imageCapture != null ? (Size) imageCapture.b() : null;
        } catch (Throwable throwable4) {
            imageCaptureSize = null;
        }
        // resolutionTierIndex must be a valid index into resolutionTiers, because get() runs here
        // outside any try and would throw.
        String logMsg = "绑定后流分辨率" + " preview=" + previewSize + " imageCapture=" + imageCaptureSize + " analysis=" + analysisSize + " video=" + videoSize + " tier=" + owner.resolutionTiers.get(owner.resolutionTierIndex).label + " mode=" + (useHd ? "HD" : "SMART") + " recordSession=" + recordSession;
        String tier = owner.resolutionTiers.get(owner.resolutionTierIndex).label;
        U2.p_2.t0(new T2.b_2("tier", tier));
    }

}
