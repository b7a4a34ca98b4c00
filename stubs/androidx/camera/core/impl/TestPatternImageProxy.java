// Stand-in for CameraX (not served): the ImageProxy the stand-in's ImageAnalysis hands out: YUV_420_888, 3 planes,
// backed by one test-pattern frame; getImage() gives the same planes as an android.media.Image.
package androidx.camera.core.impl;

import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.Image;

import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;

import java.nio.ByteBuffer;

public final class TestPatternImageProxy implements ImageProxy {
    private final TestPatternFrame frame;
    private final PlaneProxy[] planes;
    private final ImageInfo info;
    private final Runnable onClose;
    private Rect cropRect;
    private boolean closed;
    private FrameImage image;

    public TestPatternImageProxy(TestPatternFrame frame, int rotationDegrees, Runnable onClose) {
        this.frame = frame;
        this.onClose = onClose;
        this.cropRect = new Rect(0, 0, frame.width, frame.height);
        int cw = frame.width / 2;
        planes = new PlaneProxy[]{
                new ProxyPlane(frame.y, frame.width), new ProxyPlane(frame.u, cw), new ProxyPlane(frame.v, cw)};
        long ts = frame.timestampNanos;
        info = new ImageInfo() {
            @Override
            public long getTimestamp() {
                return ts;
            }

            @Override
            public int getRotationDegrees() {
                return rotationDegrees;
            }

            @Override
            public Matrix getSensorToBufferTransformMatrix() {
                // This is always a fresh identity matrix, whatever was set on the use case, where
                // CameraX reports the use case's sensor-to-buffer transform.
                return new Matrix();
            }
        };
    }

    /** The frame behind this image. */
    public TestPatternFrame getFrame() {
        return frame;
    }

    @Override
    public synchronized void close() {
        if (closed) {
            return;
        }
        closed = true;
        if (onClose != null) {
            onClose.run();
        }
    }

    public synchronized boolean isClosed() {
        return closed;
    }

    @Override
    public synchronized Rect getCropRect() {
        return new Rect(cropRect);
    }

    @Override
    public synchronized void setCropRect(Rect rect) {
        Rect r = rect == null ? new Rect(0, 0, frame.width, frame.height) : new Rect(rect);
        if (!r.intersect(0, 0, frame.width, frame.height)) {
            r.setEmpty();
        }
        cropRect = r;
    }

    @Override
    public int getFormat() {
        return ImageFormat.YUV_420_888;
    }

    @Override
    public int getHeight() {
        return frame.height;
    }

    @Override
    public int getWidth() {
        return frame.width;
    }

    @Override
    public PlaneProxy[] getPlanes() {
        return planes;
    }

    @Override
    public ImageInfo getImageInfo() {
        return info;
    }

    @Override
    public synchronized Image getImage() {
        if (image == null) {
            image = new FrameImage();
        }
        return image;
    }

    private static final class ProxyPlane implements PlaneProxy {
        private final byte[] data;
        private final int rowStride;

        ProxyPlane(byte[] data, int rowStride) {
            this.data = data;
            this.rowStride = rowStride;
        }

        @Override
        public int getRowStride() {
            return rowStride;
        }

        @Override
        public int getPixelStride() {
            return 1;
        }

        @Override
        public ByteBuffer getBuffer() {
            // A fresh read-only view each time, positioned at 0, as a real plane's buffer starts.
            return ByteBuffer.wrap(data).asReadOnlyBuffer();
        }
    }

    /** The same frame as an android.media.Image (ImageProxy.getImage()). */
    private final class FrameImage extends Image {
        private final Image.Plane[] imagePlanes;

        FrameImage() {
            imagePlanes = new Image.Plane[3];
            for (int i = 0; i < 3; i++) {
                PlaneProxy p = planes[i];
                imagePlanes[i] = new Image.Plane() {
                    @Override
                    public int getRowStride() {
                        return p.getRowStride();
                    }

                    @Override
                    public int getPixelStride() {
                        return p.getPixelStride();
                    }

                    @Override
                    public ByteBuffer getBuffer() {
                        return p.getBuffer();
                    }
                };
            }
        }

        @Override
        public int getFormat() {
            return ImageFormat.YUV_420_888;
        }

        @Override
        public int getWidth() {
            return frame.width;
        }

        @Override
        public int getHeight() {
            return frame.height;
        }

        @Override
        public long getTimestamp() {
            return frame.timestampNanos;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Image.Plane[] getPlanes() {
            return imagePlanes;
        }

        @Override
        public void close() {
            TestPatternImageProxy.this.close();
        }
    }
}
