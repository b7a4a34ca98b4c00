package app.galneto

import android.Manifest
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Looper
import app.auth2.AuthManager
import app.auth2.SecurityUtils
import app.camera.util.CameraUiUtils
import app.express.ExpressRepository
import com.miriza.sellerhelper.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

@RunWith(RobolectricTestRunner::class)
class BuiltInCameraTabTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun settle(ms: Long = 10000, until: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (!until() && System.currentTimeMillis() < end) { Thread.sleep(50); idle() }
        idle()
        return until()
    }

    private fun files(ext: String) =
        CameraUiUtils.getMediaDir(app).walkTopDown().filter { it.isFile && it.name.endsWith(ext) }.toList()

    /** The phone's H.264 encoder, as a device lists it; it passes the frames through. */
    private fun addAvcEncoder() {
        val name = "c2.test.avc.encoder"
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(true)
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
                .setIsEncoder(true)
                .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar))
                .build()).build())
        val size = 1920 * 1080 * 3 / 2
        ShadowMediaCodec.addEncoder(name, ShadowMediaCodec.CodecConfig(size, size) { input, output -> output.put(input) })
    }

    private fun startTab(): Pair<org.robolectric.android.controller.ActivityController<MainActivity>, UsbCameraFragment> {
        val e = app.getSharedPreferences("galneto_auth", 0).edit()
        AuthManager.putEncrypted(app, e, "order_sn", "SN1")
        AuthManager.putEncrypted(app, e, "verified_at", SecurityUtils.currentDate())
        e.commit()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        activity.showFragment(activity.cameraFragment)
        idle()
        return controller to activity.cameraFragment
    }

    @Test
    fun phoneCameraScansTakesPhotoAndRecords() {
        addAvcEncoder()
        val (controller, fragment) = startTab()
        fragment.openCamera()
        idle()
        assertEquals(ConnectionMode.BUILTIN, fragment.cameraMode)
        assertNotNull("use cases bound", fragment.cameraProvider)
        settle(3000) { false }
        println("DBG sp=" + fragment.scanProcessor + " bound=" + fragment.analysisBound + " frames=" + fragment.frameCount + " cam2=" + fragment.camera2 + " err=" + fragment.errorCount + " skip=" + fragment.shouldSkipScan() + " recOnly=" + fragment.recordOnlyBound + " hd=" + fragment.builtinHdRecording)
        assertTrue("analysis frames reach scanning", settle { fragment.lastFrame != null && fragment.lastFrameWidth > 0 })

        fragment.capture()
        assertTrue("photo written", settle { files(".jpg").isNotEmpty() })

        fragment.handleRecordClick(null)
        println("DBG0 r3=" + fragment.recording3.get() + " frec=" + fragment.builtInRecording + " t=" + org.robolectric.shadows.ShadowToast.getTextOfLatestToast()+ " fr=" + fragment.frameRate + " fh2=" + fragment.frameHeight2)
        settle(3000) { fragment.recording3.get() }
        println("DBG rec=" + fragment.recording + " cb=" + fragment.cameraBound + " toast=" + (org.robolectric.shadows.ShadowToast.getLatestToast()?.view as? android.widget.TextView)?.text + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + " frec=" + fragment.builtInRecording)
        assertTrue("recording", fragment.recording3.get())
        Thread.sleep(1500)
        val rec = fragment.builtInRecording!!
        fragment.handleRecordClick(null)
        settle(4000) { false }
        println("DBG2 r3=" + fragment.recording3.get() + " frec=" + fragment.builtInRecording + " mp4=" + files(".mp4").map { it.name + ":" + it.length() } + " fin=" + rec.finishing.get() + " n=" + rec.listeners.size + "/" + rec.rotationHint + " frames=" + rec.frameCount + " rec=" + rec.recording.get() + " mux=" + rec.muxerWrapper + " first=" + rec.firstFrameMillis + " last=" + rec.lastFrameMillis)
        assertTrue("recording stopped", settle(15000) { !fragment.recording3.get() && files(".mp4").isNotEmpty() })
        val mp4 = files(".mp4").single()
        assertTrue(mp4.length() > 0)
        assertTrue(settle { ExpressRepository.queryRecords(app, null, -1, null).size == 2 })
        val rows = ExpressRepository.queryRecords(app, null, -1, null)
        assertEquals(setOf(files(".jpg").single().absolutePath, mp4.absolutePath), rows.map { it.videoPath }.toSet())
        controller.pause().stop().destroy()
    }
}
