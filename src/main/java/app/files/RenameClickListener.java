/*
 * Renames a record's file to the typed name when the dialog button is pressed, then stores the new
 * path. Typed text (after n3.f.Q) is ignored when n3.f.K accepts it or when it equals the current
 * display name. The file keeps its folder and extension, and a counter prefix is added until the
 * name is free. On success the express row gets the new video_path and express_no before
 * cleanupExpired runs. A failed rename shows the rename-failed toast instead.
 */
package app.files;

import com.miriza.sellerhelper.R;
import app.camera.util.CameraUiUtils;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import java.io.File;

import kotlin.io.FilesKt;

import app.express.ExpressRecord;

import app.express.ExpressRepository;

public final class RenameClickListener implements DialogInterface.OnClickListener {
    public final String oldPath;
    public final EditText inputField;
    public final ExpressRecord entry;
    public final RecordsFragment fragment;

    public RenameClickListener(EditText inputField, ExpressRecord entry, String oldPath, RecordsFragment fragment) {
        this.inputField = inputField;
        this.entry = entry;
        this.oldPath = oldPath;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        String typed = n3.f.Q(inputField.getText().toString()).toString();
        if (n3.f.K(typed)) {
            return;
        }
        if (typed.equals(entry.getDisplayName())) {
            return;
        }

        String newPath = null;
        String originalPath = this.oldPath;

        // A missing file, a sanitized name that n3.f.K accepts, a null parent, a false renameTo or
        // any exception leaves newPath null, which leads to the failure toast.
        try {
            File file = new File(originalPath);
            if (file.exists()) {
                String safe = CameraUiUtils.sanitizeFileName(typed);
                if (!n3.f.K(safe)) {
                    String extension = FilesKt.getExtension(file);
                    extension = n3.f.K(extension) ? null : extension;
                    String suffix = "";
                    if (extension != null) {
                        // Renaming "a.mp4" to "b" gives "b.mp4", and a file with no extension gets
                        // no dot.
                        suffix = "." + extension;
                    }
                    File parent = file.getParentFile();
                    if (parent != null) {
                        File candidate = new File(parent, safe + suffix);
                        int counter = 1;
                        // If "b.mp4" exists the tries are "(1)b.mp4", "(2)b.mp4" and so on, until
                        // a name is not taken.
                        while (candidate.exists()) {
                            candidate = new File(parent, "(" + counter + ")" + safe + suffix);
                            counter++;
                        }
                        boolean renamed = file.renameTo(candidate);
                        newPath = renamed ? candidate.getAbsolutePath() : null;
                    }
                }
            }
        } catch (Throwable t) {
            newPath = null;
        }

        if (newPath != null) {
            Context ctx = fragment.requireContext();
            long recordId = entry.recordId;
            try {
                ContentValues values = new ContentValues();
                values.put("video_path", newPath);
                // Typed text that n3.f.K accepts was already turned away above, so express_no gets
                // the text as typed, which may differ from the sanitized file name.
                String expressNo = n3.f.K(typed) ? null : typed;
                values.put("express_no", expressNo);
                String selection = "id=?";
                String[] selectionArgs = new String[]{String.valueOf(recordId)};
                ExpressRepository.getDatabase(ctx).update("express", values, selection, selectionArgs);
            } catch (Throwable t) {
            }
            // An update error is swallowed above, so cleanupExpired runs either way.
            fragment.cleanupExpired();
        } else {
            Context ctx = fragment.requireContext();
            String msg = ctx != null ? ctx.getString(R.string.file_rename_failed) : null;
            CameraUiUtils.showToast(ctx, msg, false);
        }
    }
}
