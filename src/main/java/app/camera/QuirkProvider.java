package app.camera;

/** CameraX's Quirks: get(quirkClass) gives the quirk of that class, or null. */
public interface QuirkProvider {
    Object getQuirk(Class quirkClass);
}
