// Stand-in for CameraX's completer::set (androidx.camera.view.TextureViewImplementation's surface
// result listener): the result of providing the surface completes the completer.
package app.gl;

import androidx.camera.core.SurfaceRequest;
import androidx.core.util.Consumer;

import app.completer.Completer;

public class CompleterAction implements Consumer<SurfaceRequest.Result> {
    private final Completer completer;

    /** kind is the copy's tag for this role (4); it changes nothing. */
    public CompleterAction(Completer completer, int kind) {
        this.completer = completer;
    }

    @Override
    public void accept(SurfaceRequest.Result result) {
        completer.set(result);
    }
}
