/*
 * Both methods build maps from b_2 pairs by delegating to Analytics.
 */
package U2;

import java.util.Map;

import kotlin.collections.MapsKt;

/** kotlin.collections.MapsKt.mapOf under its short names. */
public final class p_2 {
    private p_2() {}

    /** mapOf(vararg pairs) */
    public static Map<Object, Object> u0(T2.b_2... pairs) {
        return app.analytics.Analytics.of(pairs);
    }

    /** mapOf(pair) */
    public static Map<Object, Object> t0(T2.b_2 pair) {
        // The single pair is converted with toPair and put into a one-entry map by fieldOf.
        return app.analytics.Analytics.fieldOf(pair.toPair());
    }
}
