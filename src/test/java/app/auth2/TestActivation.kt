/*
 * Writes an encrypted order number and today's verification date into galneto_auth, so tests start
 * with the app activated.
 */
package app.auth2

import android.content.Context

/** Stores the activated state the way the app does: an order number, verified today, encrypted. */
fun activateForTest(app: Context) {
    val e = app.getSharedPreferences("galneto_auth", 0).edit()
    AuthManager.putEncrypted(app, e, "order_sn", "SN1")
    AuthManager.putEncrypted(app, e, "verified_at", SecurityUtils.currentDate())
    e.commit()
}
