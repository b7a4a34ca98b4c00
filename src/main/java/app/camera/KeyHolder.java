/*
 * Adds a held-config accessor to ConfigSource. DEFAULT_KEY is one shared option, and any other
 * OrderSelection with the same id compares equal to it in sorted maps.
 */
package app.camera;

/**
 * CameraX's ReadableConfig: a Config whose methods read the config it holds (getConfig, here
 * getViewModelStore). DEFAULT_KEY is the option TaggedHandler.verifyNoConflict looks up.
 */
public interface KeyHolder extends ConfigSource {
    OrderSelection DEFAULT_KEY = new OrderSelection("camerax.core.target.name");

    ConfigSource getViewModelStore();
}
