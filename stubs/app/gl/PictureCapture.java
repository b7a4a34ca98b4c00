// Stand-in for CameraX's DefaultSurfaceProcessor.snapshot resolver (a lambda): queues a JPEG
// snapshot on the GL thread, which the next drawn frame would fulfil.
package app.gl;

import androidx.camera.core.processing.DefaultSurfaceProcessor;

import app.completer.Completer;
import app.completer.FutureTask;

public class PictureCapture implements FutureTask {
    private final DefaultSurfaceProcessor processor;
    public final int jpegQuality;
    public final int rotationDegrees;

    public PictureCapture(DefaultSurfaceProcessor processor, int jpegQuality, int rotationDegrees) {
        this.processor = processor;
        this.jpegQuality = jpegQuality;
        this.rotationDegrees = rotationDegrees;
    }

    @Override
    public Object runTask(Completer completer) {
        // Queues only the completer and drops jpegQuality and rotationDegrees, which
        // DefaultSurfaceProcessor queues along with it.
        processor.schedule(() -> processor.pendingSnapshots.add(completer),
                () -> completer.setException(new Exception("Failed to snapshot: OpenGLRenderer not ready.")));
        return "DefaultSurfaceProcessor#snapshot";
    }
}
