/*
 * Holds the same SimpleDateFormat object, read when this class initializes, so a change to it
 * through either name shows under both.
 */
package app.express;

import java.text.SimpleDateFormat;

/** ExpressRepository.timestampFormat under the holder name ValueFormatter reads it from. */
public final class DateFormats {
    public static final SimpleDateFormat dateFormat = ExpressRepository.timestampFormat;

    private DateFormats() {}
}
