package app.functions;

import kotlin.jvm.functions.Function2;

/** kotlin.jvm.functions.Function2. */
public interface BinaryFunction extends Function2<Object, Object, Object> {
}
