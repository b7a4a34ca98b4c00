/*
 * Shows this device's machine id and lets the user enter, paste and submit an authorization code.
 * Clicks go to AuthClickListener with an index per view (0 on btn_exit, 1 on btn_paste, 2 on
 * btn_activate), and text changes go to AuthTextWatcher; both receive this activity. The verifying
 * flag and idleLabel are shared state: setVerifying writes both, and refreshButtonState combines
 * the flag with the field's text to decide whether activation can be tapped. If a saved code
 * exists outside manage mode, a background check starts at once with a ScanAndAuthHandler.
 */
package com.miriza.sellerhelper.ui.auth

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import app.auth.AuthClickListener
import app.auth.AuthTextWatcher
import app.auth.BackPressCallback
import app.auth.ScanAndAuthHandler
import app.auth2.AuthManager
import com.miriza.sellerhelper.R
import e.i_2

/**
 * 授权激活页：展示本机机器码，输入授权码后激活。
 *  - 以 "force_mode" 打开时隐藏返回按钮，并注册返回键回调。
 *  - 以 "manage_mode" 打开时不自动用已保存的授权码重新验证，只显示提示。
 */
class AuthActivity : i_2() {

    /**
     * All views are assigned in onCreate after setContentView; reading any of them earlier throws
     * because they are lateinit.
     */
    lateinit var tvMachine: TextView

    lateinit var etOrderSn: EditText
    lateinit var tvStatus: TextView
    lateinit var btnActivate: TextView
    lateinit var progress: ProgressBar

    @JvmField var verifying = false
    /**
     * Caption the button returns to after verifying ends; it becomes the re-activate text once a
     * saved code is found.
     */
    var idleLabel = "确认激活"

    companion object {
        /** Read by the app's listeners before they touch this screen; no mode is kept in it. */
        @JvmField
        val DEFAULT_MODE = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_auth)
        tvMachine = findViewById(R.id.tv_machine)
        etOrderSn = findViewById(R.id.et_order_sn)
        tvStatus = findViewById(R.id.tv_status)
        btnActivate = findViewById(R.id.btn_activate)
        progress = findViewById(R.id.progress)
        tvMachine.text = AuthManager.getMachineId(this)

        AuthManager.encryptStoredValues(this)

        // 第二个参数区分是哪个按钮的点击
        findViewById<View>(R.id.btn_exit).setOnClickListener(AuthClickListener(this, 0))
        // A null intent or a missing extra both give false here, so force mode needs the extra set
        // to true.
        if (intent?.getBooleanExtra("force_mode", false) == true) {
            // 强制模式：隐藏返回按钮、去掉卡片的起始边距，并注册返回键回调
            findViewById<View>(R.id.btn_exit).visibility = View.GONE
            (findViewById<View>(R.id.card).layoutParams as LinearLayout.LayoutParams).setMarginStart(0)
            // Assigning the same params back makes the view request a new layout, so the changed
            // margin takes effect.
            findViewById<View>(R.id.card).layoutParams = findViewById<View>(R.id.card).layoutParams
            a().a(this, BackPressCallback(true))
        }

        findViewById<View>(R.id.btn_paste).setOnClickListener(AuthClickListener(this, 1))
        etOrderSn.addTextChangedListener(AuthTextWatcher(this))
        btnActivate.setOnClickListener(AuthClickListener(this, 2))

        // 预填上次保存的授权码，按钮改为「重新激活」；非管理模式下立即重新验证，管理模式只显示提示。
        val k = AuthManager.getOrderSn(this)?.takeIf { it.isNotBlank() }
        if (k != null) {
            etOrderSn.setText(k)
            // Puts the cursor after the prefilled code.
            etOrderSn.setSelection(k.length)
            idleLabel = "重新激活"
            btnActivate.text = idleLabel
            if (!isManageMode()) {
                // Verifying is switched on before the background call so the button is already
                // disabled while the check runs.
                setVerifying(true)
                AuthManager.registerInBackground(this, k, ScanAndAuthHandler(this, 0))
            } else {
                showStatus("可直接确认续期，或输入新的授权码重新激活", false)
            }
        }
    }

    /** 是否以管理模式（manage_mode）打开。 */
    fun isManageMode() = intent?.getBooleanExtra("manage_mode", false) ?: false

    /** verifying 态：开/关转圈、切换按钮文案，并联动按钮可用态 */
    fun setVerifying(on: Boolean) {
        verifying = on
        progress.visibility = if (on) View.VISIBLE else View.GONE
        btnActivate.text = if (on) "正在验证…" else idleLabel
        refreshButtonState()
    }

    /** 展示/清空状态提示（空白则隐藏）；isError 决定文字颜色。 */
    fun showStatus(msg: String?, isError: Boolean) {
        if (msg.isNullOrBlank()) {
            tvStatus.visibility = View.GONE
            tvStatus.text = ""
        } else {
            tvStatus.visibility = View.VISIBLE
            tvStatus.text = msg
            tvStatus.setTextColor(if (isError) getColor(R.color.link_blue) else getColor(R.color.warning_orange))
        }
    }

    /**
     * 激活按钮可用态：有输入且不在验证中时才可点；文字颜色固定为白色。
     */
    fun refreshButtonState() {
        // Trimming means input of only spaces counts as empty and keeps the button disabled.
        val hasInput = etOrderSn.text.toString().trim().isNotEmpty()
        val enabled = !verifying && hasInput
        btnActivate.isEnabled = enabled
        btnActivate.setTextColor(Color.WHITE)
    }
}
