/*
 * Keeps the pair twice: once in the superclass and once in its own public key and value fields.
 */
package app.lang;

/** kotlin.Pair read as key and value (UsbCameraActions); the same pair as app.common.LogField. */
public final class LogField extends app.common.LogField {
    public final Object key;
    public final Object value;

    public LogField(Object key, Object value) {
        super(key, value);
        this.key = key;
        this.value = value;
    }
}
