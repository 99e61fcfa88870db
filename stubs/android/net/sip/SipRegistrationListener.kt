// Stand-in for android.net.sip.SipRegistrationListener (absent from the Android SDK 35 jar used
// here). This is a stand-in, not the platform interface.
package android.net.sip

/** Told by SipManager how registering a local profile goes. */
interface SipRegistrationListener {
    fun onRegistering(localProfileUri: String)

    fun onRegistrationDone(localProfileUri: String, expiryTime: Long)

    fun onRegistrationFailed(localProfileUri: String, errorCode: Int, errorMessage: String)
}
