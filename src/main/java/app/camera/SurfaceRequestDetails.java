/*
 * A read-only view of a camera through three getters. The nested CropInfo yields a Rect, and
 * StateSource takes a TextureViewHolder observer together with the executor it is to be called on.
 */
package app.camera;

import android.graphics.Rect;

import java.util.concurrent.Executor;

import preview.TextureViewHolder;

/**
 * CameraX's CameraInternal as PreviewView's surface provider (TaggedHandler.onSurfaceRequested)
 * reads it: getSurface is getCameraInfoInternal, getCropInfo the camera control (its sensor rect),
 * getTransformation the camera state the stream-state observer follows.
 */
public interface SurfaceRequestDetails {
    Object getSurface();

    CropInfo getCropInfo();

    StateSource getTransformation();

    interface CropInfo {
        Rect toRect();
    }

    interface StateSource {
        void addCallbackOnExecutor(Executor executor, TextureViewHolder observer);
    }
}
