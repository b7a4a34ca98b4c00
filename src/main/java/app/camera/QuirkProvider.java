/*
 * One abstract lookup, from which contains is derived, so an implementer only needs getQuirk.
 */
package app.camera;

/** CameraX's Quirks: get(quirkClass) gives the quirk of that class, or null. */
public interface QuirkProvider {
    Object getQuirk(Class quirkClass);

    /** Quirks.contains: whether a quirk of that class is present. */
    default boolean contains(Class quirkClass) {
        // A lookup that returns null counts as absent.
        return getQuirk(quirkClass) != null;
    }
}
