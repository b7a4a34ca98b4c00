/*
 * Robolectric tests check that codes seen through the USB camera drive recordings. A code shown by
 * the attached device is decoded by the configured scan engine and starts a recording named after
 * it. ScanAndAuthHandler.onCodeFound, called directly, applies the interval, end-mode, repeat and
 * activation rules. Nothing runs before each test: connectUsbCamera activates the app, lists the
 * encoder, grants permissions and starts the camera, so it must be the first call. waitFor returns
 * whether its condition held rather than failing, and with a condition of false it just lets that
 * time pass with the looper kept in step.
 */
package app.scan

import app.auth2.activateForTest
import android.Manifest
import android.os.Looper
import app.auth.ScanAndAuthHandler
import app.camera.util.CameraUiUtils
import app.galneto.ConnectionMode
import app.galneto.UsbCameraFragment
import app.galneto.addPhoneEncoder
import com.google.zxing.BarcodeFormat
import com.miriza.sellerhelper.MainActivity
import com.miriza.sellerhelper.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import usbcamera.UsbCameraDevice
import java.io.File

/** J11: order barcodes in the camera's frames start, switch and stop recordings. */
@RunWith(RobolectricTestRunner::class)
class ScanToRecordTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Nullable rather than lateinit, so tearDown skips the lifecycle with safe calls when no
     * activity was built.
     */
    private var controller: ActivityController<MainActivity>? = null

    @After
    fun tearDown() {
        controller?.pause()?.stop()?.destroy()
        UsbCameraDevice.reset()
    }

    /**
     * The settings the fragment reads; tests write to it before the behaviour it steers runs.
     */
    private fun settings() = app.getSharedPreferences("galneto_settings", 0)

    private fun activate() {
        activateForTest(app)
        addPhoneEncoder()
    }

    private fun waitFor(ms: Long, cond: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (true) {
            // The main looper's clock moves with real time, so delayed tasks fall due.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
            if (cond()) return true
            // Checked after the condition, so a condition met on the last pass still returns true.
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(20)
        }
    }

    /** Activated app, USB camera plugged in and started from the status tab's button. */
    private fun connectUsbCamera(): Pair<UsbCameraFragment, UsbCameraDevice> {
        activate()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller = c
        val activity = c.get()
        val device = UsbCameraDevice.attach(app)
        // Lets 300 ms pass so the attach is processed before the status is refreshed.
        waitFor(300) { false }
        // Refreshes the status tab directly so its primary button reflects the attached camera
        // before it is clicked.
        activity.homeFragment.updateStatus()
        activity.homeFragment.binding!!.primaryButton.performClick()
        val f = activity.cameraFragment
        // Fails the test here when the camera is not streaming in USB mode within 5 s.
        assertTrue("USB camera streams", waitFor(5000) { f.cameraMode == ConnectionMode.USB && f.healthy })
        return f to device
    }

    @Test
    fun code128LabelInUsbFramesStartsARecordingUnderItsOrder() {
        val (f, device) = connectUsbCamera()
        assertTrue(f.barcodeScanner!!.engine is MlkitBarcodeScanner) // the default engine
        // The code goes into the device's frames, so recognition goes through the full frame path;
        // the wait allows up to 15 s.
        device.showCode(BarcodeFormat.CODE_128, "ORD12345678")
        assertTrue("recording under the order", waitFor(15000) {
            f.isRecording.get() && f.currentFilePath?.contains("ORD12345678") == true
        })
        assertEquals("ORD12345678", f.customFileName)
    }

    @Test
    fun hmsEngineReadsQrWhenOneDimensionalOnlyIsOff() {
        // Engine 1 is checked as HMS just below, and turning off one-dimensional-only lets it
        // accept a QR code.
        settings().edit().putInt("scan_engine", 1).putBoolean("barcode_1d_only", false).commit()
        val (f, device) = connectUsbCamera()
        assertTrue(f.barcodeScanner!!.engine is HmsScanEngine)

        device.showCode(BarcodeFormat.QR_CODE, "QR-ORDER-9")
        assertTrue("code accepted", waitFor(8000) { f.getExecutor == "QR-ORDER-9" })
    }

    @Test
    fun acceptedCodesFollowIntervalEndModesRepeatRuleAndActivation() {
        val (f, _) = connectUsbCamera()
        // Built directly so codes are fed without frames or a scanner; 2 is passed as given.
        val handler = ScanAndAuthHandler(f, 2)
        // Moves the last accepted scan back in time instead of waiting.
        fun age(ms: Long) { f.lastPreviewMillis -= ms }
        fun hint() = f.binding!!.hintView.text.toString()

        handler.onCodeFound("ORD0001")
        assertEquals("ORD0001", f.customFileName)
        assertEquals("ORD0001", f.getExecutor)
        // Lets a second pass so the first acceptance settles before the next code.
        waitFor(1000) { false }

        // Same code within scan_interval_ms (10 s): reported as a duplicate.
        age(4000)
        handler.onCodeFound("ORD0001")
        assertEquals("同条码需间隔 10 秒扫码", hint())

        // A running recording of ORD0001 (its start is J9's, not asserted here).
        fun recordingOf(code: String) {
            // Marks the fragment as recording code since 3 s ago, without starting a real
            // recording.
            f.isRecording.set(true); f.customFileName = code; f.recordStartTime = System.currentTimeMillis() - 3000
        }
        recordingOf("ORD0001")
        // End mode 0 (continuous): another code only shows the rule.
        settings().edit().putInt("end_recording_mode", 0).commit()
        age(4000)
        handler.onCodeFound("ORD0002")
        assertEquals(app.getString(R.string.hint_continuous_end) + "结束", hint())
        assertEquals("ORD0001", f.getExecutor)

        // End mode 1: the same code after the interval stops after original_stop_delay_sec (2 s).
        settings().edit().putInt("end_recording_mode", 1).commit()
        // 11 s back puts the repeat past the 10 s interval, so the same code is taken as the end
        // of its own recording.
        age(11000)
        handler.onCodeFound("ORD0001")
        assertTrue(f.closing)
        assertTrue(f.barcodeScanner!!.paused)
        waitFor(100) { false }
        assertEquals("2秒后结束录制", hint())
        // The 2 s countdown must run out, clearing closing and the pending stop and resuming the
        // scanner.
        assertTrue("countdown ends", waitFor(4000) { !f.closing && f.pendingStopTask == null })
        assertFalse(f.barcodeScanner!!.paused)

        // End mode 1: another code switches to it.
        waitFor(7000) { !f.delayedStopPending }
        recordingOf("ORD0001")
        age(4000)
        handler.onCodeFound("ORD0002")
        assertEquals("ORD0002", f.getExecutor)
        // busy holds while the recording is switched to the new order.
        assertTrue(f.busy)
        assertTrue("restarts under the new order", waitFor(3000) { f.currentFilePath?.contains("ORD0002") == true })
        waitFor(1000) { false }
        // Clears the faked recording so the repeat rule below meets no running one.
        f.isRecording.set(false)

        // no_repeat_record: an order already holding a folder today is refused.
        settings().edit().putBoolean("no_repeat_record", true).commit()
        // A folder named after the order, holding a file, in today's date directory makes the
        // order count as recorded today.
        File(File(CameraUiUtils.getDateDir(app), "ORD0009").apply { mkdirs() }, "a.mp4").writeText("x")
        age(11000)
        handler.onCodeFound("ORD0009")
        assertEquals("该单号今天已录制过", ShadowToast.getTextOfLatestToast())
        assertFalse(f.currentFilePath.orEmpty().contains("ORD0009"))

        // While activation is needed the code is dropped.
        app.getSharedPreferences("galneto_auth", 0).edit().clear().commit()
        age(11000)
        handler.onCodeFound("ORD0010")
        assertEquals(app.getString(R.string.scan_paused_reauth), ShadowToast.getTextOfLatestToast())
        // getExecutor stays at ORD0009, so ORD0010 was dropped without changing it.
        assertEquals("ORD0009", f.getExecutor)
    }
}
