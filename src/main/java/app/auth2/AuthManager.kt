/*
 * At start-up, init moves max_seen_date forward. Every read goes through readPref, which accepts
 * both the v1: encrypted form and plain text, and encryptStoredValues rewrites the plain values.
 * The two network calls run on fresh threads, share request, and post their results through one
 * main-looper Handler; only registerInBackground stores anything, through saveActivation, before
 * its callback runs. needsActivation and isAuthCodeValid combine the stored code, the verification
 * date, the restriction flag and datesValid. The cipher key is derived from getMachineId, so
 * anything that changes the machine id makes every encrypted value read back as null.
 */
package app.auth2

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Base64
import com.miriza.sellerhelper.R
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * 授权管理：本机机器码、授权码的激活与校验（授权服务器），以及保存在 galneto_auth 里的授权状态。
 * 授权状态的字符串值加密保存（以本机机器码派生的密钥），auth_restricted、auth_gen 等标志为明文。
 * 服务器地址取自资源 auth_server_url。
 */
object AuthManager {
    private const val PREFS = "galneto_auth"
    /**
     * Marks an encrypted value; a string without it is read as plain text by readPref and
     * converted by encryptStoredValues.
     */
    private const val ENC_PREFIX = "v1:"

    /** 加密保存的键。 */
    private val ENCRYPTED_KEYS = listOf("verified_at", "max_seen_date", "order_sn", "auth_expire", "allowed_models", "express_exp")

    @Volatile private var appContext: Context? = null
    @Volatile private var machineId: String? = null
    /**
     * Created on first use and bound to the main looper, so callbacks posted through it run on the
     * UI thread.
     */
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    private fun prefs(ctx: Context): SharedPreferences = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** 启动时调用：记下应用上下文，并把今天记入 max_seen_date（防止把系统时间往回调）。 */
    fun init(ctx: Context) {
        appContext = ctx.applicationContext
        val p = prefs(ctx)
        val today = SecurityUtils.currentDate()
        val maxSeen = readPref(ctx, p, "max_seen_date")
        // yyyy-MM-dd strings sort in date order, so > compares days. The stored value only moves
        // forward, and a value that fails to decrypt reads as null and is replaced by today.
        if (maxSeen == null || today > maxSeen) {
            val editor = p.edit()
            putEncrypted(ctx, editor, "max_seen_date", today)
            editor.apply()
        }
    }

