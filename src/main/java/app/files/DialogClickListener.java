/*
 * Handles a dialog button click in one of two ways, chosen by kind. Kind 0 treats target as a
 * one-element int array and payload as a list of strings: it records the picked index, sets the
 * fragment's selectedDate and initialized flag, refreshes the list and dismisses the dialog. Any
 * other kind reads the EditText in target and writes the result of n3.f.Q on its text into the
 * memo column of the express row whose id is the payload record's recordId. It then calls
 * cleanupExpired.
 */
package app.files;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import java.util.List;

import app.express.ExpressRepository;

import app.express.ExpressRecord;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final Object target;
    public final RecordsFragment fragment;
    public final Object payload;
    public final int kind;
    public DialogClickListener(Object target, RecordsFragment fragment, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.fragment = fragment;
        this.payload = payload;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                int[] pickedIndex = (int[]) target;
                // which is the index into options, and writing it into pickedIndex[0] lets the
                // holder of that array see the choice after the dialog closes.
                pickedIndex[0] = which;
                List options = (List) payload;
                fragment.selectedDate = (String) options.get(which);
                fragment.initialized = true;
                fragment.refreshList();
                dialog.dismiss();
                return;
            default:
                EditText input = (EditText) target;
                String memo = n3.f.Q(input.getText().toString()).toString();
                ExpressRecord record = (ExpressRecord) payload;
                Context ctx = fragment.requireContext();

                // Any failure during the update is swallowed, so cleanupExpired still runs.
                try {
                    ContentValues values = new ContentValues();
                    values.put("memo", memo);
                    ExpressRepository.getDatabase(ctx).update("express", values, "id=?",
                            new String[]{String.valueOf(record.recordId)});
                } catch (Throwable ignored) {
                }

                fragment.cleanupExpired();
        }
    }
}
