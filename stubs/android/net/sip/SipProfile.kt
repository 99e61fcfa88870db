// Stand-in for android.net.sip.SipProfile and its Builder (absent from the Android SDK 35 jar used
// here). This is a stand-in, not the platform class.
package android.net.sip

import java.text.ParseException

/** A SIP account: user name at a domain (the in-process stand-in registers it without a password). */
class SipProfile private constructor(
    private val userName: String,
    private val domain: String
) {
    /** "sip:user@domain" */
    val uriString: String
        get() = "sip:$userName@$domain"

    fun getUserName(): String = userName

    override fun toString(): String = uriString

    class Builder @Throws(ParseException::class) constructor(username: String, serverDomain: String) {
        private val username: String = username.trim()
        private val domain: String = serverDomain.trim()

        init {
            if (!isPart(this.username)) throw ParseException("invalid user name: $username", 0)
            if (!isPart(this.domain)) throw ParseException("invalid domain: $serverDomain", 0)
        }

        /**
         * The password is dropped in this stub. The platform Builder keeps it for authenticating
         * the registration.
         */
        fun setPassword(password: String): Builder = this

        fun build(): SipProfile = SipProfile(username, domain)
    }

    internal companion object {
        private fun isPart(s: String): Boolean =
            s.isNotEmpty() && s.none { it.isWhitespace() || it == '@' || it == ':' }

        /** Parses "sip:user@domain" or "user@domain"; null when it is not such a URI. */
        fun fromUri(uri: String): SipProfile? {
            val s = normalize(uri)
            val at = s.indexOf('@')
            if (at < 0) return null
            return try {
                Builder(s.substring(0, at), s.substring(at + 1)).build()
            } catch (e: ParseException) {
                null
            }
        }

        /** The form profiles are keyed by: "user@domain" without the scheme. */
        fun normalize(uri: String): String = uri.trim().removePrefix("sip:")
    }
}
