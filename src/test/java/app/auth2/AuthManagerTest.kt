/*
 * Robolectric tests for AuthManager's activation, its local state checks, stored-value encryption
 * and the camera model allowlist. Before each test a LicenceServer is started on the port of the
 * app's auth_server_url resource, so the app's requests reach it, and it is stopped afterwards.
 * awaitResult turns the callback-based calls into a blocking result by running the main looper
 * until the callback fires. The state tests write the galneto_auth preferences directly through
 * AuthManager.putEncrypted and then read the verdicts back.
 */
package app.auth2

import android.content.Context
import org.robolectric.RuntimeEnvironment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import server.LicenceServer
import java.net.URI

@RunWith(RobolectricTestRunner::class)
class AuthManagerTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    /**
     * This is the same preference file the app uses, so values written here are the ones
     * AuthManager reads.
     */
    private val prefs get() = ctx.getSharedPreferences("galneto_auth", 0)
    private var server: LicenceServer? = null

    @Before
    fun startLicenceServer() {
        // java.net.URI gives -1 when the URL has no explicit port, so the resource is expected to
        // carry one.
        val port = URI(ctx.getString(com.miriza.sellerhelper.R.string.auth_server_url)).port
        server = LicenceServer(port).also { it.start() }
    }

    @After
    fun stopLicenceServer() {
        server?.stop()
    }

    /**
     * Gives up after 15 s with an AssertionError when no answer arrives.
     */
    private fun awaitResult(call: ((ActivationResult) -> Any?) -> Unit): ActivationResult {
        var result: ActivationResult? = null
        // The callback only stores its argument; the loop below waits for it to be set.
        call { result = it }
        val deadline = System.currentTimeMillis() + 15000
        while (result == null && System.currentTimeMillis() < deadline) {
            // Results posted to the main looper are delivered only when the test idles it, so the
            // loop alternates idling with short sleeps that let background work go on.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return result ?: throw AssertionError("no answer from AuthManager")
    }

    /** Writes the activated state the way the app stores it after a server confirmation. */
    private fun storeActivated(verifiedAt: String, maxSeen: String = verifiedAt, expire: String? = null) {
        // Writing the same keys again replaces the earlier values, which is how
        // activationStateRules changes one rule at a time. maxSeen defaults to verifiedAt, and
        // auth_expire is written only when given.
        val editor = prefs.edit()
        AuthManager.putEncrypted(ctx, editor, "order_sn", "SN20261215")
        AuthManager.putEncrypted(ctx, editor, "verified_at", verifiedAt)
        AuthManager.putEncrypted(ctx, editor, "max_seen_date", maxSeen)
        if (expire != null) AuthManager.putEncrypted(ctx, editor, "auth_expire", expire)
        // commit is synchronous, so the reads that follow see the new values.
        editor.commit()
    }

    @Test
    fun activationIsRefusedByTheLicenceServerAndNothingIsSaved() {
        // The test server refuses this code, so the result must be a refusal rather than a network
        // error.
        val r = awaitResult { AuthManager.registerInBackground(ctx, "ORDER-123", it) }
        assertFalse(r.activated)
        assertFalse(r.networkError)
        assertEquals("授权码未通过验证", r.msg)
        assertTrue(AuthManager.needsActivation(ctx))
        assertNull(AuthManager.getOrderSn(ctx))
        // auth_gen staying 0 and the missing order number show that a refused activation leaves
        // the stored state untouched.
        assertEquals(0, prefs.getInt("auth_gen", 0))
    }

    @Test
    fun unreachableServerIsANetworkError() {
        // With the server down the connection fails, which must be reported as networkError and
        // not as a refusal.
        server?.stop()
        val r = awaitResult { AuthManager.verify(ctx, "ORDER-123", it) }
        assertTrue(r.networkError)
        assertFalse(r.activated)
    }

    @Test
    fun activationStateRules() {
        // Dates are compared in the format SecurityUtils.currentDate produces, so today is taken
        // from it rather than written out.
        val today = SecurityUtils.currentDate()
        assertTrue("never activated", AuthManager.needsActivation(ctx))
        assertFalse(AuthManager.isAuthCodeValid(ctx))

        storeActivated(today)
        assertFalse(AuthManager.needsActivation(ctx))
        assertTrue(AuthManager.isAuthCodeValid(ctx))

        // auth_restricted is a plain boolean that overrides an otherwise valid activation. It is
        // cleared again so the next cases test only their own rule.
        prefs.edit().putBoolean("auth_restricted", true).commit()
        assertTrue("restricted by the server", AuthManager.needsActivation(ctx))
        prefs.edit().putBoolean("auth_restricted", false).commit()

        // A max_seen_date after today means the clock now reads earlier than a date already seen,
        // which both checks reject.
        storeActivated(today, maxSeen = "2999-01-01")
        assertTrue("clock turned back", AuthManager.needsActivation(ctx))
        assertFalse(AuthManager.isAuthCodeValid(ctx))

        // maxSeen falls back to today here, so only the past expiry date is left to make
        // activation needed.
        storeActivated(today, expire = "2000-01-01")
        assertTrue("expired", AuthManager.needsActivation(ctx))
    }

    @Test
    fun plainValuesAreEncryptedInPlace() {
        // Plain strings are written straight into the file, as unencrypted data looks before
        // encryptStoredValues runs. The quotes, commas and caret check that odd characters survive
        // the round trip.
        prefs.edit().putString("verified_at", "2026-12-01").putString("express_exp", "'A,B',^C").commit()
        AuthManager.encryptStoredValues(ctx)
        // The raw stored value changes while readPref still returns the plain date, so the value
        // was encrypted in place under the same key.
        assertNotEquals("2026-12-01", prefs.getString("verified_at", null))
        assertEquals("2026-12-01", AuthManager.readPref(ctx, prefs, "verified_at"))
        assertEquals("'A,B',^C", AuthManager.readEncrypted(ctx, prefs, "express_exp"))
    }

    @Test
    fun cameraModelAllowlist() {
        // With no allowed_models entry, every model passes.
        assertTrue("no list allows every model", AuthManager.isModelAllowed(ctx, "Any Cam", "0001"))
        val editor = prefs.edit()
        // The entries are separated by a comma, here with a space after it.
        AuthManager.putEncrypted(ctx, editor, "allowed_models", "HD Camera, 636B")
        editor.commit()
        // "HD Camera" is found inside "USB HD Camera", so a name that contains an entry passes.
        assertTrue(AuthManager.isModelAllowed(ctx, "USB HD Camera", "0001"))
        // "636b" matches the "636B" entry with no name given, so this match ignores case.
        assertTrue(AuthManager.matchesRestriction(ctx, null, "636b"))
        // A name that contains no entry, with an id that matches none, is refused.
        assertFalse(AuthManager.isModelAllowed(ctx, "Other", "0001"))
    }
}
