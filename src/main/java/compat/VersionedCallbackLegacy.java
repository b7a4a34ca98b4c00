/*
 * Stores the handler it reports to in one final field, which is set at construction and read
 * directly.
 */
package compat;

/** TaggedHandler kind 1's callback below API 26; it keeps the handler it reports to. */
public class VersionedCallbackLegacy {
    public final Object owner;

    public VersionedCallbackLegacy(Object owner) {
        this.owner = owner;
    }
}
