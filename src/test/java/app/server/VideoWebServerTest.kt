/*
 * Drives a VideoWebServer running inside a Robolectric application over real loopback HTTP. It
 * checks the JSON query API, the byte-range media route, the download action, the static pages and
 * the MJPEG live stream. Each test stores rows through ExpressRepository the way recording code
 * would and writes a 64-byte file. It then asserts on status codes, headers and body bytes read
 * through HttpURLConnection. Byte n of every test file is n, so any slice the server returns can
 * be checked directly against the range that was asked for. A fresh server is built before each
 * test and handed to g after it.
 */
package app.server

import android.graphics.BitmapFactory
import android.graphics.Color
import app.camera.util.CameraUiUtils
import app.express.ExpressRepository
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.DataInputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class VideoWebServerTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: VideoWebServer
    /**
     * Byte i holds value i for i in 0..63. A served range such as 2-5 must therefore come back as
     * exactly 2, 3, 4, 5, with a total of 64 in Content-Range.
     */
    private val bytes = ByteArray(64) { it.toByte() }

    @Before
    fun start() {
        // Port 0 is passed in, and no test hard-codes a port. URLs are built from b's localPort
        // instead.
        server = VideoWebServer(0, app)
        server.f()
    }

    @After
    fun stop() = server.g()

    private fun get(path: String, range: String? = null): HttpURLConnection {
        // Requests always go to the loopback address at b's localPort. The path must start with a
        // slash and carry any query string already encoded.
        val c = URL("http://127.0.0.1:${server.b!!.localPort}$path").openConnection() as HttpURLConnection
        c.connectTimeout = 5000
        c.readTimeout = 10000
        // Range is sent only when given, so the same helper exercises both whole-file and partial
        // responses.
        if (range != null) c.setRequestProperty("Range", range)
        return c
    }

    private fun body(c: HttpURLConnection): ByteArray =
        (if (c.responseCode >= 400) c.errorStream else c.inputStream)?.use { it.readBytes() } ?: ByteArray(0)

    private fun items(q: String): List<JSONObject> {
        // The query text is URL-encoded so blanks reach the server intact, and an empty q still
        // sends express_no with no value. If the response lacks data.items as an array, the JSON
        // getters throw and the test fails.
        val arr = JSONObject(String(body(get("/api?action=query&express_no=" + URLEncoder.encode(q, "UTF-8")))))
            .getJSONObject("data").getJSONArray("items")
        return (0 until arr.length()).map { arr.getJSONObject(it) }
    }

    /** Stores a row the way the recorders do and returns its id. */
    private fun store(file: File, no: String?, video: Boolean = true): Long {
        ExpressRepository.insertRecord(app, file.absolutePath, no, "usb", video, 12, 0, "m")
        // The new id is found by calling queryRecords with null and -1 arguments and taking the
        // row whose videoPath equals this file's absolute path. first throws if no such row
        // exists.
        return ExpressRepository.queryRecords(app, null, -1, null).first { it.videoPath == file.absolutePath }.recordId
    }

    /**
     * The file is created in the media directory, the one the routes serve from, in contrast to
     * the filesDir case refused with 403 below.
     */
    private fun mediaFile(name: String) = File(CameraUiUtils.getMediaDir(app), name).apply { writeBytes(bytes) }

    @Test
    fun queryFindsStoredRowAndPlayServesByteRange() {
        val id = store(mediaFile("SF1234567890.mp4"), "SF1234567890")

        // single() also proves that the full number matches exactly one row.
        val item = items("SF1234567890").single()
        assertEquals(id, item.getLong("id"))
        assertEquals("SF1234567890", item.getString("express_no"))
        assertEquals("video", item.getString("type"))
        assertTrue(item.getBoolean("available"))

        // The range 2-5 is inclusive at both ends: four bytes, offsets 2 to 5. The server must
        // report it as bytes 2-5/64 with status 206.
        val c = get(item.getString("play_url"), "bytes=2-5")
        assertEquals(206, c.responseCode)
        assertEquals("video/mp4", c.contentType)
        assertEquals("bytes 2-5/64", c.getHeaderField("Content-Range"))
        assertEquals(listOf<Byte>(2, 3, 4, 5), body(c).toList())

        // A blank number is stored for a file named .mp4. The empty query must still list this
        // row, and the assertion expects the file name .mp4 in its express_no.
        val unnamed = store(mediaFile(".mp4"), " ")
        assertEquals(".mp4", items("").single { it.getLong("id") == unnamed }.getString("express_no"))
    }

    @Test
    fun mediaRoutesRefuseOutsideFilesAndBadRequests() {
        // This file lies in filesDir, outside the media directory. Both the media route and the
        // download action must answer 403.
        val outside = store(File(app.filesDir, "secret.mp4").apply { writeBytes(bytes) }, "OUT1")
        val media = CameraUiUtils.getMediaDir(app)
        // The path climbs out of the media directory with .. even though its text begins with the
        // media path, so it must be refused too.
        val climbing = store(File(media, "../climb.mp4").apply { writeBytes(bytes) }, "OUT2")
        assertEquals(403, get("/m?id=$outside").responseCode)
        assertEquals(403, get("/api?action=download&id=$outside").responseCode)
        assertEquals(403, get("/m?id=$climbing").responseCode)

        val file = mediaFile("A1.mp4")
        val id = store(file, "A1")
        val bad = get("/m?id=$id", "bytes=64-")
        assertEquals(416, bad.responseCode)
        assertEquals("bytes */64", bad.getHeaderField("Content-Range"))
        // An open-ended range from 60 runs to the last byte: offsets 60 to 63, four bytes.
        val open = get("/m?id=$id", "bytes=60-")
        assertEquals(206, open.responseCode)
        assertEquals(listOf<Byte>(60, 61, 62, 63), body(open).toList())
        val whole = get("/m?id=$id")
        assertEquals(200, whole.responseCode)
        assertEquals(64, body(whole).size)
        // The download action ignores Range. It answers 200 with all 64 bytes and an attachment
        // Content-Disposition.
        val download = get("/api?action=download&id=$id", "bytes=2-5")
        assertEquals(200, download.responseCode)
        assertTrue(download.getHeaderField("Content-Disposition").startsWith("attachment"))
        assertEquals(64, body(download).size)

        // No id gives 400 and an unknown id gives 404. A stored row whose file has been deleted
        // also gives 404.
        assertEquals(400, get("/m").responseCode)
        assertEquals(404, get("/m?id=99999").responseCode)
        file.delete()
        assertEquals(404, get("/m?id=$id").responseCode)
    }

    @Test
    fun queryBranchesAndPages() {
        val old = store(mediaFile("YT1000012345.mp4"), "YT1000012345")
        // Moving this row's create_time back to an earlier day lets the empty query below show
        // that only the latest day is listed.
        ExpressRepository.getDatabase(app).execSQL("UPDATE express SET create_time='2020-01-01 10:00:00' WHERE id=$old")
        val photo = store(mediaFile("JD9000054321.jpg"), "JD9000054321", video = false)
        val video = store(mediaFile("JD9000077777.mp4"), "JD9000077777")

        // An empty query lists the latest day only.
        assertEquals(listOf(video, photo), items("").map { it.getLong("id") })
        // Five characters match the number's tail, not its middle.
        assertEquals(listOf(old), items("12345").map { it.getLong("id") })
        // 00001 is five characters long and occurs inside YT1000012345, but not at its end, so no
        // row matches. The row stored last is listed first in these results.
        assertEquals(emptyList<Long>(), items("00001").map { it.getLong("id") })
        // Other lengths match anywhere in the number.
        assertEquals(listOf(video, photo), items("JD9000").map { it.getLong("id") })
        // 54321 is the tail of the photo's number. Its type must be image, and video_length holds
        // the fixed text asserted here instead of a duration.
        val p = items("54321").single()
        assertEquals("image", p.getString("type"))
        assertEquals("图片", p.getString("video_length"))
        // A .jpg play_url is served as image/jpeg, so the content type follows the file and not
        // the route.
        assertEquals("image/jpeg", get(p.getString("play_url")).contentType)

        // An unknown action gives 400, and an unknown path gives 404.
        assertEquals(400, get("/api?action=nope").responseCode)
        assertEquals(404, get("/nope").responseCode)
        // Both the root and /index.html serve a page whose text must contain the query API path.
        for (page in listOf("/", "/index.html")) {
            val c = get(page)
            assertEquals(200, c.responseCode)
            assertTrue(String(body(c)).contains("/api?action=query"))
        }
    }

    @Test
    fun liveStreamsCameraFramesAsMjpeg() {
        // The content type is multipart/x-mixed-replace: an open-ended stream of parts, each with
        // its own headers and JPEG body.
        val c = get("/live")
        assertEquals(200, c.responseCode)
        assertTrue(c.contentType.startsWith("multipart/x-mixed-replace"))
        val input = DataInputStream(c.inputStream)
        // Reads header lines byte by byte up to the blank line that ends a part's headers, then
        // reads exactly Content-Length bytes. A blank line ends the loop only once a header has
        // been seen. This skips the CRLF left after the previous body.
        fun nextJpeg(): ByteArray {
            var line = ""
            val heads = mutableListOf<String>()
            while (true) {
                val ch = input.read()
                if (ch == '\n'.code) {
                    if (line.trimEnd().isEmpty() && heads.isNotEmpty()) break
                    if (line.isNotBlank()) heads.add(line.trimEnd())
                    line = ""
                } else line += ch.toChar()
            }
            assertTrue(heads.toString(), heads.contains("--frame") && heads.contains("Content-Type: image/jpeg"))
            // Content-Length is required. first throws if a part lacks it.
            val len = heads.first { it.startsWith("Content-Length:") }.substringAfter(':').trim().toInt()
            return ByteArray(len).also { input.readFully(it) }
        }
        // The first part is the latest frame, or the placeholder while no camera frame has come.
        val first = nextJpeg()
        assertTrue(BitmapFactory.decodeByteArray(first, 0, first.size) != null)
        // A USB preview frame (NV21, full-white luma) is handed on as a later part.
        val w = 32
        val h = 16
        // NV21 is a w*h luma plane followed by w*h/2 interleaved chroma bytes, so 32x16 takes 768
        // bytes. Luma 235 with neutral chroma 128 is video-range white.
        val nv21 = ByteArray(w * h * 3 / 2) { if (it < w * h) 235.toByte() else 128.toByte() }
        // Frames written to this shared buffer are what the live route sends after its first part.
        FrameCaptureBuffer.INSTANCE.write(nv21, w, h, 0)
        // Up to five more parts are decoded, and the first one 32 pixels wide is taken, because
        // parts sent before the write may still be the earlier image. If none of the five matches,
        // first throws.
        val bmp = (1..5).asSequence().map { nextJpeg().let { j -> BitmapFactory.decodeByteArray(j, 0, j.size) } }
            .first { it.width == w }
        assertEquals(h, bmp.height)
        // White luma with neutral chroma should decode near 255 in each channel. A red value above
        // 240 checks the colour conversion, not just the frame size.
        assertTrue(Color.red(bmp.getPixel(5, 5)) > 240)
        c.disconnect()
    }
}
