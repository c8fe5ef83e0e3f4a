/*
 * Checks and requests Android runtime permissions for a fragment or activity. A launcher is
 * registered first with preparePermissionLauncher, which turns the platform's per-permission
 * result map into a Granted or Denied result for the callback. launchPermissions or
 * launchPermissionsAsync then narrow the requested names to those not yet held and start that
 * launcher. A permission counts as held only when the manifest requests it and it is granted, so
 * every check also queries the package manager. openAppSettings sends the user to the system page
 * for this app.
 */
package cn.lanrivio.sdk.util

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import cn.lanrivio.sdk.ads.SdkFeatureGate

object PermissionHelper {

    // Permissions launchPermissions has asked for; before its first request a permission shows no
    // rationale either, so only these can count as permanently denied.
    private val requestedPermissions = mutableSetOf<String>()

    // Permission check
    @JvmStatic
    fun Context.hasPermission(permission: String): Boolean {
        // The manifest check runs first and short-circuits, so an undeclared name reports false
        // without querying the grant state.
        return isPermissionDeclared(permission) &&
                ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
    }

    // Permission check
    @JvmStatic
    fun Context.hasPermissions(vararg permissions: String): Boolean {
        // An empty argument list returns false rather than the vacuous true that all() alone would
        // give.
        return permissions.isNotEmpty() && permissions.all { hasPermission(it) }
    }

