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
}
