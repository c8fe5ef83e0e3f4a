/*
 * Switches status bar icons between dark and light by picking a strategy from the ROM type that
 * RomUtils reports. There are three strategies: MIUI window extra flags reached by reflection, a
 * Flyme flag bit in the window attributes, or the standard system UI visibility flags on the decor
 * view. setStatusBarDarkMode dispatches to one of them. The ROM-specific paths first lay down base
 * layout flags with setBaseSystemUi, then fall back to setSystemUiDarkMode when reflection throws.
 * Every path writes decorView.systemUiVisibility by assignment rather than by OR, so whichever
 * write comes last decides the final flags.
 */
package cn.lanrivio.sdk.statusbar

import android.app.Activity
import android.os.Build
import android.view.View
import android.view.WindowManager
import cn.lanrivio.sdk.rom.RomUtils

/**
 * Sets the status bar and navigation bar icon mode, using the ROM specific
 * APIs of MIUI and Flyme where needed.
 */
@Suppress("DEPRECATION")
object StatusBarUtils {

    /**
     * Set the status bar dark icon mode through the MIUI window flags.
     */
    private fun setMiuiDarkMode(
        activity: Activity,
        isDarkStatusIcon: Boolean,
        isDarkNavIcon: Boolean,
        isFullscreen: Boolean,
        darkMode: Boolean
    ): Boolean {
        // Base layout flags go first. The reflective MIUI call below touches the window extra
        // flags, not the visibility flags, so these stay in place unless the fallback overwrites
        // them.
        setBaseSystemUi(activity, isDarkStatusIcon, isDarkNavIcon)
        val clazz = activity.window.javaClass
        return try {
            val layoutParams = Class.forName("android.view.MiuiWindowManager\$LayoutParams")
            // The flag is a static field, so the object passed to getInt is ignored.
            val darkModeFlag = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE").getInt(layoutParams)
            val method = clazz.getMethod(
                "setExtraFlags",
                Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType
            )
            // setExtraFlags takes a value and a mask. Passing the flag as the mask changes only
            // that bit: it is set when darkMode is true and cleared to 0 otherwise.
            method.invoke(activity.window, if (darkMode) darkModeFlag else 0, darkModeFlag)
            true
        } catch (e: Exception) {
            // Any reflection failure, such as the class, field or method being absent, falls back
            // to the visibility flags and reports false.
            setSystemUiDarkMode(activity, isDarkStatusIcon, isDarkNavIcon, isFullscreen, darkMode)
            false
        }
    }

    /**
     * Set the status bar dark icon mode through the Flyme window flags.
     */
    private fun setMeizuDarkMode(
        activity: Activity?,
        isDarkStatusIcon: Boolean,
        isDarkNavIcon: Boolean,
        isFullscreen: Boolean,
        darkMode: Boolean
    ): Boolean {
        // A null activity does nothing and returns false.
        var result = false
        if (activity != null) {
            setBaseSystemUi(activity, isDarkStatusIcon, isDarkNavIcon)
            try {
                val lp = activity.window.attributes
                val darkFlag = WindowManager.LayoutParams::class.java
                    .getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON")
                val meizuFlags = WindowManager.LayoutParams::class.java
                    .getDeclaredField("meizuFlags")
                darkFlag.isAccessible = true
                meizuFlags.isAccessible = true
                val bit = darkFlag.getInt(null)
                val value = meizuFlags.getInt(lp)
                // For example, with value 0b0100 and bit 0b0010, dark mode gives 0b0110 and light
                // mode gives 0b0100, so the other Meizu bits are kept.
                val newValue = if (darkMode) {
                    value or bit
                } else {
                    value and bit.inv()
                }
                meizuFlags.setInt(lp, newValue)
                // Assigning the attributes back is what makes the window apply the changed flags.
                activity.window.attributes = lp
                result = true
                // On Flyme 7 and later, the visibility flags are also applied after the Meizu bit,
                // and the result stays true either way.
                if (RomUtils.getMeizuVersion() >= 7) {
                    setSystemUiDarkMode(activity, isDarkStatusIcon, isDarkNavIcon, isFullscreen, darkMode)
                }
            } catch (e: Exception) {
                // On failure, result stays false and the visibility flags are used instead.
                setSystemUiDarkMode(activity, isDarkStatusIcon, isDarkNavIcon, isFullscreen, darkMode)
            }
        }
        return result
    }

