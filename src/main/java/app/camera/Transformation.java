/*
 * The constants are declared in the order ALWAYS_OVERRIDE, REQUIRED, OPTIONAL, and CameraConfigs
 * reports every stored option as OPTIONAL.
 */
package app.camera;

/** CameraX's Config.OptionPriority as TaggedHandler names it. */
public enum Transformation {
    ALWAYS_OVERRIDE,
    REQUIRED,
    OPTIONAL
}
