/*
 * An abstract camera holder with a mutable session and an int state that subclasses read and set.
 * Its abstract methods are the operations callers invoke, and Session has a single method through
 * which a use case is bound with its configs and capture types.
 */
package app.controller;

import java.util.List;

import app.camera.ChoiceAdapter;
import app.camera.UseCaseSpec;
import app.camera.ViewSpec;

/**
 * CameraX's Camera2CameraImpl as WorkerTask's default kind (its onUseCaseReset lambda, which the
 * app never creates) calls it.
 */
public abstract class CameraController {
    public Session session;
    public int state;

    public abstract void log(String message, Throwable error);

    public abstract void stopSession();

    public abstract void updateFlags();

    public abstract void refreshPreview();

    public abstract void restartCapture();

    /** UseCaseAttachState: updateUseCase. */
    public interface Session {
        void bindUseCase(String useCaseId, UseCaseSpec sessionConfig, ViewSpec useCaseConfig, ChoiceAdapter streamSpec, List captureTypes);
    }
}
