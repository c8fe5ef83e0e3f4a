/*
 * Checks runtime permissions and asks for the missing ones through the Activity Result API. A
 * caller first registers a launcher on a Fragment with registerPermissionLauncher, then calls
 * launchPermissionsAsync with that launcher. launchPermissionsAsync returns quietly when the
 * feature gate is false, when any requested permission is missing from the manifest, or when every
 * permission is already granted; otherwise it launches only the ungranted ones. The system's
 * per-permission answers are turned into a PermissionResult and passed to the callback given at
 * registration; in the early-return cases that callback is not called.
 */
package cn.lanrivio.sdk.ads

import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import cn.lanrivio.sdk.util.LogHelper

/**
 * 单页权限中心
 * 集中管理：权限有效性校验、是否已授予判断、以及启动权限请求。
 */
object PermissionHelper {
    


    // 私有方法：检查权限是否已声明
    private fun isPermissionDeclared(context: Context, permission: String): Boolean {
        // Reads the requested-permission list from the app's own manifest. A null list (no
        // permissions declared) and a NameNotFoundException both count as undeclared.
        return try {
            val packageInfo = context.packageManager.getPackageInfo(
                context.packageName,
                PackageManager.GET_PERMISSIONS
            )
            packageInfo.requestedPermissions?.contains(permission) ?: false
        } catch (e: PackageManager.NameNotFoundException) {
            LogHelper.e("Failed to check permission declaration: ${e.message}")
            false
        }
    }

    // 私有方法：过滤未声明的权限
    private fun getUndeclaredPermissions(context: Context, vararg permissions: String): List<String> {
        // For example, with CAMERA declared and RECORD_AUDIO not, passing both returns
        // [RECORD_AUDIO]; an empty vararg returns an empty list.
        return permissions.filter { !isPermissionDeclared(context, it) }
    }

    // 结果封装
    sealed class PermissionResult {
        /**
         * Lists only the permissions the user refused; handleLauncherResult never fills in error,
         * so it stays null.
         */
        data class Denied(
            val deniedPermissions: List<String>,
            val error: String? = null
        ) : PermissionResult()
        object Granted : PermissionResult()
    }

    // 处理 Launcher 返回结果
    private fun handleLauncherResult(
        onResult: (PermissionResult) -> Unit,
        map: Map<String, Boolean>
    ) {
        LogHelper.i("Launcher results: $map")
        // Any permission mapped to false makes the whole result Denied; so does an empty map from
        // a cancelled dialog, which grants nothing.
        val denied = map.filter { !it.value }.keys.toList()
        // For example, {CAMERA=true, RECORD_AUDIO=false} gives Denied([RECORD_AUDIO]),
        // {CAMERA=true} gives Granted, and {} gives Denied with an empty list.
        val result = if (denied.isEmpty() && map.isNotEmpty()) {
            PermissionResult.Granted
        } else {
            PermissionResult.Denied(denied)
        }
        onResult(result)
    }

    /**
     * This is a member extension of the object, so code outside it needs PermissionHelper in
     * scope, for example with(PermissionHelper), to call it.
     */
    fun Context.isPermissionGranted(permission: String): Boolean {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * 在指定 Fragment 中注册权限请求 Launcher。
     */
    fun registerPermissionLauncher(
        fragment: Fragment,
        onResult: (PermissionResult) -> Unit
    ): ActivityResultLauncher<Array<String>> {
        LogHelper.i("Preparing permission launcher for fragment")
        // registerForActivityResult must run while the fragment is being created, for example as a
        // field initializer or in onCreate; registering later throws IllegalStateException.
        return fragment.registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { map ->
            handleLauncherResult(onResult, map)
        }
    }

    /**
     * 启动逻辑：
     * 1. 检查 API 版本（<23 直接返回）
     * 2. 过滤出未在 Manifest 声明的权限，存在未声明的则不请求
     * 3. 对于已声明的权限，如果均已授予，直接返回
     * 4. 否则启动系统请求
     */
    fun launchPermissionsAsync(
        fragment: Fragment,
        launcher: ActivityResultLauncher<Array<String>>,
        vararg permissions: String) {
        LogHelper.i("launchPermissionsAsync: permissions=${permissions.joinToString()}")
        // When the gate is false, nothing is requested and onResult is not called.
        if (!SdkFeatureGate.isAtLeastMarshmallow()) {
            LogHelper.i("API < 23, permissions granted by default")
            return
        }
        // requireContext throws IllegalStateException if the fragment is not attached.
        val ctx = fragment.requireContext()
        val undeclaredPerms = getUndeclaredPermissions(ctx, *permissions)
        // One undeclared permission cancels the whole request, declared ones included, since the
        // system denies undeclared permissions without showing a dialog.
        if (undeclaredPerms.isNotEmpty()) {
            LogHelper.i("Undeclared permissions: ${undeclaredPerms.joinToString()}")
            return
        }
        // Only permissions not yet granted are sent, so the result map, and therefore Granted or
        // Denied, covers just those. For example, CAMERA granted and RECORD_AUDIO not gives
        // [RECORD_AUDIO].
        val needReq = permissions.filter { !ctx.isPermissionGranted(it) }
        LogHelper.i("Permissions needed: ${needReq.joinToString()}")
        if (needReq.isEmpty()) {
            LogHelper.i("All permissions already granted")
            return
        }
        LogHelper.i("Launching permissions: ${needReq.joinToString()}")
        launcher.launch(needReq.toTypedArray())
    }
}
