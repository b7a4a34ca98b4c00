/*
 * Callback pair for capture text messages and the saved output file.
 */
package app.uvc;

import java.io.File;

public interface CaptureCallback {
    void onMessage(String msg);
    void onSaved(File file);
}
