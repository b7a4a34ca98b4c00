/*
 * Three callbacks share one class, picked by kind, and each receives two arguments through invoke.
 * Kind 0 takes a USB camera's connection state and a reported focus flag, stores them on the
 * UsbCameraFragment held in target, and refreshes its controls. Kind 1 builds and shows the popup
 * menu for one ExpressRecord row of a RecordsFragment, anchored to the tapped view. Any other kind
 * scans a character sequence from a start index for the earliest of a list of strings and returns
 * its position and length as a LogField, or null.
 */
package app.galneto;

import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.widget.PopupMenu;

import com.miriza.sellerhelper.R;

import intrinsics.Checks;
import app.crash.Logger;
import app.express.ExpressRecord;
import app.files.FileMenuItemListener;
import app.files.RecordsFragment;
import app.functions.BinaryFunction;
import app.lang.LogField;
import result.SuccessResult;
import kotlin.ranges.IntRange;
import text.StringUtils;
import kotlin.text.StringsKt;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public final class UsbCameraActions implements BinaryFunction {
    public final int kind;
    /**
     * A UsbCameraFragment for kind 0, a RecordsFragment for kind 1, and a List of String for any
     * other kind; a mismatch fails at the cast.
     */
    public final Object target;

    public UsbCameraActions(Object obj, int i) {
        this.kind = i;
        this.target = obj;
    }

    /** invoke under the name the records list calls for kind 1: the row's popup menu. */
    public final Object onMoreClicked(Object record, Object anchor) {
        return invoke(record, anchor);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (this.kind) {
            case 0: {
                UsbCameraFragment usbCameraFragment = (UsbCameraFragment) this.target;
                // obj must be a non-null Boolean, the connected flag; obj2 may be null, meaning no
                // value was reported.
                boolean booleanValue = ((Boolean) obj).booleanValue();
                Boolean bool = (Boolean) obj2;
                // Callbacks that arrive after the fragment is detached or has left USB mode change
                // nothing and still return success.
                if (usbCameraFragment.isAdded() && usbCameraFragment.cameraMode == ConnectionMode.USB) {
                    usbCameraFragment.usbConnected = booleanValue;
                    // Writes only when connected and the reported value differs from
                    // fullscreenPreferred. The value is stored under "usb_auto_focus" in
                    // galneto_settings.
                    if (booleanValue && bool != null && !Boolean.valueOf(usbCameraFragment.fullscreenPreferred).equals(bool)) {
                        usbCameraFragment.fullscreenPreferred = bool.booleanValue();
                        Context requireContext2 = usbCameraFragment.requireContext();
                        Checks.checkNotNullExpressionValue(requireContext2, "requireContext(...)");
                        boolean booleanValue2 = bool.booleanValue();
                        requireContext2.getApplicationContext().getSharedPreferences("galneto_settings", 0).edit().putBoolean("usb_auto_focus", booleanValue2).apply();
                        Logger.debug("CAM", "UsbCameraFragment.autofocusSync", "按设备实际状态同步自动对焦：" + bool);
                    }
                    // The view refresh needs binding, so it is skipped while no layout is bound;
                    // the stored state is still updated.
                    if (usbCameraFragment.binding != null) {
                        usbCameraFragment.updateFullscreenIcon();
                        usbCameraFragment.updateControls();
                        usbCameraFragment.adjustControlPanel(usbCameraFragment.fullscreen);
                    }
                }
                return SuccessResult.INSTANCE;
            }
            case 1: {
                ExpressRecord expressRecord = (ExpressRecord) obj;
                View view = (View) obj2;
                Checks.checkNotNullParameter(expressRecord, "rec");
                Checks.checkNotNullParameter(view, "anchor");
                final RecordsFragment recordsFragment = (RecordsFragment) this.target;
                recordsFragment.getClass();
                // Menu items use ids 1 to 6, which the click listener receives. The order argument
                // fixes their positions: rename, memo, tag, share, save to gallery, delete.
                final PopupMenu popupMenu = new PopupMenu(recordsFragment.requireContext(), view);
                popupMenu.getMenu().add(0, 1, 0, R.string.file_menu_rename);
                popupMenu.getMenu().add(0, 2, 1, R.string.file_menu_memo);
                Context requireContext = recordsFragment.requireContext();
                Checks.checkNotNullExpressionValue(requireContext, "requireContext(...)");
                // The tag entry is shown unless tag_switch_enabled is stored as false; an unset
                // key counts as true.
                if (requireContext.getApplicationContext().getSharedPreferences("galneto_settings", 0).getBoolean("tag_switch_enabled", true)) {
                    popupMenu.getMenu().add(0, 3, 2, R.string.file_menu_tag);
                }
                popupMenu.getMenu().add(0, 4, 3, R.string.file_menu_share);
                // Save to gallery needs a record state other than 2, a non-blank path and an
                // existing file.
                if (expressRecord.state != 2) {
                    String str = expressRecord.videoPath;
                    if (str != null && !StringUtils.isBlank(str) && new File(str).exists()) {
                        // Files already under the public DCIM folder get no "save to album" entry.
                        boolean inPublicDir;
                        if (StringUtils.isBlank(str)) {
                            inPublicDir = false;
                        } else {
                            String absolutePath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "商家举证助手").getAbsolutePath();
                            Checks.checkNotNullExpressionValue(absolutePath, "getAbsolutePath(...)");
                            // A case-sensitive prefix test against the absolute path of the app's
                            // folder inside the public DCIM directory.
                            inPublicDir = StringsKt.startsWith(str, absolutePath, false);
                        }
                        if (!inPublicDir) {
                            popupMenu.getMenu().add(0, 6, 4, R.string.file_menu_save_to_gallery);
                        }
                    }
                }
                popupMenu.getMenu().add(0, 5, 5, R.string.file_menu_delete);
                // The listener receives the fragment, the record and the anchor, so it can act on
                // the chosen row.
                popupMenu.setOnMenuItemClickListener(new FileMenuItemListener(recordsFragment, expressRecord, view));
                popupMenu.show();
                return SuccessResult.INSTANCE;
            }
            default: {
                // Finds the first of the target strings at or after the start index, as (index, length).
                CharSequence charSequence = (CharSequence) obj;
                int intValue = ((Integer) obj2).intValue();
                Checks.checkNotNullParameter(charSequence, "$this$DelimitedRangesSequence");
                // Each entry is a needle; an empty list leaves the scan below with nothing to
                // match, and the result is null.
                Collection strings = (List) this.target;
                int size = strings.size();
                LogField result = null;
                LogField match;
                search:
                {
                    // With exactly one needle, the search is a single indexOf from the start
                    // index; the size checks below only confirm that one element is present.
                    if (size == 1) {
                        Iterable iterable = strings;
                        Object single;
                        if (iterable instanceof List) {
                            List list = (List) iterable;
                            int listSize = list.size();
                            if (listSize == 0) {
                                throw new NoSuchElementException("List is empty.");
                            }
                            if (listSize != 1) {
                                throw new IllegalArgumentException("List has more than one element.");
                            }
                            single = list.get(0);
                        } else {
                            Iterator iterator = iterable.iterator();
                            if (!iterator.hasNext()) {
                                throw new NoSuchElementException("Collection is empty.");
                            }
                            single = iterator.next();
                            if (iterator.hasNext()) {
                                throw new IllegalArgumentException("Collection has more than one element.");
                            }
                        }
                        String str3 = (String) single;
                        int indexOf = StringUtils.indexOf(charSequence, str3, intValue, false, 4);
                        // A miss gives index -1, which is mapped to null.
                        match = indexOf >= 0 ? new LogField(Integer.valueOf(indexOf), str3) : null;
                    } else {
                        // A negative start is clamped to 0; a start past the end skips the scan
                        // entirely.
                        intValue = intValue < 0 ? 0 : intValue;
                        // The range is inclusive, so positions run from the start up to the length
                        // itself, where only an empty needle can match.
                        IntRange progression = new IntRange(intValue, charSequence.length());
                        // For a String, both sides use the String regionMatches; any other
                        // CharSequence takes the StringUtils branch below, which follows the same
                        // steps.
                        if (charSequence instanceof String) {
                            int i2 = progression.getLast();
                            if (intValue <= i2) {
                                while (true) {
                                    // At each position the needles are tried in list order, and
                                    // the first match wins. So the earliest position beats list
                                    // order, and list order only breaks ties at the same position.
                                    Iterator it = ((Iterable) strings).iterator();
                                    Object next;
                                    do {
                                        if (!it.hasNext()) {
                                            next = null;
                                            break;
                                        }
                                        next = it.next();
                                    } while (!StringsKt.regionMatches((String) next, 0, (String) charSequence, intValue, ((String) next).length(), false));
                                    String str4 = (String) next;
                                    if (str4 != null) {
                                        // Example: text "a;b,c" with needles [",", ";"] from 0:
                                        // position 0 matches neither needle, and position 1
                                        // matches ";", giving (1, ";").
                                        match = new LogField(Integer.valueOf(intValue), str4);
                                        // Leaves the labelled block at once, skipping the null
                                        // assignments after the loop.
                                        break search;
                                    }
                                    // Stops once the last position has been tried, so intValue
                                    // never passes the end of the range.
                                    if (intValue == i2) {
                                        break;
                                    }
                                    intValue++;
                                }
                                match = null;
                            } else {
                                match = null;
                            }
                        } else {
                            int i3 = progression.getLast();
                            if (intValue <= i3) {
                                while (true) {
                                    Iterator it2 = ((Iterable) strings).iterator();
                                    Object next2;
                                    do {
                                        if (!it2.hasNext()) {
                                            next2 = null;
                                            break;
                                        }
                                        next2 = it2.next();
                                    } while (!StringUtils.regionMatches((String) next2, 0, charSequence, intValue, ((String) next2).length(), false));
                                    String str5 = (String) next2;
                                    if (str5 != null) {
                                        match = new LogField(Integer.valueOf(intValue), str5);
                                        break search;
                                    }
                                    if (intValue == i3) {
                                        break;
                                    }
                                    intValue++;
                                }
                                match = null;
                            } else {
                                match = null;
                            }
                        }
                    }
                }
                if (match != null) {
                    // Converts (index, needle) into (index, needle length), so the example above
                    // returns (1, 1).
                    result = new LogField(match.key, Integer.valueOf(((String) match.value).length()));
                }
                return result;
            }
        }
    }
}
