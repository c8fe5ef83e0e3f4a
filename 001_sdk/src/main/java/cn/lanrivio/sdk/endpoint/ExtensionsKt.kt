/*
 * Small stateless extension helpers used across the SDK. They cover text normalization through
 * RequestHelper, trimming a StringBuilder, formatting bytes as hex, orientation and density
 * conversion, and View enabled, visibility and keyboard shortcuts. The density helpers read the
 * system Resources display metrics, not the metrics of a Context.
 */
package cn.lanrivio.sdk.endpoint

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.util.TypedValue
import android.view.View
import android.view.inputmethod.InputMethodManager
import cn.lanrivio.sdk.network.RequestHelper
import cn.lanrivio.sdk.util.LogHelper
import cn.lanrivio.sdk.util2.UuidHelper
import java.util.Locale

internal fun String.normalizeText(): String {
    return RequestHelper.buildUrl(this)
}

/**
 * Throws when count is larger than the current length. A negative count is clamped to zero, so
 * nothing is deleted.
 */
internal fun StringBuilder.dropLastChars(count: Int): StringBuilder {
    if (length < count) throw StringIndexOutOfBoundsException(count)
    return delete(length - count.coerceAtLeast(0), length)
}

/**
 * Each byte yields two characters from UuidHelper.hexDigits, high nibble first, each indexed by a
 * value from 0 to 15. No separators are added.
 */
internal fun ByteArray.toHexString(): String {
    val builder = StringBuilder()

    @Suppress("AvoidFor")
    for (index in indices) {
        val first = UuidHelper.hexDigits.get(this[index].toInt().shr(4).and(0xf))
        builder.append(first)
        val second = UuidHelper.hexDigits.get(this[index].toInt().and(0xf))
        builder.append(second)
    }

    return builder.toString()
}

internal fun ByteArray.toHexColonString(): String {
    val builder = StringBuilder()

    @Suppress("AvoidFor")
    for (index in indices) {
        // Integer.toHexString sign-extends negative bytes, so -1 becomes "ffffffff" and only its
        // last two digits are kept. A single digit gets a leading zero, so 10 becomes "0A". Colons
        // go only between bytes, so {1, -1} gives "01:FF".
        var hex = Integer.toHexString(this[index].toInt())
        val length = hex.length
        if (length == 1) {
            hex = "0$hex"
        }
        if (length > 2) {
            hex = hex.substring(length - 2, length)
        }
        builder.append(hex.uppercase(Locale.ROOT))
        if (index < this.lastIndex) {
            builder.append(':')
        }
    }

    return builder.toString()
}

/**
 * Logs the context and orientation on every call before comparing.
 */
internal fun Context.isLandscape(): Boolean {
    val orientation = resources.configuration.orientation
    val message = "isLandScape:context: $this orientation=$orientation"
    LogHelper.i(message)
    return orientation == Configuration.ORIENTATION_LANDSCAPE
}

internal fun dpToPx(dp: Float): Float {
    val displayMetrics = Resources.getSystem().displayMetrics
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics)
}

/**
 * Adding 0.5 before truncation rounds to the nearest dp. For example, 5 px at density 2.0 gives
 * 2.5 + 0.5 = 3.
 */
internal fun pxToDp(px: Int): Int {
    val display = Resources.getSystem().displayMetrics
    return (((px / display.density) + 0.5f).toInt())
}

internal fun String?.trimOrEmpty(): String {
    return this?.trim() ?: ""
}

// Truncates or pads to [length]; padding uses the receiver's last character, or [padChar] if it is empty.
internal fun String.padEndTruncated(length: Int, padChar: Char = '0'): String {
    val bounded = length.coerceAtLeast(0)
    val clipped = take(bounded)
    // The pad character comes from the whole receiver, not the clipped part. So "ab" to length 4
    // gives "abbb", and "" gives "0000".
    val padding = lastOrNull() ?: padChar
    return clipped.padEnd(bounded, padding)
}

internal fun View.disable() {
    isEnabled = false
}

internal fun View.enable() {
    isEnabled = true
}

internal fun View.hide() {
    visibility = View.GONE
}

internal fun View.show() {
    visibility = View.VISIBLE
}

internal fun View.hideKeyboard(context: Context) {
    // The safe cast means a missing or unexpected service simply skips hiding the keyboard.
    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
    imm?.hideSoftInputFromWindow(windowToken, 0)
}
