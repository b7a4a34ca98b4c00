// Stand-in for CameraX (not served): the phone camera itself, one per lens, ticking a moving test pattern at a steady rate.
package androidx.camera.core.impl;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * A camera that runs while something listens: every 1/FPS s it hands each listener a new frame at the
 * size that listener asked for. Frame n shows the same picture at every size.
 */
public final class TestPatternCamera {
    public static final int FPS = 15;
    public static final int LENS_FACING_FRONT = 0;
    public static final int LENS_FACING_BACK = 1;

    /** What a bound use case gets from the camera. */
    public interface FrameListener {
        int frameWidth();

        int frameHeight();

        void onFrame(TestPatternFrame frame);
    }

    private static final TestPatternCamera BACK = new TestPatternCamera(LENS_FACING_BACK, 90);
    private static final TestPatternCamera FRONT = new TestPatternCamera(LENS_FACING_FRONT, 270);

    public final int lensFacing;
    public final int sensorRotationDegrees;
    /**
     * How many use cases the camera runs at once (its supported stream combination): 4 by default; many
     * phones stop at 3, and binding more fails as CameraX's does. Tests set it, and put it back.
     */
    public volatile int maxStreams = 4;
    private final CopyOnWriteArrayList<FrameListener> listeners = new CopyOnWriteArrayList<>();
    private ScheduledExecutorService ticker;
    private volatile long frameIndex;
    private final long startNanos = System.nanoTime();

    private TestPatternCamera(int lensFacing, int sensorRotationDegrees) {
        this.lensFacing = lensFacing;
        this.sensorRotationDegrees = sensorRotationDegrees;
    }

    /** The camera facing that way (both a back and a front camera exist). */
    public static TestPatternCamera forLens(int lensFacing) {
        return lensFacing == LENS_FACING_FRONT ? FRONT : BACK;
    }

    public static boolean has(int lensFacing) {
        return lensFacing == LENS_FACING_FRONT || lensFacing == LENS_FACING_BACK;
    }

    public synchronized void addListener(FrameListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        if (ticker == null) {
            ticker = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "CameraX-standin-" + (lensFacing == LENS_FACING_BACK ? "back" : "front"));
                t.setDaemon(true);
                return t;
            });
            ticker.scheduleAtFixedRate(this::tick, 0, 1000L / FPS, TimeUnit.MILLISECONDS);
        }
    }

    public synchronized void removeListener(FrameListener listener) {
        listeners.remove(listener);
        if (listeners.isEmpty() && ticker != null) {
            ticker.shutdownNow();
            ticker = null;
        }
    }

    public boolean isRunning() {
        return ticker != null;
    }

    private void tick() {
        long index = frameIndex++;
        long ts = System.nanoTime() - startNanos;
        for (FrameListener l : listeners) {
            try {
                l.onFrame(new TestPatternFrame(even(l.frameWidth()), even(l.frameHeight()), index, ts));
            } catch (Throwable ignored) {
                // One listener's failure must not stop the camera.
            }
        }
    }

    /** The picture the camera shows now, at the given size (for a still capture). */
    public TestPatternFrame currentFrame(int width, int height) {
        return new TestPatternFrame(even(width), even(height), frameIndex, System.nanoTime() - startNanos);
    }

    static int even(int n) {
        return Math.max(2, n & ~1);
    }
}
