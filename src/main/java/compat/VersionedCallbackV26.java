/*
 * Has the same shape as the legacy callback: a single owner reference, fixed at construction.
 */
package compat;

/** TaggedHandler kind 1's callback from API 26 on; it keeps the handler it reports to. */
public class VersionedCallbackV26 {
    public final Object owner;

    public VersionedCallbackV26(Object owner) {
        this.owner = owner;
    }
}
