package app.galneto;

import java.io.File;

/**
 * 照片保存收尾任务。
 * <p>在内置照片保存完成后调用 refreshUi()，并在视图仍存在时
 * 整理压缩耗时、总耗时以及文件名的诊断信息。</p>
 */
public final class PhotoSaveLogTask implements Runnable {
    public final UsbCameraFragment owner;
    /** JPEG 压缩耗时（毫秒） */
    public final long compressMs;
    /** 总耗时（毫秒） */
    public final long totalMs;
    /** 保存的照片文件 */
    public final File file;

    /**
     * @param owner      当前 Fragment 对象
     * @param compressMs JPEG 压缩耗时
     * @param totalMs    总保存耗时
     * @param file       保存的照片文件
     */
    public PhotoSaveLogTask(UsbCameraFragment owner, long compressMs, long totalMs, File file) {
        this.owner = owner;
        this.compressMs = compressMs;
        this.totalMs = totalMs;
        this.file = file;
    }

    @Override
    public void run() {
        // refreshUi runs even after the view is gone. Diagnostics run only while binding exists,
        // and file must then be non-null.
        owner.refreshUi();
        if (owner.binding != null) {
            String logMsg = "内置照片保存完成" + " compress=" + compressMs + "ms" + " total=" + totalMs + "ms" + " file=" + file.getName();
            U2.p_2.u0(new T2.b_2("compressMs", compressMs), new T2.b_2("totalMs", totalMs), new T2.b_2("file", file.getName()));
        }
    }

}
