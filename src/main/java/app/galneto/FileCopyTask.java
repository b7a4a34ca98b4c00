/*
 * Transcodes a recording into a separate file, puts the result in place of the original, and
 * reports the outcome through a shared AtomicBoolean and CountDownLatch. The waiting thread reads
 * result only after the latch opens, so run sets the flag before counting down. Because every
 * throwable is caught, both of those final lines run on every path.
 */
package app.galneto;

import app.exec.RangeUtils;
import app.imageanalysis.CloseUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 转码线程任务：转码到临时文件后替换原片，结果写入 result 并释放 latch。
 * 在 VideoTranscodeTask 中提交到 "video-transcode" 守护线程。
 */
public final class FileCopyTask implements Runnable {
    public final File source;
    public final File target;
    public final boolean keepSource;
    public final String tag;
    public final long startMillis;
    public final boolean fastStart;
    /**
     * Written once with the final outcome, before latch is released.
     */
    public final AtomicBoolean result;
    public final CountDownLatch latch;

    /**
     * The controller argument is not stored.
     */
    public FileCopyTask(File source, File target, boolean keepSource, String tag, long startMillis, boolean fastStart, UsbCameraFragment controller, AtomicBoolean result, CountDownLatch latch) {
        this.source = source;
        this.target = target;
        this.keepSource = keepSource;
        this.tag = tag;
        this.startMillis = startMillis;
        this.fastStart = fastStart;
        this.result = result;
        this.latch = latch;
    }

    @Override
    public void run() {
        File source = this.source;
        File target = this.target;
        boolean keepSource = this.keepSource;
        String tag = this.tag;
        long startMillis = this.startMillis;
        boolean fastStart = this.fastStart;
        AtomicBoolean result = this.result;
        CountDownLatch latch = this.latch;
        boolean success = false;
        try {
            boolean transcodeSuccess = RangeUtils.transcodeVideo(source, target, keepSource, tag, startMillis, fastStart);
            // A transcode counts only if its output exists and exceeds 10000 bytes; otherwise the
            // output is deleted and success stays false.
            if (transcodeSuccess && target.exists() && target.length() > 10000) {
                // 原片删除失败或 rename 成功即直接返回转码结果，否则复制覆盖原片
                if (!source.delete() || target.renameTo(source)) {
                    success = transcodeSuccess;
                } else {
                    // Fallback when the original was deleted but the rename failed: target is
                    // copied over source in 8192-byte chunks, and if copying throws, each stream
                    // is closed with the primary error attached.
                    boolean copied = false;
                    try {
                        FileInputStream in = new FileInputStream(target);
                        try {
                            FileOutputStream out = new FileOutputStream(source);
                            try {
                                RangeUtils.copyStream(in, out, 8192);
                            } catch (Throwable th) {
                                CloseUtils.closeSuppressed(out, th);
                                throw th;
                            }
                            out.close();
                        } catch (Throwable th) {
                            CloseUtils.closeSuppressed(in, th);
                            throw th;
                        }
                        in.close();
                        copied = true;
                    } catch (Throwable ignored) {
                        // 复制出错即失败，转码结果留在 target
                    }
                    // A failed copy counts as failure and keeps target, the only whole copy.
                    success = copied && source.exists() && source.length() > 10000;
                    if (copied) {
                        target.delete();
                    }
                }
            } else {
                target.delete();
            }
        } catch (Throwable err) {
            // Any throwable from transcoding or file handling deletes the partial output and
            // leaves success false; a failure in that delete is ignored as well.
            try {
                target.delete();
            } catch (Throwable ignored) {
            }
        }
        result.set(success);
        latch.countDown();
    }
}
