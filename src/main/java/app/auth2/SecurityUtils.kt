/*
 * Formats today's date with one shared SimpleDateFormat that currentDate locks before use.
 */
package app.auth2

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 授权相关的日期工具：所有授权日期都按 yyyy-MM-dd 保存和比较。 */
object SecurityUtils {
    @JvmField
    val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)

    /** 今天的日期，格式同 [dateFormat]。 */
    @JvmStatic
    fun currentDate(): String = synchronized(dateFormat) { dateFormat.format(Date()) }
}
