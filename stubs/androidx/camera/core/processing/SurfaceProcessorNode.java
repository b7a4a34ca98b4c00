// Stand-in for CameraX's androidx.camera.core.processing.SurfaceProcessorNode: a node that runs a
// stream through one surface processor. The copies name its private mSurfaceProcessor target.
package androidx.camera.core.processing;

public class SurfaceProcessorNode {
    /** The surface processor, e.g. a DefaultSurfaceProcessor. */
    public final Object target;

    public SurfaceProcessorNode(Object surfaceProcessor) {
        this.target = surfaceProcessor;
    }
}
