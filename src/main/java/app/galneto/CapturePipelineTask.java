/*
 * Runnable whose behaviour is chosen by the kind passed to the constructor. Kind 0 plays one
 * shutter click. Kind 1 is an endless consumer that takes frames from the shared
 * FrameCaptureBuffer queue, encodes them and publishes them while a client is connected, updating
 * lastFrameAt. Kind 2 is an endless watchdog that publishes a placeholder image when both
 * lastFrameAt and lastPublishAt are more than 1.5 s old. Kinds 1 and 2 share these timestamps and
 * the client count through static fields. Kind 4 only logs, and the other kinds, including the 5
 * and 6 set by the Object constructors, do nothing.
 */
package app.galneto;

import android.graphics.Bitmap;
import android.media.MediaActionSound;
import android.os.SystemClock;
import android.util.Log;

import app.server.FrameCaptureBuffer;
import app.server.FrameItem;

/**
 * 捕获流水线任务（多功能）。
 * <p>根据 kind 分为多种用途：
 * <ul>
 *   <li>kind=0：播放快门音效（MediaActionSound）</li>
 *   <li>kind=1：帧转换线程，从队列取帧编码后发布</li>
 *   <li>kind=2：兜底线程，长时间没有新帧时发布占位图</li>
 *   <li>kind=4：记录外部闪光灯 AE 模式未启用</li>
 *   <li>其他：无操作</li>
 * </ul></p>
 */
public final class CapturePipelineTask implements Runnable {
    public final int kind;

    public CapturePipelineTask(int kind) {
        this.kind = kind;
    }

    public CapturePipelineTask(Object f) {
        this.kind = 6;
    }

    public CapturePipelineTask(Object f, Bitmap bitmap) {
        this.kind = 5;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 0:
                // 播放快门音效：加载后延迟 40ms 再播放
                try {
                    var sound = new MediaActionSound();
                    sound.load(MediaActionSound.SHUTTER_CLICK);
                    // MediaActionSound.load works asynchronously, so the short pause gives the
                    // sound time to be ready before play(). The 1 s sleep afterwards lets playback
                    // finish before release().
                    Thread.sleep(40);
                    try {
                        sound.play(MediaActionSound.SHUTTER_CLICK);
                    } catch (Throwable ignored) {
                    }
                    Thread.sleep(1000);
                    sound.release();
                } catch (Throwable ignored) {
                }
                return;
            case 1:
                // 帧转换线程：从队列取帧编码后发布
                while (true) {
                    // Any throwable, including an interrupt from take(), is swallowed and the
                    // outer loop starts again, so this thread never ends on its own.
                    try {
                        while (true) {
                            // take() blocks until a frame arrives, so the thread idles while the
                            // queue is empty.
                            FrameItem frame = (FrameItem) FrameCaptureBuffer.frameQueue.take();
                            // With no clients connected, the frame is still removed from the queue
                            // and then dropped, so frames do not pile up.
                            if (FrameCaptureBuffer.clientCount.get() != 0) {
                                byte[] encoded = FrameCaptureBuffer.encodeFrame(frame);
                                // A failed encode is skipped without touching lastFrameAt, which
                                // leaves the kind 2 watchdog free to publish a placeholder.
                                if (encoded == null) {
                                    continue;
                                }
                                FrameCaptureBuffer.lastFrameAt = SystemClock.elapsedRealtime();
                                FrameCaptureBuffer.publish(null, encoded);
                            }
                        }
                    } catch (Throwable ignored) {
                    }
                }
            case 2: {
                // 兜底线程：超过 1.5s 没有新帧时发布占位图
                FrameCaptureBuffer buffer = FrameCaptureBuffer.INSTANCE;
                while (true) {
                    // As in kind 1, any throwable, including an interrupted sleep(), restarts the
                    // loop, so this thread never exits.
                    try {
                        while (true) {
                            Thread.sleep(1000L);
                            if (FrameCaptureBuffer.clientCount.get() != 0) {
                                long now = SystemClock.elapsedRealtime();
                                // Both gaps must exceed 1500 ms. Example: last frame at 10 000 ms
                                // and last publish at 10 200 ms. A check at 11 600 ms sees gaps of
                                // 1 600 and 1 400, so nothing is sent. A later check at about 12
                                // 600 ms sees both gaps above 1500 and publishes.
                                if (now - FrameCaptureBuffer.lastFrameAt > 1500L && now - FrameCaptureBuffer.lastPublishAt > 1500L) {
                                    // The cached placeholderFrame is reused, and
                                    // buildPlaceholder() is called only while that cache is null.
                                    byte[] placeholder = FrameCaptureBuffer.placeholderFrame;
                                    if (placeholder == null) {
                                        placeholder = buffer.buildPlaceholder();
                                    }
                                    FrameCaptureBuffer.publish(null, placeholder);
                                }
                            }
                        }
                    } catch (Throwable ignored) {
                    }
                }
            }
            case 3:
                break;
            case 4:
                Log.d("Camera2CapturePipeline", "enableExternalFlashAeMode disabled");
                break;
            default:
                return;
        }
    }

}
