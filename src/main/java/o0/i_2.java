package o0;

import android.app.Notification;
import android.content.Context;

import androidx.core.app.NotificationCompat;

/**
 * androidx.core's NotificationCompat.Builder under its shrunk name. Callers write the fields
 * (p: the notification whose icon and flags are set, e title, f text, h priority, l category) and
 * the short setters; a() applies them and builds.
 */
public final class i_2 extends NotificationCompat.Builder {
    /** mNotification: its icon and flags are taken over when building. */
    public final Notification p = new Notification();
    /** mContentTitle */
    public CharSequence e;
    /** mContentText */
    public CharSequence f;
    /** mPriority */
    public int h;
    /** mCategory */
    public String l;

    public i_2(Context context, String channelId) {
        super(context, channelId);
    }

    /** limitCharSequenceLength */
    public static CharSequence b(CharSequence text) {
        return limitCharSequenceLength(text);
    }

    /** setFlag(mask, true) */
    public final void c(int mask) {
        p.flags |= mask;
    }

    /** setStyle; a f1.f big-text style gets its text first. */
    public final void d(NotificationCompat.Style style) {
        if (style instanceof f1.f) {
            ((f1.f) style).bigText(((f1.f) style).d);
        }
        setStyle(style);
    }

    /** build */
    public final Notification a() {
        setSmallIcon(p.icon);
        setContentTitle(e);
        setContentText(f);
        setPriority(h);
        setCategory(l);
        setOngoing((p.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        setOnlyAlertOnce((p.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0);
        setAutoCancel((p.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        return build();
    }
}
