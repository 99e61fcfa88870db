// Stand-in for android.net.sip.SipException (the android.net.sip package is absent from the
// Android SDK 35 jar used here). This is a stand-in, not the platform class.
package android.net.sip

/** Thrown by the in-process SIP stand-in when a request cannot be carried out. */
class SipException(message: String?) : Exception(message)