    /** 本机机器码：由 ANDROID_ID 与机型派生，形如 XXXX-XXXX-XXXX-XXXX。 */
    @SuppressLint("HardwareIds")
    @JvmStatic
    fun getMachineId(ctx: Context): String {
        machineId?.let { return it }
        val p = prefs(ctx)
        // Fallback order: a non-blank ANDROID_ID, else the saved machine_seed, else a new random
        // UUID that is saved as the seed so later launches derive the same id.
        val androidId = runCatching {
            Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID)
        }.getOrNull()?.takeIf { it.isNotBlank() } ?: p.getString("machine_seed", null) ?: UUID.randomUUID().toString().also {
            p.edit().putString("machine_seed", it).apply()
        }
        // The hash covers the id, manufacturer and model joined by |, and each of the 32 digest
        // bytes becomes two uppercase hex digits.
        val hex = sha256("$androidId|${Build.MANUFACTURER}|${Build.MODEL}").joinToString("") { "%02X".format(it) }
        // Keeps the first 16 hex digits in groups of four, so ABCDEF0123456789… becomes
        // ABCD-EF01-2345-6789.
        return hex.take(16).chunked(4).joinToString("-").also { machineId = it }
    }

    /** 已保存的授权码（订单号）；null 或空表示从未激活。 */
    @JvmStatic
    fun getOrderSn(ctx: Context): String? = readPref(ctx, prefs(ctx), "order_sn")

    @JvmStatic
    fun getActivationCode(ctx: Context): String? = getOrderSn(ctx)

    @JvmStatic
    fun getSavedCode(ctx: Context): String? = getOrderSn(ctx)?.takeIf { it.isNotBlank() }

    /** 读取 galneto_auth 里的一个值：加密的解密后返回，明文原样返回，解不开为 null。 */
    @JvmStatic
    fun readPref(ctx: Context, prefs: SharedPreferences, key: String): String? {
        val raw = prefs.getString(key, null) ?: return null
        if (!raw.startsWith(ENC_PREFIX)) return raw
        // Bad Base64, a too-short array, a changed key or a tag mismatch all throw inside
        // runCatching and give null.
        return runCatching {
            // The decoded bytes are a 12-byte IV followed by the ciphertext and a 16-byte tag: a
            // 3-byte value takes 12 + 3 + 16 = 31 bytes, which is 44 Base64 characters.
            val data = Base64.decode(raw.substring(ENC_PREFIX.length), Base64.NO_WRAP)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, key(ctx), GCMParameterSpec(128, data, 0, 12))
            String(cipher.doFinal(data, 12, data.size - 12), Charsets.UTF_8)
        }.getOrNull()
    }

    @JvmStatic
    fun readEncrypted(ctx: Context, prefs: SharedPreferences, key: String): String? = readPref(ctx, prefs, key)

    /** 把 value 加密后写入 editor（调用方负责 apply/commit）。 */
    @JvmStatic
    fun putEncrypted(ctx: Context, editor: SharedPreferences.Editor, key: String, value: String) {
        // Every write gets a new random IV, since GCM needs an IV that is never repeated under one
        // key; the same value written twice gives different strings.
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key(ctx), GCMParameterSpec(128, iv))
        val data = iv + cipher.doFinal(value.toByteArray(Charsets.UTF_8))
        editor.putString(key, ENC_PREFIX + Base64.encodeToString(data, Base64.NO_WRAP))
    }

    /** 把旧版本明文保存的授权值改为加密保存。 */
    @JvmStatic
    fun encryptStoredValues(ctx: Context) {
        val p = prefs(ctx)
        val editor = p.edit()
        var changed = false
        for (k in ENCRYPTED_KEYS) {
            val raw = p.getString(k, null) ?: continue
            if (!raw.startsWith(ENC_PREFIX)) {
                putEncrypted(ctx, editor, k, raw)
                changed = true
            }
        }
        if (changed) editor.apply()
    }

    /** 是否需要（重新）激活：从未激活、被服务器限制、系统时间被回调或授权已到期。 */
    @JvmStatic
    fun needsActivation(ctx: Context): Boolean {
        val p = prefs(ctx)
        // Checks in order: no verification date, then a server restriction, then datesValid. A
        // verified_at that no longer decrypts also counts as missing.
        if (readPref(ctx, p, "verified_at").isNullOrBlank()) return true
        if (p.getBoolean("auth_restricted", false)) return true
        return !datesValid(ctx, p)
    }

    @JvmStatic
    fun isActivated(ctx: Context): Boolean = !needsActivation(ctx)

    /** 离线时本地保存的授权码是否仍有效（有授权码、未到期、时间未回调）。 */
    @JvmStatic
    fun isAuthCodeValid(ctx: Context): Boolean {
        val p = prefs(ctx)
        // Unlike needsActivation, this does not consult verified_at or auth_restricted: a stored
        // code and valid dates are enough.
        return !getOrderSn(ctx).isNullOrBlank() && datesValid(ctx, p)
    }

    private fun datesValid(ctx: Context, p: SharedPreferences): Boolean {
        val today = SecurityUtils.currentDate()
        val maxSeen = readPref(ctx, p, "max_seen_date")
        // A today earlier than the latest day seen means the clock was set back, and that fails
        // whatever the expiry.
        if (maxSeen != null && today < maxSeen) return false
        val expire = readPref(ctx, p, "auth_expire")
        // A blank or missing expiry means no limit; the expiry day itself still passes because the
        // test is <=.
        return expire.isNullOrBlank() || today <= expire
    }

    /** 授权状态的自检说明（写日志用，授权码只留首尾）。 */
    @JvmStatic
    fun describeState(ctx: Context): String {
        val p = prefs(ctx)
        val sn = getOrderSn(ctx)
        // Null shows -, codes of five characters or fewer show ***, and longer codes keep the
        // first three and last two characters, so ABCDEFGH shows ABC***GH.
        val masked = if (sn == null) "-" else if (sn.length <= 5) "***" else sn.take(3) + "***" + sn.takeLast(2)
        return "sn=$masked verified_at=${readPref(ctx, p, "verified_at") ?: "-"} max_seen=${readPref(ctx, p, "max_seen_date") ?: "-"}" +
            " expire=${readPref(ctx, p, "auth_expire") ?: "-"} restricted=${p.getBoolean("auth_restricted", false)}" +
            " gen=${p.getInt("auth_gen", 0)} today=${SecurityUtils.currentDate()}"
    }

    /** USB 摄像头型号是否在授权范围内：未限定型号时都允许；否则按产品名包含或 PID 相等匹配。 */
    @JvmStatic
    fun isModelAllowed(ctx: Context, product: String?, pidHex: String): Boolean {
        val allowed = allowedModels(ctx)
        if (allowed.isEmpty()) return true
        // Both tests ignore case: with allowed models AB12 and Cam X, pid ab12 matches, and so
        // does product USB cam x HD.
        return allowed.any { m ->
            m.equals(pidHex, ignoreCase = true) || (product != null && product.contains(m, ignoreCase = true))
        }
    }

    @JvmStatic
    fun matchesRestriction(ctx: Context, product: String?, pidHex: String): Boolean = isModelAllowed(ctx, product, pidHex)

    /** 授权允许的型号说明。 */
    @JvmStatic
    fun describeAllowed(ctx: Context): String = allowedModels(ctx).joinToString(",").ifEmpty { "不限" }

    @JvmStatic
    fun getCamera(ctx: Context): String = describeAllowed(ctx)

    /**
     * Splits on commas, trims and drops empty pieces, so " A, ,B " gives [A, B] and an unset value
     * gives an empty list.
     */
    private fun allowedModels(ctx: Context): List<String> =
        readPref(ctx, prefs(ctx), "allowed_models").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }

    /**
     * 用授权码向服务器激活（后台线程）；激活成功时保存授权状态并递增 auth_gen。
     * 结果在主线程交给 callback。
     */
    @JvmStatic
    fun registerInBackground(ctx: Context, code: String, callback: (ActivationResult) -> Any?) {
        val app = ctx.applicationContext
        Thread({
            val r = request(app, "activate", code)
            // The state is saved with commit before the post, so the callback already sees it; a
            // failed answer stores nothing.
            if (r.activated) saveActivation(app, code, r)
            mainHandler.post { callback(r) }
        }, "auth-activate").start()
    }

    /** 启动时静默校验已保存的授权码（后台线程）；结果在主线程交给 callback，由它决定是否采用。 */
    @JvmStatic
    fun verify(ctx: Context, code: String, callback: (ActivationResult) -> Any?) {
        val app = ctx.applicationContext
        Thread({
            val r = request(app, "verify", code)
            mainHandler.post { callback(r) }
        }, "auth-verify").start()
    }

    private fun saveActivation(ctx: Context, code: String, r: ActivationResult) {
        val p = prefs(ctx)
        val today = SecurityUtils.currentDate()
        val editor = p.edit()
        putEncrypted(ctx, editor, "order_sn", code)
        putEncrypted(ctx, editor, "verified_at", today)
        // Overwritten with today even when a later day had been seen, so activation restarts the
        // set-back check.
        putEncrypted(ctx, editor, "max_seen_date", today)
        // Missing server fields are stored as empty strings, which the readers treat as no expiry
        // and any model.
        putEncrypted(ctx, editor, "auth_expire", r.expireDate.orEmpty())
        putEncrypted(ctx, editor, "allowed_models", r.allowedModels.orEmpty())
        putEncrypted(ctx, editor, "express_exp", r.expressRules.orEmpty())
        editor.putBoolean("auth_restricted", false)
        editor.remove("auth_restrict_reason")
        editor.remove("auth_restrict_gen")
        editor.putInt("auth_gen", p.getInt("auth_gen", 0) + 1)
        editor.commit()
    }

    /** POST 到授权服务器 /api/<action>，答复为 JSON；没有答复时为 networkError。 */
    private fun request(ctx: Context, action: String, code: String): ActivationResult {
        // Each value is URL-encoded and the five pairs are joined by &, so a code A+B is sent as
        // code=A%2BB&machine_id=…
        val body = mapOf(
            "code" to code,
            "machine_id" to getMachineId(ctx),
            "package" to ctx.packageName,
            "model" to (Build.MODEL ?: ""),
            "sdk" to Build.VERSION.SDK_INT.toString(),
        ).entries.joinToString("&") { (k, v) -> "$k=${URLEncoder.encode(v, "UTF-8")}" }
        val text = try {
            // Trailing slashes on the resource value are trimmed, so exactly one slash comes
            // before api and the action.
            val conn = URL(ctx.getString(R.string.auth_server_url).trimEnd('/') + "/api/" + action).openConnection() as HttpURLConnection
            try {
                conn.requestMethod = "POST"
                conn.connectTimeout = 10000
                conn.readTimeout = 10000
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                // A status of 400 or above reads the error stream, which can be null and then
                // gives an empty string.
                val stream = if (conn.responseCode < 400) conn.inputStream else conn.errorStream
                stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            } finally {
                conn.disconnect()
            }
        } catch (e: IOException) {
            return ActivationResult(networkError = true, msg = e.message ?: e.javaClass.simpleName)
        }
        // Empty or non-JSON text, including an error status with no body, becomes networkError
        // with a fixed message.
        val json = runCatching { JSONObject(text) }.getOrNull()
            ?: return ActivationResult(networkError = true, msg = "服务器答复无法识别")
        fun str(name: String) = json.optString(name, "").takeIf { it.isNotBlank() }
        return ActivationResult(
            activated = json.optBoolean("activated", false),
            invalidToken = json.optBoolean("invalid_token", false),
            serverTime = str("server_time"),
            msg = str("msg"),
            url = str("url"),
            expireDate = str("expire"),
            allowedModels = str("models"),
            expressRules = str("express_exp"),
        )
    }

    /**
     * SHA-256 of a fixed prefix and the machine id gives 32 bytes, an AES-256 key; changing either
     * part leaves the stored values unreadable.
     */
    private fun key(ctx: Context) = SecretKeySpec(sha256("galneto_auth|" + getMachineId(ctx)), "AES")

    private fun sha256(s: String): ByteArray = MessageDigest.getInstance("SHA-256").digest(s.toByteArray(Charsets.UTF_8))
}
