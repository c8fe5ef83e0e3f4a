package cn.lanrivio.sdk.util2

import android.content.Context
import android.content.res.Resources
import android.util.TypedValue
import android.view.View
import android.view.inputmethod.InputMethodManager
import cn.lanrivio.sdk.util2.UuidHelper
import cn.lanrivio.sdk.network.RequestHelper

internal fun String.buildUrl(): String = RequestHelper.buildUrl(this)

/**
 * Removes the last n characters in place and returns the same builder; n above length throws, and
 * a negative n removes nothing.
 */
internal fun StringBuilder.dropLast(n: Int): StringBuilder {
    if (n > length)
        throw StringIndexOutOfBoundsException(n)
    return delete(length - n.coerceAtLeast(0), length)
}

/**
 * Each byte becomes two characters from UuidHelper.hexDigits, high nibble first, so the result
 * is always twice the array size.
 */
fun ByteArray.bytesToHex() : String {
    val result = StringBuilder()

    forEach {
        val digits = UuidHelper.hexDigits
        val octet = it.toInt()
        // Masking with 0xF0 before the shift keeps a negative byte in 0..15; for 0xAB the indices
        // are 10 and 11.
        val firstIndex = (octet and 0xF0).ushr(4)
        val secondIndex = octet and 0x0F
        result.append(digits[firstIndex])
        result.append(digits[secondIndex])
    }
    return result.toString()
}

fun ByteArray.bytesToColonHex(): String {
    val builder: StringBuilder = StringBuilder()
    var i = 0
    val len = size
    while (i < len) {
        var hexStr = Integer.toHexString(elementAt(i).toInt())
        // A negative byte widens to a sign-extended Int, so -1 gives "ffffffff" and only the last
        // two characters are kept.
        hexStr = if (hexStr.length > 2) // take last two characters
            hexStr.substring(hexStr.length - 2) else  // pad with zeroes if needed
            hexStr.padStart( 2 , '0')
        builder.append(hexStr.uppercase())
        // Separators go only between bytes, so two bytes give "0A:FF" and an empty array gives "".
        if (i < len - 1) builder.append(':')
        i += 1
    }
    return builder.toString()
}

// Convert a dp (density-independent pixels) value to pixels
internal fun Float.dpToPx(): Float = TypedValue.applyDimension(
    TypedValue.COMPLEX_UNIT_DIP, this, Resources.getSystem().displayMetrics
)

// Convert pixels to a dp (density-independent pixels) value
internal fun Int.pxToDp(): Int = (this / Resources.getSystem().displayMetrics.density + 0.5f).toInt()

// Return the identity hash code (in hex format) of the object
internal fun Any.identityHex(): String = Integer.toHexString(System.identityHashCode(this))

internal fun String?.trimOrEmpty(): String = this?.trim() ?: ""

/**
 * An email as shown to the player and the game: the name keeps its first two characters and the
 * rest turns to stars, so "player01@mail.com" reads "pl******@mail.com". No "@" gives it back as it is.
 */
internal fun String?.maskEmail(): String {
    val email = trimOrEmpty()
    val at = email.indexOf('@')
    if (at < 0) return email
    val shown = minOf(2, at)
    return email.take(shown) + "*".repeat(at - shown) + email.substring(at)
}

internal fun View.gone() { visibility = View.GONE }
internal fun View.visible() { visibility = View.VISIBLE }
internal fun View.disable() { isEnabled = false }

internal fun View.enable() { isEnabled = true }

internal fun View.hideKeyboard(context: Context) {
    val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
    inputMethodManager?.hideSoftInputFromWindow(windowToken, 0)
}

// Cuts to the given length, or pads up to it with the string's last character (padChar when empty)
internal fun String.padEndTo(length: Int, padChar: Char = '0'): String {
    // A negative length is treated as zero, giving an empty string.
    val target = Math.max(0, length)
    return take(target).padEnd(target, lastOrNull() ?: padChar)
}
