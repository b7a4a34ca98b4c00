/*
 * Four names for one shared Kotlin Unit singleton, so identity comparisons between any of them
 * hold.
 */
package result;

import kotlin.Unit;

/** kotlin.Unit.INSTANCE, under each name the tree reads it by. */
public final class SuccessResult {
    public static final Unit INSTANCE = Unit.INSTANCE;
    public static final Unit value = Unit.INSTANCE;
    public static final Unit UNIT = Unit.INSTANCE;
    public static final Unit instance = Unit.INSTANCE;

    private SuccessResult() {}
}