    // Whether the permission is declared in the manifest
    private fun Context.isPermissionDeclared(permission: String): Boolean {
        return try {
            // GET_PERMISSIONS is needed for requestedPermissions to be filled in; the package
            // looked up is this app's own.
            val packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS)
            // requestedPermissions is null when the manifest requests nothing, which counts as not
            // declared.
            packageInfo.requestedPermissions?.contains(permission) ?: false
        } catch (e: PackageManager.NameNotFoundException) {
            // A lookup failure is logged and treated as undeclared, so hasPermission returns false
            // for that name.
            LogHelper.e("Failed to check permission declaration: ${e.message}")
            false
        }
    }

    // Get the permissions that are not declared in the manifest
    private fun Context.getUndeclaredPermissions(vararg permissions: String): List<String> {
        return permissions.filter { !isPermissionDeclared(it) }
    }

    // Callback receiving the permission request result
    fun interface PermissionCallback {
        fun onResult(result: PermissionResult)
    }

    // For permission request results, including denial reasons
    sealed class PermissionResult {
        object Granted : PermissionResult()
        /**
         * error defaults to null; the launchers in this object fill only deniedPermissions.
         */
        data class Denied(val deniedPermissions: List<String>, val error: String? = null) : PermissionResult()
    }

    // Prepare the permission requester, supporting callbacks to handle results
    @JvmStatic
    fun preparePermissionLauncher(
        fragment: Fragment,
        onResult: PermissionCallback
    ): ActivityResultLauncher<Array<String>> {
        LogHelper.i("Preparing permission launcher for fragment")
        // registerForActivityResult must be called before the fragment is started, such as in a
        // field initializer or onCreate; the returned launcher is what the launch methods take.
        return fragment.registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { results ->
            LogHelper.i("Launcher results: $results")
            // results maps each launched permission to whether it was granted; e.g. {CAMERA=true,
            // RECORD_AUDIO=false} gives Denied([RECORD_AUDIO]), and an all-true map gives Granted.
            // A dismissed request gives an empty map, which grants nothing: Denied([]).
            val denied = results.filter { !it.value }.keys.toList()
            onResult.onResult(if (denied.isEmpty() && results.isNotEmpty()) PermissionResult.Granted else PermissionResult.Denied(denied))
        }
    }

    // (activity version)
    @JvmStatic
    fun preparePermissionLauncher(
        activity: FragmentActivity,
        onResult: PermissionCallback
    ): ActivityResultLauncher<Array<String>> {
        LogHelper.i("Preparing permission launcher for activity")
        // Same conversion as the fragment overload, registered on the activity instead, with the
        // same requirement to register before it is started.
        return activity.registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { results ->
            LogHelper.i("Launcher results: $results")
            val denied = results.filter { !it.value }.keys.toList()
            onResult.onResult(if (denied.isEmpty() && results.isNotEmpty()) PermissionResult.Granted else PermissionResult.Denied(denied))
        }
    }

    // Request the permissions not yet granted, skipping permanently denied ones
    @JvmStatic
    fun launchPermissions(
        fragment: Fragment,
        launcher: ActivityResultLauncher<Array<String>>,
        vararg permissions: String
    ) {
        LogHelper.i("launchPermissions: permissions=${permissions.joinToString()}")

        // Below API 23 the method returns without launching, so the callback given to
        // preparePermissionLauncher is not invoked.
        if (!SdkFeatureGate.isAtLeastMarshmallow()) {
            LogHelper.i("API < 23, permissions granted by default")
            return  // API < 23, permission requests were not needed, considered granted
        }

        // Only a Context is needed for the manifest and grant checks; requireContext throws if the
        // fragment is not attached.
        val activity = fragment.requireContext()

        val undeclared = activity.getUndeclaredPermissions(*permissions)
        // Undeclared names are only logged; because hasPermission is false for them they stay in
        // toRequest and are still sent to the launcher.
        if (undeclared.isNotEmpty()) {
            LogHelper.w("Undeclared permissions: ${undeclared.joinToString()}. Please declare them in AndroidManifest.xml!")
        }

        // e.g. asking for CAMERA and RECORD_AUDIO while only CAMERA is granted leaves toRequest =
        // [RECORD_AUDIO].
        val toRequest = permissions.filter { !activity.hasPermission(it) }
        // Nothing is launched when everything is already held, so no callback result arrives in
        // this case either.
        if (toRequest.isEmpty()) {
            LogHelper.i("All permissions already granted")
            return
        }

        // Check if the permission is permanently denied
        val permanentlyDenied = toRequest.filter { it in requestedPermissions && !fragment.shouldShowRequestPermissionRationale(it) && !activity.hasPermission(it) }
        // A single match aborts the whole launch, so the other entries of toRequest are not
        // requested either; openAppSettings leads the user to the page where they can be granted.
        if (permanentlyDenied.isNotEmpty()) {
            LogHelper.i("Permanently denied permissions: ${permanentlyDenied.joinToString()}")
            return
        }

        LogHelper.i("Launching permissions: ${toRequest.joinToString()}")
        // Only the missing permissions are passed, so the Denied list delivered to the callback
        // never includes ones already held.
        requestedPermissions += toRequest
        launcher.launch(toRequest.toTypedArray())
    }

    // (activity version)
    @JvmStatic
    fun launchPermissions(
        activity: FragmentActivity,
        launcher: ActivityResultLauncher<Array<String>>,
        vararg permissions: String
    ) {
        LogHelper.i("launchPermissions (activity): permissions=${permissions.joinToString()}")

        if (!SdkFeatureGate.isAtLeastMarshmallow()) {
            LogHelper.i("API < 23, permissions granted by default")
            return  // API < 23, permission requests were not needed, considered granted
        }

        // Same sequence as the fragment overload, with the activity itself serving as the Context
        // and supplying shouldShowRequestPermissionRationale.
        val undeclared = activity.getUndeclaredPermissions(*permissions)
        if (undeclared.isNotEmpty()) {
            LogHelper.w("Undeclared permissions: ${undeclared.joinToString()}. Please declare them in AndroidManifest.xml!")
        }

        val toRequest = permissions.filter { !activity.hasPermission(it) }
        if (toRequest.isEmpty()) {
            LogHelper.i("All permissions already granted")
            return
        }

        // Check if the permission is permanently denied
        val permanentlyDenied = toRequest.filter { it in requestedPermissions && !activity.shouldShowRequestPermissionRationale(it) && !activity.hasPermission(it) }
        if (permanentlyDenied.isNotEmpty()) {
            LogHelper.i("Permanently denied permissions: ${permanentlyDenied.joinToString()}")
            return
        }

        LogHelper.i("Launching permissions: ${toRequest.joinToString()}")
        requestedPermissions += toRequest
        launcher.launch(toRequest.toTypedArray())
    }

    // Request the permissions not yet granted, without the permanent denial check
    @JvmStatic
    fun launchPermissionsAsync(
        fragment: Fragment,
        launcher: ActivityResultLauncher<Array<String>>,
        vararg permissions: String
    ) {
        LogHelper.i("launchPermissionsAsync: permissions=${permissions.joinToString()}")

        // Differs from launchPermissions only in skipping the rationale check, so permissions the
        // system no longer prompts for are still launched and reach the callback as Denied.
        if (!SdkFeatureGate.isAtLeastMarshmallow()) {
            LogHelper.i("API < 23, permissions granted by default")
            return
        }

        val activity = fragment.requireContext()

        val undeclared = activity.getUndeclaredPermissions(*permissions)
        if (undeclared.isNotEmpty()) {
            LogHelper.w("Undeclared permissions: ${undeclared.joinToString()}. Please declare them in AndroidManifest.xml!")
        }

        val toRequest = permissions.filter { !activity.hasPermission(it) }
        LogHelper.i("Permissions needed: ${toRequest.joinToString()}")
        if (toRequest.isEmpty()) {
            LogHelper.i("All permissions already granted")
            return
        }

        LogHelper.i("Launching permissions: ${toRequest.joinToString()}")
        launcher.launch(toRequest.toTypedArray())
    }

    // (activity version)
    @JvmStatic
    fun launchPermissionsAsync(
        activity: FragmentActivity,
        launcher: ActivityResultLauncher<Array<String>>,
        vararg permissions: String
    ) {
        LogHelper.i("launchPermissionsAsync (activity): permissions=${permissions.joinToString()}")

        // Same flow as the fragment overload of launchPermissionsAsync, using the activity
        // directly as the Context.
        if (!SdkFeatureGate.isAtLeastMarshmallow()) {
            LogHelper.i("API < 23, permissions granted by default")
            return
        }

        val undeclared = activity.getUndeclaredPermissions(*permissions)
        if (undeclared.isNotEmpty()) {
            LogHelper.w("Undeclared permissions: ${undeclared.joinToString()}. Please declare them in AndroidManifest.xml!")
        }

        val toRequest = permissions.filter { !activity.hasPermission(it) }
        LogHelper.i("Permissions needed: ${toRequest.joinToString()}")
        if (toRequest.isEmpty()) {
            LogHelper.i("All permissions already granted")
            return
        }

        LogHelper.i("Launching permissions: ${toRequest.joinToString()}")
        launcher.launch(toRequest.toTypedArray())
    }

    // Open the application settings page
    @JvmStatic
    fun openAppSettings(context: Context) {
        LogHelper.i("Opening app settings")
        // The package URI selects this app's details page, and FLAG_ACTIVITY_NEW_TASK lets
        // startActivity work from a non-activity context such as the application context.
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            data = Uri.fromParts("package", context.packageName, null)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }.also {
            context.startActivity(it)
        }
    }

}
