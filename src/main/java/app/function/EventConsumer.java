package app.function;

/** androidx.core's Consumer (accept), as the recording-event listener implements it. */
public interface EventConsumer extends androidx.core.util.Consumer<Object> {
}
