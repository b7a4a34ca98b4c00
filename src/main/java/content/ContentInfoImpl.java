/*
 * Reads the clip, source and flags from the wrapped ContentInfoCompat on every call and keeps no
 * copy of them, so each getter gives what compat reports at that moment.
 */
package content;

import android.content.ClipData;

import androidx.core.view.ContentInfoCompat;

/** The inner view of a ContentInfoCompat (clip, source, flags). */
public final class ContentInfoImpl {
    public final ContentInfoCompat compat;

    public ContentInfoImpl(ContentInfoCompat compat) {
        this.compat = compat;
    }

    public ClipData getClip() {
        return compat.getClip();
    }

    public int getSource() {
        return compat.getSource();
    }

    public int getFlags() {
        return compat.getFlags();
    }
}
