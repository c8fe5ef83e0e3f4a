/*
 * Checks PermissionHelper's launch flow on one activity under Robolectric. The launcher is
 * prepared while the activity is only created. The first launch sends a system request for the
 * permission, and a denial delivered to the activity reaches the callback as Denied. A second
 * launch sends no new request.
 */
package cn.lanrivio.sdk.util

import android.Manifest
import android.content.pm.PackageManager
import androidx.fragment.app.FragmentActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PermissionHelperTest {
    @Test
    fun launchPermissionsAsksFirstAndSkipsOnceDeniedForGood() {
        // The launcher is prepared before start, the latest point at which AndroidX accepts
        // activity-result registrations.
        val controller = Robolectric.buildActivity(FragmentActivity::class.java).create()
        val results = mutableListOf<PermissionHelper.PermissionResult>()
        val launcher = PermissionHelper.preparePermissionLauncher(controller.get()) { results += it }
        val activity = controller.start().resume().get()
        val permission = Manifest.permission.READ_MEDIA_IMAGES

        // never asked before, so no rationale yet: the system dialog is asked for
        PermissionHelper.launchPermissions(activity, launcher, permission)
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(permission), request?.requestedPermissions)

        // denied with no rationale left: not asked again
        activity.onRequestPermissionsResult(request!!.requestCode, arrayOf(permission), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(listOf(PermissionHelper.PermissionResult.Denied(listOf(permission))), results)
        PermissionHelper.launchPermissions(activity, launcher, permission)
        // The same request object being the last one proves the second launch made no new request.
        assertSame(request, shadowOf(activity).lastRequestedPermission)
    }
}
