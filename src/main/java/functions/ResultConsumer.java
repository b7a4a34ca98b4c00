package functions;

/** androidx.core's Consumer (accept), as the surface-result listener implements it. */
public interface ResultConsumer extends androidx.core.util.Consumer<Object> {
}
