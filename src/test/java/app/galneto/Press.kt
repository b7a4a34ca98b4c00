/*
 * Fails the test, naming the view's id entry, unless the view is shown; otherwise clicks it.
 */
package app.galneto

import android.view.View
import org.junit.Assert.assertTrue

/** Presses a control as its user can: only one that is shown on the screen. */
fun press(view: View) {
    assertTrue("${view.resources.getResourceEntryName(view.id)} is not shown", view.isShown)
    view.performClick()
}
