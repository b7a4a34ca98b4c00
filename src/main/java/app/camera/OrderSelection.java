/*
 * An option key whose ordering, and so its identity in sorted maps such as CameraConfigs.options,
 * comes from its id string alone.
 */
package app.camera;

/** CameraX's Config.Option as TaggedHandler's config methods name it: an option key by id. */
public final class OrderSelection implements Comparable<OrderSelection> {
    public final String id;

    public OrderSelection(String id) {
        this.id = id;
    }

    @Override
    public int compareTo(OrderSelection other) {
        // Uses plain String order; a null id on either side throws NullPointerException.
        return id.compareTo(other.id);
    }
}
