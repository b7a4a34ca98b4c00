// Stand-in for CameraX's androidx.camera.core.AndroidImageProxy: an ImageProxy over an
// android.media.Image.
package androidx.camera.core;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.Image;

import androidx.camera.core.impl.TagBundle;

import java.nio.ByteBuffer;

public final class AndroidImageProxy implements ImageProxy {
    private final Image image;
    private final PlaneProxy[] planes;
    private final ImageInfo imageInfo;

    public AndroidImageProxy(Image image) {
        this.image = image;
        Image.Plane[] originalPlanes = image.getPlanes();
        planes = new PlaneProxy[originalPlanes == null ? 0 : originalPlanes.length];
        for (int i = 0; i < planes.length; i++) {
            Image.Plane plane = originalPlanes[i];
            planes[i] = new PlaneProxy() {
                @Override
                public int getRowStride() {
                    return plane.getRowStride();
                }

                @Override
                public int getPixelStride() {
                    return plane.getPixelStride();
                }

                @Override
                public ByteBuffer getBuffer() {
                    return plane.getBuffer();
                }
            };
        }
        imageInfo = ImmutableImageInfo.create(TagBundle.emptyBundle(), image.getTimestamp(), 0, new Matrix());
    }

    @Override
    public void close() {
        image.close();
    }

    @Override
    public Rect getCropRect() {
        return image.getCropRect();
    }

    @Override
    public void setCropRect(Rect rect) {
        image.setCropRect(rect);
    }

    @Override
    public int getFormat() {
        return image.getFormat();
    }

    @Override
    public int getHeight() {
        return image.getHeight();
    }

    @Override
    public int getWidth() {
        return image.getWidth();
    }

    @Override
    public PlaneProxy[] getPlanes() {
        return planes;
    }

    @Override
    public ImageInfo getImageInfo() {
        return imageInfo;
    }

    @Override
    public Image getImage() {
        return image;
    }
}
