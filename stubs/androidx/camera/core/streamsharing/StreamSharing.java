// Stand-in for CameraX's androidx.camera.core.streamsharing.StreamSharing: the use case sharing one
// camera stream among its children. The copies name its private mSharingNode pipelineTask.
package androidx.camera.core.streamsharing;

import androidx.camera.core.processing.SurfaceProcessorNode;

public class StreamSharing {
    /** The node that runs the shared stream through the surface processor; null until it is built. */
    public SurfaceProcessorNode pipelineTask;
}
