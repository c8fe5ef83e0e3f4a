/*
 * Checks how GoogleSignInManager turns credential errors into messages for its CredentialListener,
 * by calling its private handleSignInError through reflection. A NoCredentialException becomes "No
 * Google account on this device" and an unknown error becomes the generic failure line, each
 * passed to onError.
 */
package cn.lanrivio.sdk.ads

import android.app.Activity
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.GetCredentialUnknownException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GoogleSignInManagerTest {
    @Test
    fun credentialErrorBecomesItsMessage() {
        // Under Robolectric no credential provider answers, so the errors are handed to the manager's handler.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val results = mutableListOf<String>()
        val manager = GoogleSignInManager(activity, "client-id")
        manager.setCallback(object : CredentialListener {
            override fun onCredentialReceived(credential: GoogleIdTokenCredential, nonce: String) { results += "success" }
            override fun onError(message: String) { results += message }
            override fun onCancel() { results += "cancel" }
        })
        // The lookup needs the exact method name and declared parameter type; renaming the method
        // or changing that parameter makes it throw NoSuchMethodException.
        val handle = GoogleSignInManager::class.java.getDeclaredMethod("handleSignInError", GetCredentialException::class.java)
        // The method is private, so its access has to be opened first.
        handle.isAccessible = true
        handle.invoke(manager, NoCredentialException("none"))
        handle.invoke(manager, GetCredentialUnknownException("boom"))
        assertEquals(listOf("No Google account on this device", "Google sign-in failed"), results)
    }
}
