/*
 * Looks up the device advertising ID through Play services and returns it to a coroutine caller.
 * The lookup runs inside suspendCancellableCoroutine on the caller's own dispatcher, so this
 * blocking Play services call belongs off the main thread. Every failure the inner catches see is
 * logged and becomes null. Only a failure that escapes them yields an empty string instead.
 */
package cn.lanrivio.sdk.ads

import android.content.Context
import cn.lanrivio.sdk.util2.UuidHelper
import cn.lanrivio.sdk.util.LogHelper
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import java.io.IOException
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

class GaidHelper {
    suspend fun getGaid(context: Context): String? = suspendCancellableCoroutine {
        LogHelper.i("GAIDHelper getGaid start", force = true)
        // Cancellation only logs. The blocking lookup keeps running, and a later resume on the
        // cancelled continuation is ignored.
        it.invokeOnCancellation { LogHelper.i("GAIDHelper getGaid cancelled", force = true) }
        runCatching {
            val id = try {
                val info = AdvertisingIdClient.getAdvertisingIdInfo(context)
                val id = info.id
                val isLimitAdTracking = info.isLimitAdTrackingEnabled
                LogHelper.i("GAID: $id, LimitAdTracking: $isLimitAdTracking")
                // IDs listed in UuidHelper.nilUuids come back as null, so a caller only ever
                // receives an ID outside that list.
                if (UuidHelper.nilUuids.contains(id)) {
                    LogHelper.i("GAID is a special value, returning empty string")
                    null
                } else {
                    id
                }
            } catch (e: IOException) {
                LogHelper.i("IOException while fetching GAID: ${e.message}")
                null
            } catch (e: GooglePlayServicesNotAvailableException) {
                LogHelper.i("Google Play Services not available: ${e.message}")
                null
            } catch (e: GooglePlayServicesRepairableException) {
                LogHelper.i("Google Play Services repairable error: ${e.message}")
                null
            } catch (e: Exception) {
                LogHelper.i("Unexpected error while fetching GAID: ${e.message}")
                null
            }
            it.resume(id)
        }.onFailure { throwable ->
            LogHelper.e("GAIDHelper getGaid error: ${throwable.message}", force = true)
            // This is reached only when something escapes the inner catches, such as a Throwable
            // that is not an Exception. The caller then gets "" rather than null.
            it.resume("")
        }
    }
}
