/*
 * Carries out the popup menu action picked for one record, chosen by item id 1 to 6. Any other id
 * does nothing, and every branch returns true. Ids 1 and 2 set up an e.f around an EditText, whose
 * h listener is RenameClickListener or DialogClickListener kind 1. Id 3 opens a second popup of
 * category choices handled by MultiMenuClickListener. Id 4 shares the file, id 5 sets up a delete
 * confirmation handled by app.auth.DialogClickListener kind 3, and id 6 saves to the gallery. Ids
 * 4 and 6 first check that the file exists and show a toast when it does not.
 */
package app.files;

import android.content.pm.PackageManager;
import com.miriza.sellerhelper.R;
import app.camera.util.CameraUiUtils;

import app.galneto.MultiMenuClickListener;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;

import app.express.ExpressRecord;

public final class FileMenuItemListener implements PopupMenu.OnMenuItemClickListener {
    public final View anchor;
    public final RecordsFragment fragment;
    public final ExpressRecord record;

    public FileMenuItemListener(RecordsFragment fragment, ExpressRecord record, View anchor) {
        this.fragment = fragment;
        this.record = record;
        this.anchor = anchor;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        int itemId = item.getItemId();
        RecordsFragment fragment = this.fragment;
        ExpressRecord record = this.record;

        switch (itemId) {
            case 1:
                String oldPath = record.videoPath;
                // Renaming needs a video path. With a null path the item still returns true and
                // nothing happens.
                if (oldPath != null) {
                    EditText editText = new EditText(fragment.requireContext());
                    editText.setText(record.getDisplayName());
                    editText.setHint(fragment.getString(R.string.file_rename_hint));
                    // Moves the cursor to the end of the prefilled name.
                    editText.setSelection(editText.getText().length());
                    editText.setSingleLine(true);

                    android.content.res.Resources res = fragment.getResources();
                    // Converts 16 dp to pixels. At density 2.625 paddingFull is 42 and paddingHalf
                    // is 21. q and s take the full value, r and t the half.
                    float paddingPx = 16 * res.getDisplayMetrics().density;
                    int paddingHalf = (int) (paddingPx / 2);
                    int paddingFull = (int) paddingPx;

                    e.f builder = new e.f(fragment.requireContext());
                    builder.g(R.string.file_rename_title);
                    ((e.b_2)builder.c).p = editText;
                    ((e.b_2)builder.c).u = true;
                    ((e.b_2)builder.c).q = paddingFull;
                    ((e.b_2)builder.c).r = paddingHalf;
                    ((e.b_2)builder.c).s = paddingFull;
                    ((e.b_2)builder.c).t = paddingHalf;
                    // oldPath is captured here, so the rename acts on the path the record had when
                    // the menu item was picked.
                    android.content.DialogInterface.OnClickListener listener = new RenameClickListener(editText, record, oldPath, fragment);
                    ((e.b_2)builder.c).g = ((e.b_2)builder.c).a.getText(android.R.string.ok);
                    ((e.b_2)builder.c).h = listener;
                    builder.b(android.R.string.cancel);
                    builder.h();
                }
                return true;

            case 2:
                EditText textInput = new EditText(fragment.requireContext());
                String memoText = record.memo;
                // A null memo prefills an empty field. The memo field allows 2 to 4 lines, unlike
                // the single-line rename field.
                textInput.setText(memoText != null ? memoText : "");
                textInput.setHint(fragment.getString(R.string.file_memo_hint));
                textInput.setSingleLine(false);
                textInput.setMinLines(2);
                textInput.setMaxLines(4);

                android.content.res.Resources res2 = fragment.getResources();
                float paddingPx2 = 16 * res2.getDisplayMetrics().density;
                int paddingHalf2 = (int) (paddingPx2 / 2);
                int paddingFull2 = (int) paddingPx2;

                e.f memoBuilder = new e.f(fragment.requireContext());
                memoBuilder.g(R.string.file_menu_memo);
                ((e.b_2)memoBuilder.c).p = textInput;
                ((e.b_2)memoBuilder.c).u = true;
                ((e.b_2)memoBuilder.c).q = paddingFull2;
                ((e.b_2)memoBuilder.c).r = paddingHalf2;
                ((e.b_2)memoBuilder.c).s = paddingFull2;
                ((e.b_2)memoBuilder.c).t = paddingHalf2;
                // Kind 1 makes DialogClickListener write the field text to the memo column and
                // then call cleanupExpired.
                android.content.DialogInterface.OnClickListener memoSaver = new DialogClickListener(textInput, fragment, record, 1);
                ((e.b_2)memoBuilder.c).g = ((e.b_2)memoBuilder.c).a.getText(android.R.string.ok);
                ((e.b_2)memoBuilder.c).h = memoSaver;
                memoBuilder.b(android.R.string.cancel);
                memoBuilder.h();
                return true;

            case 3:
                Context ctx = fragment.requireContext();
                PopupMenu popup = new PopupMenu(ctx, anchor);
                // Item ids 0, 1 and 2 equal their positions, so checkedIdx picks an item by id.
                // Group 0 is made checkable and exclusive, so one item at most shows as checked.
                popup.getMenu().add(0, 0, 0, "\u53d1\u8d27");
                popup.getMenu().add(0, 1, 1, "\u9000\u8d27");
                popup.getMenu().add(0, 2, 2, "\u53d6\u6d88\u6807\u8bb0");
                popup.getMenu().setGroupCheckable(0, true, true);

                // Category 1 is the return tag, 0 no tag, and any other category the ship tag, as
                // the row shows them.
                int checkedIdx = (record.category == 1) ? 1 : (record.category == 0 ? 2 : 0);
                // Category 1 gives index 1, category 0 gives index 2, and category 5 gives index
                // 0.
                MenuItem selected = popup.getMenu().getItem(checkedIdx);
                if (selected != null) {
                    selected.setChecked(true);
                }

                // Kind 1 of MultiMenuClickListener receives the record and the fragment to act on
                // the chosen category.
                MultiMenuClickListener itemSelector = new MultiMenuClickListener(record, fragment, 1);
                popup.setOnMenuItemClickListener(itemSelector);
                popup.show();
                return true;

            case 4:
                boolean exists = false;
                String vPath = record.videoPath;
                // A null path, or one n3.f.K accepts, skips the file check, so exists stays false.
                if (vPath != null && !n3.f.K(vPath)) {
                    File candidate = new File(vPath);
                    exists = candidate.exists();
                }
                if (exists) {
                    Context sendCtx = fragment.requireContext();
                    String pkgName = sendCtx.getPackageName();
                    // The authority comes from A.h_2.C with the package name and ".fileprovider".
                    // It has to match a FileProvider the app declares, or getUriForFile throws
                    // IllegalArgumentException.
                    String authority = A.h_2.C(pkgName, ".fileprovider");
                    Uri phoneUri = FileProvider.getUriForFile(sendCtx, authority, new File(vPath));
                    boolean isVideo = n3.n_2.A(vPath, ".mp4", true);
                    // Any path that fails the ".mp4" check is sent as image/jpeg.
                    String mime = isVideo ? "video/mp4" : "image/jpeg";

                    Intent sendIntent = new Intent("android.intent.action.SEND");
                    sendIntent.setType(mime);
                    sendIntent.putExtra("android.intent.extra.STREAM", phoneUri);
                    // Flag 1 is FLAG_GRANT_READ_URI_PERMISSION, which lets the receiving app read
                    // the content URI.
                    sendIntent.addFlags(1);
                    String title = fragment.getString(R.string.file_menu_share);
                    Intent chooser = Intent.createChooser(sendIntent, title);
                    fragment.startActivity(chooser);
                    return true;
                }
                CameraUiUtils.showToast(fragment.requireContext(), "\u6587\u4ef6\u4e0d\u5b58\u5728\u6216\u5df2\u88ab\u5220\u9664", false);
                return true;

            case 5:
                e.f deleteBuilder = new e.f(fragment.requireContext());
                ((e.b_2)deleteBuilder.c).f = fragment.getString(R.string.file_delete_confirm, record.getDisplayName());
                // Kind 3 gets the record and the fragment and is set as the h listener next to the
                // android.R.string.yes label in g.
                app.auth.DialogClickListener confirmHandler = new app.auth.DialogClickListener(3, record, fragment);
                ((e.b_2)deleteBuilder.c).g = ((e.b_2)deleteBuilder.c).a.getText(android.R.string.yes);
                ((e.b_2)deleteBuilder.c).h = confirmHandler;
                deleteBuilder.b(android.R.string.no);
                deleteBuilder.h();
                return true;

            case 6:
                boolean fileExists = false;
                String toUpload = record.videoPath;
                if (toUpload != null && !n3.f.K(toUpload)) {
                    File uploadFile = new File(toUpload);
                    fileExists = uploadFile.exists();
                }
                if (fileExists) {
                    // Only API 28 and below needs write permission here.
                    if (Build.VERSION.SDK_INT <= 28) {
                        Context permCtx = fragment.requireContext();
                        String perm = "android.permission.WRITE_EXTERNAL_STORAGE";
                        int status = ContextCompat.checkSelfPermission(permCtx, perm);
                        if (status != PackageManager.PERMISSION_GRANTED) {
                            // The record is stored in selectedRecord before the request launches.
                            // StoragePermissionListener.onActivityResult reads and clears it, then
                            // saves the record if access was granted or shows a toast if it was
                            // denied.
                            fragment.selectedRecord = record;
                            fragment.launcher.launch(perm);
                            return true;
                        }
                    }
                    // Reached on API 29 and above, or when the permission is already granted.
                    fragment.saveToGallery(record);
                    return true;
                }
                CameraUiUtils.showToast(fragment.requireContext(), "\u6587\u4ef6\u4e0d\u5b58\u5728\u6216\u5df2\u88ab\u5220\u9664", false);
                return true;

            default:
                return true;
        }
    }
}
