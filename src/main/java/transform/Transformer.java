/*
 * Declares one untyped mapping step: apply turns any input object into an output object.
 */
package transform;

/** CameraX's Function (Futures.transform): apply maps the input to the output. */
public interface Transformer {
    Object apply(Object input);
}
