/*
 * Inserts clipboard-style content into a TextView's editable text. Each clip item becomes plain or
 * styled text depending on flag bit 1. The first non-null item replaces the selection, and later
 * items follow on new lines at the cursor. A payload with source 2 is returned as is; every other
 * payload is consumed and null is returned.
 */
package app.callbacks;

import android.content.ClipData;
import android.content.Context;
import android.text.Editable;
import android.text.Selection;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import content.ContentInfo2;
import content.ContentInfoImpl;

public final class ReceiveContentHelper {
    public static ContentInfo2 receiveContent(View view, ContentInfo2 payload) {
        // Level 3 is Log.DEBUG, so the payload is logged only when debug logging is enabled for
        // this tag.
        if (Log.isLoggable("ReceiveContent", 3)) {
            Log.d("ReceiveContent", "onReceive: " + payload);
        }
        if (payload.impl.getSource() == 2) {
            return payload;
        }
        ContentInfoImpl impl = payload.impl;
        ClipData clip = impl.getClip();
        int flags = impl.getFlags();
        // The view must be a TextView holding Editable text, or these casts throw.
        TextView textView = (TextView) view;
        Editable text = (Editable) textView.getText();
        Context context = textView.getContext();
        boolean inserted = false;
        for (int i = 0; i < clip.getItemCount(); i++) {
            ClipData.Item item = clip.getItemAt(i);
            CharSequence sequence;
            // Flag 1 requests the content as plain text, without styling spans
            if ((flags & 1) != 0) {
                sequence = item.coerceToText(context);
                if (sequence instanceof Spanned) {
                    sequence = sequence.toString();
                }
            } else {
                sequence = item.coerceToStyledText(context);
            }
            // Items that yield null text are skipped and don't count as the first insertion.
            if (sequence != null) {
                if (!inserted) {
                    // The first item replaces the current selection
                    int selectionStart = Selection.getSelectionStart(text);
                    int selectionEnd = Selection.getSelectionEnd(text);
                    // No selection (-1, -1) gives the range 0..0, and a backwards selection 7..3
                    // becomes 3..7.
                    int start = Math.max(0, Math.min(selectionStart, selectionEnd));
                    int end = Math.max(0, Math.max(selectionStart, selectionEnd));
                    // Placing the cursor at end first leaves it after the inserted text once
                    // replace runs, which is where later items get appended.
                    Selection.setSelection(text, end);
                    text.replace(start, end, sequence);
                    inserted = true;
                } else {
                    // Further items are appended on new lines
                    text.insert(Selection.getSelectionEnd(text), "\n");
                    text.insert(Selection.getSelectionEnd(text), sequence);
                }
            }
        }
        return null;
    }
}
