/*
 * Holds the EditText it was built with; the field never changes afterwards.
 */
package app.camera;

import android.widget.EditText;

/** TaggedHandler kind 12's target: the edit text it serves. */
public final class FetchTask {
    public final EditText editor;

    public FetchTask(EditText editor) {
        this.editor = editor;
    }
}
