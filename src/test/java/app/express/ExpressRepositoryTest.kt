/*
 * Robolectric tests for ExpressRepository's insert rules and list queries on its SQLite express
 * table. Inserts run on ExpressRepository.executor, so each helper waits for that queue before
 * reading. Each row carries a state, changed by markDeleted to 1 and by markCleaned to 2. rows
 * reads the states straight from the table, while queryRecords returns what the app lists.
 */
package app.express

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ExpressRepositoryTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Media files live in a GalneTo folder under the app's external files directory, created if
     * absent.
     */
    private val dir = File(app.getExternalFilesDir(null), "GalneTo").apply { mkdirs() }

    /**
     * Each file is 1536 bytes, which the repository reports as 2 KB.
     */
    private fun file(name: String) = File(dir, name).apply { writeText("x".repeat(1536)) }.absolutePath

    private fun insert(path: String, no: String? = "N1", video: Boolean = true, category: Int = 0, memo: String? = null) {
        ExpressRepository.insertRecord(app, path, no, "usb", video, 7, category, memo)
        // Waits on an empty task queued after the insert; with tasks run in order, the insert has
        // finished when get returns.
        ExpressRepository.executor.submit {}.get()
    }

    /**
     * Returns the states for one path in insertion order, including rows the lists hide.
     */
    private fun rows(path: String) = ExpressRepository.getDatabase(app)
        .rawQuery("SELECT state FROM express WHERE video_path=? ORDER BY id", arrayOf(path))
        .use { c -> generateSequence { if (c.moveToNext()) c.getInt(0) else null }.toList() }

    /**
     * category -1 and a null video apply no filter, and a null query lists everything.
     */
    private fun ids(query: String? = null, category: Int = -1, video: Boolean? = null) =
        ExpressRepository.queryRecords(app, query, category, video).map { it.expressNo }

    @Test
    fun insertStoresTheRowOnceWhileItIsListed() {
        val v = file("v1.mp4")
        // The whitespace-only number and memo test how blanks are stored.
        insert(v, no = "  ", memo = " ")
        insert(v, no = "N2")
        // The second insert found a listed row for the same path and was skipped.
        assertEquals("a second insert of a listed path is skipped", listOf(0), rows(v))
        val r = ExpressRepository.queryRecords(app, null, -1, null).single()
        assertNull("a blank number is stored as NULL", r.expressNo)
        assertEquals("", r.memo)
        assertEquals("2 KB", r.fileSize)
        assertEquals(7, r.videoLength)

        // markCleaned takes record ids, while markDeleted below takes file paths.
        ExpressRepository.markCleaned(app, listOf(r.recordId))
        insert(v, no = "N3")
        assertEquals("a cleaned (state 2) row still blocks", listOf(2), rows(v))

        ExpressRepository.markDeleted(app, listOf(v))
        insert(v, no = "N4")
        // After the deleted row, a new state 0 row is appended.
        assertEquals("a deleted (state 1) row does not", listOf(1, 0), rows(v))

        val p = file("p1.jpg")
        // A photo (video false) with length 9, category 1 and flag 64.
        ExpressRepository.saveMediaWithDefaults(app, p, "P1", "usb", false, 9, 1, 64)
        ExpressRepository.executor.submit {}.get()
        val photo = ExpressRepository.queryRecords(app, "P1", -1, null).single()
        // Length 9 was passed, yet a photo stores 0.
        assertEquals("a photo stores length 0", 0, photo.videoLength)
        assertEquals("flag 64 forces category 0", 0, photo.category)
    }

    @Test
    fun queriesListOnlyLiveAndCleanedRowsWithTheirFilters() {
        insert(file("a.mp4"), no = "SF100", category = 0)
        insert(file("b.mp4"), no = "SF200", category = 1)
        insert(file("c.jpg"), no = "YT300", video = false, category = 1)
        insert(file("d.mp4"), no = "SF400")
        insert(file("e.mp4"), no = "SF500")
        val all = ExpressRepository.queryRecords(app, null, -1, null)
        // SF400 is deleted by path and SF500 is cleaned by id, to compare how the two states are
        // listed.
        ExpressRepository.markDeleted(app, listOf(all.first { it.expressNo == "SF400" }.videoPath))
        ExpressRepository.markCleaned(app, listOf(all.first { it.expressNo == "SF500" }.recordId))

        // Newest first: SF500 was inserted last and stays listed although it was cleaned.
        assertEquals("state 1 hidden, state 2 kept, newest first",
            listOf("SF500", "YT300", "SF200", "SF100"), ids())
        assertEquals(listOf(2, 0, 0, 0), ExpressRepository.queryRecords(app, null, -1, null).map { it.state })
        // The query is trimmed and matches part of a number, so T3 finds YT300.
        assertEquals(listOf("YT300"), ids(query = " T3 "))
        assertEquals(listOf("YT300", "SF200"), ids(category = 1))
        assertEquals(listOf("SF500", "SF200", "SF100"), ids(video = true))
        assertEquals(listOf("YT300"), ids(video = false))
        // The filters combine, and only SF200 is an SF video in category 1.
        assertEquals(listOf("SF200"), ids(query = "SF", category = 1, video = true))
    }
}
