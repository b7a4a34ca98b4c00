/*
 * Robolectric tests that drive the records tab of MainActivity: the list, search, rename, delete,
 * retention cleanup, tag menu, filter tabs and batch delete. Each record is a real file in the
 * media directory plus a row inserted through ExpressRepository, waited for on its executor,
 * before the tab is opened. Helpers lay out the RecyclerView to reach row view holders, call popup
 * menu listeners directly, fill in and confirm the latest dialog, and pick a day in the day
 * picker. Results are checked on disk, in the express table's state column and in the displayed
 * names.
 */
package app.files

import app.auth2.activateForTest
import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.camera.util.CameraUiUtils
import app.express.ExpressRepository
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.miriza.sellerhelper.MainActivity
import com.miriza.sellerhelper.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RecordsFragmentTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * Lazy so the media directory is resolved on first use, after activate has redirected the
     * public directory.
     */
    private val dir by lazy { CameraUiUtils.getMediaDir(app) }

    @Before
    fun activate() {
        activateForTest(app)
        // On a phone DCIM lies under the external storage root (the FileProvider's external-path);
        // Robolectric keeps the two apart unless told.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath())
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    @After
    fun end() {
        // Guarded because a test can fail before openTab sets the controller.
        if (::controller.isInitialized) controller.pause().stop().destroy()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun record(no: String, name: String, category: Int = 0): File {
        // Each file's content includes its name, so the sizes differ and the used-space sum is
        // checked against real lengths.
        val f = File(dir, name).apply { writeText("data $name") }
        // Video or photo follows the file extension; every record gets length 5 and a null memo.
        ExpressRepository.insertRecord(app, f.absolutePath, no, "usb", name.endsWith(".mp4"), 5, category, null)
        ExpressRepository.executor.submit {}.get()
        return f
    }

    private fun openTab(): RecordsFragment {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        // Selecting the files item shows galleryFragment, the RecordsFragment under test.
        activity.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.navigation_files
        idle()
        assertTrue(activity.galleryFragment.isVisible)
        return activity.galleryFragment
    }

    private fun RecordsFragment.rows(): List<String> {
        // Idles first so that pending list updates are applied before reading.
        idle()
        // A hidden list counts as empty, as when the empty view is shown.
        if (recyclerView!!.visibility != View.VISIBLE) return emptyList()
        return adapter!!.items.map { (it as app.express.ExpressRecord).getDisplayName() }
    }

    private fun RecordsFragment.row(i: Int): ItemViewHolder {
        val rv = recyclerView!!
        // A RecyclerView creates view holders only during layout, so it is measured and laid out
        // at 480 by 2000 first; without this, findViewHolderForAdapterPosition returns null.
        rv.measure(0, 0); rv.layout(0, 0, 480, 2000)
        return rv.findViewHolderForAdapterPosition(i) as ItemViewHolder
    }

    private fun RecordsFragment.text(id: Int) = requireView().findViewById<TextView>(id).text.toString()

    private fun menu(f: RecordsFragment, row: Int, item: Int) {
        f.row(row).moreButton.performClick()
        // Robolectric records the popup that the more button showed, and its listener is called
        // directly with the chosen item id.
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(item))
        idle()
    }

    private fun confirm(edit: String? = null) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The name field is found by searching the dialog's views rather than by id.
        if (edit != null) findEdit(dialog.window!!.decorView)!!.setText(edit)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    private fun findEdit(v: View): EditText? =
        v as? EditText ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findEdit(g.getChildAt(it)) } }

    private fun toast() = (ShadowToast.getLatestToast().view as TextView).text.toString()

    private fun pickDay(f: RecordsFragment, i: Int) {
        // tv_refresh opens the day picker as a list dialog; i is the position in its list, with
        // the newest day first.
        f.requireView().findViewById<View>(R.id.tv_refresh).performClick()
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // performItemClick needs a row view, so one is built from the list's adapter.
        list.performItemClick(list.adapter.getView(i, null, list), i, i.toLong())
        idle()
    }

    /**
     * Null when the path has no row.
     */
    private fun state(path: String): Int? = ExpressRepository.getDatabase(app)
        .rawQuery("SELECT state FROM express WHERE video_path=?", arrayOf(path))
        .use { if (it.moveToFirst()) it.getInt(0) else null }

    @Test
    fun listsFindsRenamesAndDeletesARecord() {
        // Registers 1000 blocks with 250 free at Robolectric's default 4096-byte block size. That
        // gives 250 × 4096 = 1,024,000 bytes, shown as 1000 KB, and 750 of 1000 blocks used, shown
        // as 75%.
        ShadowStatFs.registerStats(app.getExternalFilesDir(null), 1000, 250, 250)
        val a = record("SF1001", "a.mp4")
        val b = record("SF2002", "b.mp4")
        val c = record("YT3003", "c.jpg")
        val f = openTab()

        assertEquals(listOf("YT3003", "SF2002", "SF1001"), f.rows())
        assertEquals("3 条", f.text(R.id.tv_total))
        // Used space is the sum of the three files' lengths, formatted the same way.
        assertEquals(RecordsFragment.formatSize(a.length() + b.length() + c.length()), f.text(R.id.tv_used))
        assertEquals("1000 KB", f.text(R.id.tv_remain))
        assertEquals("75%", f.text(R.id.tv_remain_percent))

        val search = f.requireView().findViewById<EditText>(R.id.et_search)
        // The surrounding spaces are ignored, and the search runs on the IME search action.
        search.setText(" 2002 ")
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        assertEquals(listOf("SF2002"), f.rows())
        // While a search is shown, the date label reads as a search result title.
        assertEquals("查询结果", f.text(R.id.tv_date))

        // Menu item 1 on the first row opens a name dialog. Confirming with new text moves the
        // file to that name, keeps the extension, and leaves the row at state 0 under the new
        // path.
        menu(f, 0, 1)
        confirm("SF2002 x")
        assertFalse(b.exists())
        val renamed = File(dir, "SF2002 x.mp4")
        assertTrue(renamed.exists())
        assertEquals(0, state(renamed.absolutePath))
        assertEquals(listOf("SF2002 x"), f.rows())

        // Menu item 5 with confirmation removes the file and marks its row state 1, so the search
        // no longer lists it.
        menu(f, 0, 5)
        confirm()
        assertFalse(renamed.exists())
        assertEquals(1, state(renamed.absolutePath))
        assertEquals(emptyList<String>(), f.rows())

        search.setText("")
        // With the field emptied, this click clears the search and shows the remaining two
        // records.
        f.requireView().findViewById<View>(R.id.iv_edit_search).performClick()
        assertEquals(listOf("YT3003", "SF1001"), f.rows())
    }

    @Test
    fun retentionCleansOldVideos() {
        app.getSharedPreferences("galneto_settings", 0).edit().putInt("video_retention_days", 7).commit()
        val old = record("OLD1", "old.mp4")
        val fresh = record("NEW1", "new.mp4")
        // Moving one row's create_time 10 days back puts it past the 7-day limit set above.
        ExpressRepository.getDatabase(app).execSQL(
            "UPDATE express SET create_time=datetime('now','localtime','-10 days') WHERE video_path=?", arrayOf(old.absolutePath))
        // Opening the tab runs the retention check.
        val f = openTab()

        assertFalse("an expired video is deleted", old.exists())
        // The expired file is gone and its row is state 2, while the fresh one stays at 0.
        assertEquals(2, state(old.absolutePath))
        assertTrue(fresh.exists())
        assertEquals(0, state(fresh.absolutePath))
        // Only the newest day is listed at first, so the cleaned row is not shown yet.
        assertEquals("newest day first", listOf("NEW1"), f.rows())

        // The day picker shows the older day, where the cleaned row stays listed as cleaned.
        pickDay(f, 1)
        assertEquals(listOf("OLD1"), f.rows())
        // The cleaned row's detail text says it was cleaned, and tapping it shows a toast and
        // starts no activity.
        assertTrue(f.row(0).detailView.text.contains("已清理"))
        f.row(0).itemView.performClick()
        assertEquals("视频已清理，无法打开", toast())
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun tagMenuChecksTheTagTheRowShows() {
        record("T1", "t.mp4", 2)
        val f = openTab()
        // Menu item 3 on the category 2 row opens the tag popup.
        menu(f, 0, 3)
        val tags = ShadowPopupMenu.getLatestPopupMenu().menu
        // Exactly one of the first three tag items is checked.
        val checked = (0 until 3).map { tags.getItem(it) }.single { it.isChecked }.title.toString()
        // The checked item's title begins with the row's tag label.
        assertTrue("$checked for ${f.row(0).tagView.text}", checked.startsWith(f.row(0).tagView.text))
    }

    @Test
    fun filterTabsAndBatchDelete() {
        val a = record("S1", "a.mp4", 0)
        val b = record("R1", "b.mp4", 1)
        val c = record("P1", "c.jpg", 0)
        val f = openTab()
        val root = f.requireView()

        // The photo tab lists only the .jpg, the video tab lists both videos newest first, and
        // tab_records_return lists only the category 1 record.
        root.findViewById<View>(R.id.tab_records_photo).performClick()
        assertEquals(listOf("P1"), f.rows())
        root.findViewById<View>(R.id.tab_records_video).performClick()
        assertEquals(listOf("R1", "S1"), f.rows())
        root.findViewById<View>(R.id.tab_records_return).performClick()
        assertEquals(listOf("R1"), f.rows())
        // Turning the tag switch off and reapplying it hides the ship tab and moves the selected
        // filter back to all.
        app.getSharedPreferences("galneto_settings", 0).edit().putBoolean("tag_switch_enabled", false).commit()
        f.applyTagSwitch(root)
        assertEquals(View.GONE, root.findViewById<View>(R.id.tab_records_ship).visibility)
        assertEquals("hidden tab falls back to all", listOf("P1", "R1", "S1"), f.rows())

        // Edit mode shows the batch action bar, and a tap now selects the row instead of opening
        // it.
        root.findViewById<View>(R.id.tv_edit).performClick()
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.ll_batch_actions).visibility)
        f.row(1).itemView.performClick()
        assertTrue(f.row(1).selectCheckBox.isChecked)
        // Select all covers all three rows, including the one already selected.
        root.findViewById<View>(R.id.btn_select_all).performClick()
        assertEquals(3, f.adapter!!.selectedIds.size)
        // tv_sel_count starts the batch delete, which is confirmed in the dialog.
        root.findViewById<View>(R.id.tv_sel_count).performClick()
        confirm()

        // Every file is gone and every row is state 1.
        assertEquals(listOf(false, false, false), listOf(a, b, c).map { it.exists() })
        assertEquals(listOf(1, 1, 1), listOf(a, b, c).map { state(it.absolutePath) })
        // The toast ends with the deleted and total counts, 3 of 3.
        assertTrue(toast().endsWith("（3/3）"))
        // The delete leaves edit mode and shows the empty view.
        assertFalse(f.editMode)
        assertEquals(emptyList<String>(), f.rows())
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.tv_empty).visibility)
    }
}
