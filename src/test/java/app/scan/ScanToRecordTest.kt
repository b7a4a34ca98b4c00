package app.scan

import android.Manifest
import android.os.Looper
import app.auth2.AuthManager
import app.auth2.SecurityUtils
import com.google.zxing.BarcodeFormat
import com.miriza.sellerhelper.MainActivity
import com.miriza.sellerhelper.R
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import usbcamera.UsbCameraDevice

@RunWith(RobolectricTestRunner::class)
class ScanToRecordTest {
    private val app = RuntimeEnvironment.getApplication()

    @After fun tearDown() { UsbCameraDevice.reset() }

    private fun settle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun explore() {
        val e = app.getSharedPreferences("galneto_auth", 0).edit()
        AuthManager.putEncrypted(app, e, "order_sn", "SN1")
        AuthManager.putEncrypted(app, e, "verified_at", SecurityUtils.currentDate())
        e.commit()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val f = activity.cameraFragment
        org.robolectric.shadows.ShadowLog.stream = System.out
        activity.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.navigation_camera
        settle(300)
        println("EXPLORE0 hidden=${f.isHidden}")
        val device = UsbCameraDevice.attach(app)
        settle(3000)
        println("EXPLORE mode=${f.cameraMode} opened=${f.cameraOpened} frames=${device.framesDelivered} healthy=${f.healthy} rec=${f.recording3.get()}")
        device.showCode(BarcodeFormat.CODE_128, "YT1234567890")
        settle(4000)
        println("EXPLORE2 mode=${f.cameraMode} rec=${f.recording3.get()} name=${f.customFileName} submitted=${f.frameCountA} status=${f.barcodeScanner?.debugStatus()} last=${f.getExecutor}")
        controller.pause().stop().destroy()
    }
}
