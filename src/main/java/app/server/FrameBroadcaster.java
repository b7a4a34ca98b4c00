/*
 * Shared, process-wide state for /live viewers. Each viewer owns a queue in clients, and
 * FrameCaptureBuffer.publish writes every JPEG both to latestFrame and to each queue. viewerCount
 * is the same AtomicInteger that FrameCaptureBuffer uses as clientCount and pendingRequests, so
 * one count gates both frame production and viewers. prepare must run before frames are published,
 * because it starts the threads that do the encoding.
 */
package app.server;

import app.galneto.CapturePipelineTask;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The /live hub: the viewers' frame queues and the latest JPEG. FrameCaptureBuffer feeds it from
 * the camera frames; the encoder and placeholder threads (CapturePipelineTask kinds 1 and 2) are
 * started by the first prepare().
 */
public final class FrameBroadcaster {
    public static final FrameBroadcaster INSTANCE = new FrameBroadcaster();

    /** One queue per /live viewer. */
    public static final List<LinkedBlockingQueue<byte[]>> clients = new CopyOnWriteArrayList<>();
    /**
     * The very object that FrameCaptureBuffer exposes as clientCount and pendingRequests.
     */
    public static final AtomicInteger viewerCount = new AtomicInteger();
    /** When the last camera frame was queued for encoding (elapsedRealtime); 0 lets the next one in. */
    public static volatile long lastFrameTime;
    /** The last JPEG published to the viewers. */
    public static volatile byte[] latestFrame;

    private static final AtomicBoolean started = new AtomicBoolean();

    private FrameBroadcaster() {}

    /** Starts the encoder and placeholder threads once. */
    public final void prepare() {
        // compareAndSet lets only one caller start the threads, even under concurrent calls.
        // started is never reset, so the threads are never started again.
        if (!started.compareAndSet(false, true)) return;
        Thread encoder = new Thread(new CapturePipelineTask(1), "live-encoder");
        // Daemon threads do not keep the process alive.
        encoder.setDaemon(true);
        encoder.start();
        Thread placeholder = new Thread(new CapturePipelineTask(2), "live-placeholder");
        placeholder.setDaemon(true);
        placeholder.start();
    }

    /** The latest JPEG, or the placeholder while no frame has come. */
    public final byte[] currentFrame() {
        // The volatile field is read once, so the null check and the return see the same array.
        byte[] frame = latestFrame;
        if (frame != null) return frame;
        frame = FrameCaptureBuffer.placeholderFrame;
        return frame != null ? frame : FrameCaptureBuffer.INSTANCE.buildPlaceholder();
    }

    /** Offers without blocking; a full queue drops its oldest frame. */
    public static void offerFrame(LinkedBlockingQueue<byte[]> queue, byte[] frame) {
        if (frame == null) return;
        // offer fails only when the queue is at capacity; the oldest frame is then removed and the
        // offer retried.
        while (!queue.offer(frame)) {
            queue.poll();
        }
    }
}
