/*
 * Stores its four constructor arguments unchanged in public final fields and has no behaviour.
 * Whatever acts on a kind must read first, second and third as the types that kind implies.
 */
package app.camera;

/**
 * The two listeners PreviewView's surface provider (TaggedHandler.onSurfaceRequested) hands on:
 * kind 4 the transformation-info listener of the request, kind 5 the surface-released callback
 * of the implementation. first is the TaggedHandler, second and third the objects they act on.
 */
public final class FutureCombiner {
    public final Object first;
    public final Object second;
    public final Object third;
    public final int kind;

    public FutureCombiner(Object first, Object second, Object third, int kind) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.kind = kind;
    }
}
