/*
 * Handles taps on the authorization screen, choosing by the fixed action code: 0 closes the
 * activity, 1 copies the shown machine ID to the clipboard and confirms with a toast, and any
 * other value starts background registration with the trimmed authorization code, handing the
 * result to a ScanAndAuthHandler.
 */
package app.auth

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import app.auth2.AuthManager
import app.camera.util.CameraUiUtils
import com.miriza.sellerhelper.ui.auth.AuthActivity

class AuthClickListener(
    private val activity: AuthActivity,
    private val action: Int
) : View.OnClickListener {

    override fun onClick(v: View) {
        when (action) {
            0 -> activity.finish()
            1 -> {
                val cm = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                cm.setPrimaryClip(ClipData.newPlainText("machine_id", activity.tvMachine.text))
                CameraUiUtils.showToast(activity, "用户ID已复制", false)
            }

            else -> {
                val sn = activity.etOrderSn.text.toString().trim()
                // A blank or whitespace-only entry such as "  " trims to empty and stops here with
                // an error status, so setVerifying is never turned on for it.
                if (sn.isEmpty()) {
                    activity.showStatus("请输入授权码", isError = true)
                    return
                }
                activity.setVerifying(true)
                AuthManager.registerInBackground(
                    activity,
                    sn,
                    ScanAndAuthHandler(activity, 0)
                )
            }
        }
    }
}
