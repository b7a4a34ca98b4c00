package f1;

import androidx.core.app.NotificationCompat;

/** androidx.core's NotificationCompat.BigTextStyle under its shrunk name: d is the big text. */
public final class f extends NotificationCompat.BigTextStyle {
    public CharSequence d;

    /** The int is the merged-class kind and is not used. */
    public f(int unused) {
        super();
    }
}
