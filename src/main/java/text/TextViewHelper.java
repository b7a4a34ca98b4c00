/*
 * Keeps one TextView, fixed at construction, in a public final field for callers to reach.
 */
package text;

import android.widget.TextView;

/** TaggedHandler kind 13's target: the text view it serves. */
public final class TextViewHelper {
    public final TextView textView;

    public TextViewHelper(TextView textView) {
        this.textView = textView;
    }
}
