/*
 * Declares one method with no arguments or result; implementers decide what they drop.
 */
package app.callbacks;

/** Drops what a finished computation no longer needs (DrainRunnable kind 4). */
public interface Clearable {
    void clear();
}
