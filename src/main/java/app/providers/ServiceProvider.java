/*
 * One-method supplier; get returns Object, so the implementation fixes the actual type.
 */
package app.providers;

/** Supplies a service instance on demand. */
public interface ServiceProvider {
    Object get();
}