    /**
     * Set the dark mode of the status bar through the system UI visibility flags.
     */
    private fun setSystemUiDarkMode(
        activity: Activity,
        isDarkStatusIcon: Boolean,
        isDarkNavIcon: Boolean,
        isFullscreen: Boolean,
        darkMode: Boolean
    ) {
        // In fullscreen mode the icon choice is combined with layout flags so content can draw
        // under the bars. The dark-status with light-nav combination matches no branch and leaves
        // the flags unchanged.
        if (isFullscreen) {
            try {
                val window = activity.window
                val sdkInt = Build.VERSION.SDK_INT
                if (sdkInt < Build.VERSION_CODES.LOLLIPOP) {
                    return
                }
                if (isDarkStatusIcon && isDarkNavIcon) {
                    // LIGHT_STATUS_BAR, which gives dark icons, exists only from Marshmallow. On
                    // older versions, or when darkMode is false, only the layout flags are
                    // written.
                    if (darkMode && sdkInt >= Build.VERSION_CODES.M) {
                        window.decorView.systemUiVisibility =
                            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        return
                    }
                    window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    return
                }
                if (!isDarkStatusIcon && !isDarkNavIcon) {
                    if (darkMode && sdkInt >= Build.VERSION_CODES.M) {
                        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        return
                    }
                    window.decorView.systemUiVisibility =
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    return
                }
                // This produces the same flags as the both-light branch above.
                if (!isDarkStatusIcon && isDarkNavIcon) {
                    if (darkMode && sdkInt >= Build.VERSION_CODES.M) {
                        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        return
                    }
                    window.decorView.systemUiVisibility =
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    return
                }
            } catch (e: Exception) {
                // Failures are ignored.
            }
            return
        }
        // Outside fullscreen, this assignment replaces every earlier flag, including the layout
        // flags from setBaseSystemUi.
        try {
            val decorView = activity.window.decorView
            if (darkMode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                return
            }
            // SYSTEM_UI_FLAG_VISIBLE is 0, so this clears all visibility flags and leaves light
            // icons.
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
        } catch (e: Exception) {
            // Failures are ignored.
        }
    }

    /**
     * Set the base system UI layout flags.
     */
    private fun setBaseSystemUi(activity: Activity, isDarkStatusIcon: Boolean, isDarkNavIcon: Boolean) {
        // The branches mirror the fullscreen layout flags of setSystemUiDarkMode without the
        // light-status bit. Dark status with light nav matches none and leaves the flags as they
        // were.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (isDarkStatusIcon && isDarkNavIcon) {
                activity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            } else if (!isDarkStatusIcon && !isDarkNavIcon) {
                activity.window.decorView.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            } else if (!isDarkStatusIcon && isDarkNavIcon) {
                activity.window.decorView.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            }
        }
    }

    /**
     * Set the status bar mode and the navigation bar mode for the current ROM.
     */
    fun setStatusBarDarkMode(
        activity: Activity,
        isDarkStatusIcon: Boolean,
        isDarkNavIcon: Boolean,
        isFullscreen: Boolean,
        darkMode: Boolean
    ) {
        // Per the labels, ROM type 1 is handled as MIUI and 2 as Flyme. Any value other than 1, 2
        // or 3 changes nothing.
        when (RomUtils.getRomType()) {
            // MIUI
            1 -> if (RomUtils.getMiuiVersion() >= 7) {
                // MIUI 7 and later use the standard flags. Older versions take the reflective
                // path, which itself falls back to these flags on failure.
                setSystemUiDarkMode(activity, isDarkStatusIcon, isDarkNavIcon, isFullscreen, darkMode)
            } else {
                setMiuiDarkMode(activity, isDarkStatusIcon, isDarkNavIcon, isFullscreen, darkMode)
            }
            // Flyme
            2 -> setMeizuDarkMode(activity, isDarkStatusIcon, isDarkNavIcon, isFullscreen, darkMode)
            3 -> setSystemUiDarkMode(activity, isDarkStatusIcon, isDarkNavIcon, isFullscreen, darkMode)
        }
    }
}
