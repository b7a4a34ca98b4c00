/*
 * Static forwarders that take a KeyHolder and call the same-named method on the config returned by
 * getViewModelStore, so a KeyHolder can answer ConfigSource calls by delegation. getViewModelStore
 * is called afresh on every call, and a null result makes any helper throw NullPointerException.
 * The helpers add nothing of their own: defaults and exceptions come from the held config, so
 * collectLatest on a CameraConfigs throws for a missing option.
 */
package app.camera;

/**
 * Helpers TaggedHandler calls: ReadableConfig's default methods, each reading the held config
 * (getViewModelStore), and a string join.
 */
final class StringFormatter {
    private StringFormatter() {}

    static java.util.Set collectFlow(KeyHolder holder, OrderSelection option) {
        return holder.getViewModelStore().collectFlow(option);
    }

    static boolean collectState(KeyHolder holder, OrderSelection option) {
        return holder.getViewModelStore().collectState(option);
    }

    static Object collectLatest(KeyHolder holder, OrderSelection option) {
        return holder.getViewModelStore().collectLatest(option);
    }

    static Object retrieveValue(KeyHolder holder, OrderSelection option, Object valueIfMissing) {
        return holder.getViewModelStore().retrieveValue(option, valueIfMissing);
    }

    static Object collectWithTransform(KeyHolder holder, OrderSelection option, Transformation priority) {
        return holder.getViewModelStore().collectWithTransform(option, priority);
    }

    static Transformation mapFlow(KeyHolder holder, OrderSelection option) {
        return holder.getViewModelStore().mapFlow(option);
    }

    static java.util.Set getSubscribers(KeyHolder holder) {
        return holder.getViewModelStore().getSubscribers();
    }

    static void onCameraTask(KeyHolder holder, Object matcher) {
        holder.getViewModelStore().onCameraTask(matcher);
    }

    /**
     * Plain concatenation, so a null part appends the text null.
     */
    static String appendPart(String text, String part) {
        return text + part;
    }
}
