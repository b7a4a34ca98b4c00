/*
 * Checks the Wi-Fi query tab of MainActivity end to end. The toggle must request WifiQueryService,
 * and the tab must then show a URL with the service's real port. That port must answer a plain
 * HTTP request with HTML, and a second click must request a stop and restore the tab. Robolectric
 * only records service starts and stops, so the test builds and destroys the service itself from
 * the recorded intent.
 */
package wifi

import app.auth2.activateForTest
import android.Manifest
import android.os.Looper
import android.view.View
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.miriza.sellerhelper.MainActivity
import com.miriza.sellerhelper.R
import com.miriza.sellerhelper.web.WifiQueryService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ContextHostTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun wifiTabButtonStartsServiceShowsUrlAndStopsIt() {
        activateForTest(app)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Kept nullable so finally destroys the service only if the test has not already done so.
        var service: org.robolectric.android.controller.ServiceController<WifiQueryService>? = null
        try {
            val activity = controller.get()
            // Setting selectedItemId goes through the navigation listener, as a tap on that item
            // would.
            activity.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.navigation_query
            shadowOf(Looper.getMainLooper()).idle()
            val tab = activity.wifiQueryFragment
            assertTrue(tab.isVisible)
            assertEquals(app.getString(R.string.wifi_query_start), tab.toggleButton.text.toString())
            assertEquals(View.GONE, tab.urlText.visibility)

            tab.toggleButton.performClick()
            val intent = shadowOf(app).nextStartedService
            assertEquals(WifiQueryService::class.java.name, intent.component!!.className)
            // create, then startCommand with flags 0 and start id 1, runs onCreate and
            // onStartCommand on the recorded intent.
            service = Robolectric.buildService(WifiQueryService::class.java, intent).create().startCommand(0, 1)
            val port = service.get().httpServer!!.b!!.localPort
            assertTrue(WifiQueryService.running)

            // Advances the main-looper clock one second and runs what falls due, so delayed
            // updates in the tab are applied.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            assertEquals(View.VISIBLE, tab.urlText.visibility)
            // matches needs the whole text: with port 8080, a host followed by :8080 passes, but a
            // trailing slash would fail.
            assertTrue(tab.urlText.text.toString(), Regex("http://.+:$port").matches(tab.urlText.text))
            assertEquals(app.getString(R.string.wifi_query_stop), tab.toggleButton.text.toString())
            // A real socket to the loopback address, outside Robolectric, proves the server
            // answers at its root path.
            val page = URL("http://127.0.0.1:$port/").openConnection() as HttpURLConnection
            assertEquals(200, page.responseCode)
            assertTrue(page.contentType.startsWith("text/html"))
            page.disconnect()

            tab.toggleButton.performClick()
            assertEquals(WifiQueryService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
            service.destroy()
            // Cleared so the finally block does not destroy the service a second time.
            service = null
            assertFalse(WifiQueryService.running)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            assertEquals(View.GONE, tab.urlText.visibility)
            assertEquals(app.getString(R.string.wifi_query_start), tab.toggleButton.text.toString())
        } finally {
            service?.destroy()
            controller.pause().stop().destroy()
        }
    }
}
