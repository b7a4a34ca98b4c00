package app.auth2

/**
 * 授权服务器对激活/校验请求的答复。
 *  - activated：授权码有效，本机已激活。
 *  - invalidToken：本机时间与服务器相差过大（serverTime 为服务器时间）。
 *  - networkError：请求没有得到答复，msg 为失败原因。
 *  - msg/url：服务器的提示，以及可选的获取授权的地址。
 */
class ActivationResult(
    @JvmField val activated: Boolean = false,
    @JvmField val invalidToken: Boolean = false,
    @JvmField val serverTime: String? = null,
    @JvmField val msg: String? = null,
    @JvmField val networkError: Boolean = false,
    @JvmField val url: String? = null,
    /** 激活成功时服务器给出的到期日（yyyy-MM-dd），空为不限。 */
    @JvmField val expireDate: String? = null,
    /** 激活成功时允许的 USB 摄像头型号（逗号分隔，空为不限）。 */
    @JvmField val allowedModels: String? = null,
    /** 激活成功时下发的面单规则。 */
    @JvmField val expressRules: String? = null,
)
