// Stand-in for android.net.sip.SipManager (absent from the Android SDK 35 jar used here). This is
// a stand-in, not the platform class: a plain in-process SIP stack. Profiles opened in this process
// are registered at once; a call to another opened profile's URI reaches it through the
// PendingIntent it was opened with; a call to any other URI fails with "peer not reachable".
package android.net.sip

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class SipManager private constructor(private val context: Context) {

    @Throws(SipException::class)
    fun open(localProfile: SipProfile?, incomingCallPendingIntent: PendingIntent?, listener: SipRegistrationListener?) {
        if (localProfile == null) throw SipException("no local profile")
        val uri = localProfile.uriString
        synchronized(SipStack.lock) {
            SipStack.profiles[SipProfile.normalize(uri)] =
                SipStack.Registration(localProfile, incomingCallPendingIntent, context)
        }
        if (listener != null) {
            SipStack.post {
                listener.onRegistering(uri)
                listener.onRegistrationDone(uri, SipStack.expiryTime())
            }
        }
    }

    @Throws(SipException::class)
    fun close(localProfileUri: String) {
        synchronized(SipStack.lock) { SipStack.profiles.remove(SipProfile.normalize(localProfileUri)) }
    }

    @Throws(SipException::class)
    fun isOpened(localProfileUri: String): Boolean =
        synchronized(SipStack.lock) { SipStack.profiles.containsKey(SipProfile.normalize(localProfileUri)) }

    @Throws(SipException::class)
    fun isRegistered(localProfileUri: String): Boolean =
        synchronized(SipStack.lock) { SipStack.profiles[SipProfile.normalize(localProfileUri)]?.registered == true }

    /** The listener is told at once how the profile's registration stands. */
    @Throws(SipException::class)
    fun setRegistrationListener(localProfileUri: String, listener: SipRegistrationListener) {
        val registered = synchronized(SipStack.lock) {
            val r = SipStack.profiles[SipProfile.normalize(localProfileUri)] ?: throw SipException("profile not opened: $localProfileUri")
            r.registered
        }
        SipStack.post {
            if (registered) listener.onRegistrationDone(localProfileUri, SipStack.expiryTime())
            else listener.onRegistrationFailed(localProfileUri, SipStack.NOT_REGISTERED, "not registered")
        }
    }

    @Throws(SipException::class)
    fun unregister(localProfile: SipProfile?, listener: SipRegistrationListener?) {
        if (localProfile == null) throw SipException("no local profile")
        val uri = localProfile.uriString
        synchronized(SipStack.lock) {
            val r = SipStack.profiles[SipProfile.normalize(uri)] ?: throw SipException("profile not opened: $uri")
            r.registered = false
        }
        if (listener != null) SipStack.post { listener.onRegistrationDone(uri, 0L) }
    }

    /**
     * Calls [peerProfileUri] from the opened profile [localProfileUri]. The listener hears
     * onCalling, then onRingingBack once the peer rings (or onCallBusy / onError), and
     * onError(TIME_OUT) if nobody answers within [timeout] seconds.
     */
    @Throws(SipException::class)
    fun makeAudioCall(localProfileUri: String, peerProfileUri: String, listener: SipAudioCall.Listener?, timeout: Int): SipAudioCall {
        val peerProfile = SipProfile.fromUri(peerProfileUri) ?: throw SipException("invalid peer URI: $peerProfileUri")
        val callee: SipStack.Registration?
        val local: SipProfile
        val call: SipAudioCall
        synchronized(SipStack.lock) {
            local = SipStack.profiles[SipProfile.normalize(localProfileUri)]?.profile
                ?: throw SipException("profile not opened: $localProfileUri")
            call = SipAudioCall(local, peerProfile)
            call.setListener(listener)
            callee = SipStack.profiles[SipProfile.normalize(peerProfileUri)]?.takeIf { it.registered && it.pendingIntent != null }
        }
        call.post { it.onCalling(call) }
        if (callee == null) {
            call.fail(SipStack.PEER_NOT_REACHABLE, "peer not reachable: $peerProfileUri")
            return call
        }
        val busy = synchronized(SipStack.lock) {
            SipStack.calls.values.any { it.isLive() && it.localUri() == SipProfile.normalize(peerProfileUri) }
        }
        if (busy) {
            synchronized(SipStack.lock) { call.state = SipAudioCall.State.ENDED }
            call.post { it.onCallBusy(call) }
            return call
        }
        val incoming = SipAudioCall(callee.profile, local)
        val id = UUID.randomUUID().toString()
        synchronized(SipStack.lock) {
            incoming.state = SipAudioCall.State.RINGING
            incoming.peer = call
            incoming.callId = id
            call.peer = incoming
            call.callId = "$id-out"
            SipStack.calls[id] = incoming
            SipStack.calls[call.callId!!] = call
        }
        try {
            callee.pendingIntent!!.send(callee.context, 0, Intent().putExtra(EXTRA_CALL_ID, id))
        } catch (e: PendingIntent.CanceledException) {
            call.fail(SipStack.PEER_NOT_REACHABLE, "peer not reachable: $peerProfileUri")
            return call
        }
        call.post { it.onRingingBack(call) }
        // A timeout of zero or less sets no timer here. The platform call uses its default timeout
        // instead.
        if (timeout > 0) {
            SipStack.timer.schedule({
                val unanswered = synchronized(SipStack.lock) { call.state == SipAudioCall.State.CALLING }
                if (unanswered) call.fail(SipStack.TIME_OUT, "no answer")
            }, timeout.toLong(), TimeUnit.SECONDS)
        }
        return call
    }

    /** Takes the ringing call named in an incoming-call intent; the listener hears onRinging. */
    @Throws(SipException::class)
    fun takeAudioCall(incomingCallIntent: Intent, listener: SipAudioCall.Listener?): SipAudioCall {
        val id = incomingCallIntent.getStringExtra(EXTRA_CALL_ID) ?: throw SipException("not an incoming call intent")
        val call = synchronized(SipStack.lock) {
            val c = SipStack.calls[id] ?: throw SipException("no such call: $id")
            if (c.state != SipAudioCall.State.RINGING) throw SipException("call is over: $id")
            c.setListener(listener)
            c
        }
        call.post { it.onRinging(call, call.getPeerProfile()) }
        return call
    }

    companion object {
        /** Extra of the incoming-call intent naming the call. */
        private const val EXTRA_CALL_ID = "android:sipCallID"

        @JvmStatic
        fun newInstance(context: Context): SipManager = SipManager(context.applicationContext ?: context)

        /** The in-process stack is always there. */
        @JvmStatic
        fun isApiSupported(context: Context): Boolean = true

        /**
         * Always true in this stub, as is isApiSupported. The platform checks the device's SIP and
         * SIP VoIP features.
         */
        @JvmStatic
        fun isVoipSupported(context: Context): Boolean = true
    }
}

/** Process-wide state of the stand-in stack, shared by every SipManager instance. */
internal object SipStack {
    const val TIME_OUT = -5
    const val PEER_NOT_REACHABLE = -7
    const val NOT_REGISTERED = -9

    /** Registrations last an hour, as a registrar would grant. */
    fun expiryTime(): Long = System.currentTimeMillis() + 3_600_000L

    val lock = Any()

    class Registration(
        val profile: SipProfile,
        val pendingIntent: PendingIntent?,
        val context: Context
    ) {
        var registered = true
    }

    val profiles = HashMap<String, Registration>()
    val calls = HashMap<String, SipAudioCall>()

    /** Callbacks run in order on one background thread, as a device's SIP service calls back off the main thread. */
    private val callbacks = Executors.newSingleThreadExecutor { r -> Thread(r, "sip-stand-in").apply { isDaemon = true } }
    val timer = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "sip-stand-in-timer").apply { isDaemon = true } }

    fun post(block: () -> Unit) {
        callbacks.execute(block)
    }

    fun forget(call: SipAudioCall) {
        call.callId?.let { calls.remove(it) }
    }
}
