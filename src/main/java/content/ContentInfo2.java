/*
 * Wraps a ContentInfoCompat with a ContentInfoImpl built from it once at construction, and reports
 * the wrapped object's own text form.
 */
package content;

import androidx.core.view.ContentInfoCompat;

/** androidx.core's ContentInfoCompat; impl reads it through ContentInfoCompat's getters. */
public final class ContentInfo2 {
    public final ContentInfoCompat compat;
    public final ContentInfoImpl impl;

    public ContentInfo2(ContentInfoCompat compat) {
        this.compat = compat;
        // Both fields are final, so impl stays paired with this compat.
        this.impl = new ContentInfoImpl(compat);
    }

    @Override
    public String toString() {
        return compat.toString();
    }
}
