/*
 * Declares the config read operations under these method names, plus a static merge that builds a
 * fresh CameraConfigs from two sources.
 */
package app.camera;


import java.util.Set;

/**
 * CameraX's Config under the names TaggedHandler overrides: getPriorities (collectFlow),
 * containsOption (collectState), retrieveOption (collectLatest, retrieveValue),
 * retrieveOptionWithPriority (collectWithTransform), getOptionPriority (mapFlow), listOptions
 * (getSubscribers) and findOptions with its matcher (onCameraTask).
 */
public interface ConfigSource {
    Set collectFlow(OrderSelection option);

    boolean collectState(OrderSelection option);

    Object collectLatest(OrderSelection option);

    Object retrieveValue(OrderSelection option, Object valueIfMissing);

    Object collectWithTransform(OrderSelection option, Transformation priority);

    Transformation mapFlow(OrderSelection option);

    Set getSubscribers();

    void onCameraTask(Object matcher);

    /**
     * Config.mergeConfigs: the options of baseConfig overridden by those of extendedConfig; null
     * when both are null.
     */
    static ConfigSource mergeConfigs(ConfigSource extendedConfig, ConfigSource baseConfig) {
        if (extendedConfig == null && baseConfig == null) {
            return null;
        }
        // Even when only one input is non-null, the result is a new copy and never that input
        // itself.
        CameraConfigs merged = new CameraConfigs();
        // Base is copied first and extended second, so on a shared option id the extended value
        // wins. For example, base {a=1, b=2} with extended {b=3} gives {a=1, b=3}.
        for (ConfigSource config : new ConfigSource[] {baseConfig, extendedConfig}) {
            if (config != null) {
                for (Object option : config.getSubscribers()) {
                    // Values are read through collectLatest, so the input priorities are dropped
                    // and every merged option becomes OPTIONAL.
                    merged.options.put((OrderSelection) option, config.collectLatest((OrderSelection) option));
                }
            }
        }
        return merged;
    }
}
