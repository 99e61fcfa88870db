// Stand-in for android.net.sip.SipAudioCall and SipAudioCall.Listener (absent from the Android
// SDK 35 jar used here). This is a stand-in, not the platform class: a call between two profiles
// opened in this process (see SipManager); it carries no audio.
package android.net.sip

/** One side of a call. The other side, if it was reached, is [peer]. */
class SipAudioCall internal constructor(
    private val localProfile: SipProfile,
    private val peerProfile: SipProfile
) {
    internal enum class State { CALLING, RINGING, IN_CALL, ENDED }

    internal var state = State.CALLING
    internal var peer: SipAudioCall? = null
    internal var callId: String? = null
    private var listener: Listener? = null

    /** True from answer until the call has ended (still true while onCallEnded runs). */
    val isInCall: Boolean
        get() = synchronized(SipStack.lock) { state == State.IN_CALL || endedInCall }
    private var endedInCall = false

    fun getPeerProfile(): SipProfile = peerProfile

    internal fun localUri(): String = SipProfile.normalize(localProfile.uriString)

    internal fun setListener(l: Listener?) {
        listener = l
    }

    internal fun isLive(): Boolean = state != State.ENDED

    /** Answers an incoming call; both sides are told the call is established. */
    @Throws(SipException::class)
    fun answerCall(timeout: Int) {
        // The timeout is not used in this stub. The platform call bounds the answer by it.
        val other: SipAudioCall
        synchronized(SipStack.lock) {
            if (state != State.RINGING) throw SipException("no incoming call to answer")
            other = peer ?: throw SipException("caller has gone")
            state = State.IN_CALL
            other.state = State.IN_CALL
        }
        post { it.onCallEstablished(this) }
        other.post { it.onCallEstablished(other) }
    }

    /**
     * Ends the call (or its ringing); both sides are told. A callee declining a ringing call gives
     * the caller onCallBusy, as a device's answer "486 Busy Here" does.
     */
    @Throws(SipException::class)
    fun endCall() {
        val other: SipAudioCall?
        val declined: Boolean
        synchronized(SipStack.lock) {
            if (state == State.ENDED) return
            declined = state == State.RINGING
            other = peer?.takeIf { it.state != State.ENDED }
            finish()
            other?.finish()
        }
        endNotify()
        if (declined) other?.post { it.onCallBusy(other) } else other?.endNotify()
    }

    /** No audio path exists in-process: nothing to start. */
    @Throws(SipException::class)
    fun startAudio() {
    }

    /** Releases the call; a call still up is ended for the other side first. */
    fun close() {
        val other: SipAudioCall?
        synchronized(SipStack.lock) {
            listener = null
            if (state == State.ENDED) {
                SipStack.forget(this)
                return
            }
            other = peer?.takeIf { it.state != State.ENDED }
            finish()
            endedInCall = false
            other?.finish()
        }
        other?.endNotify()
    }

    private fun finish() {
        endedInCall = state == State.IN_CALL
        state = State.ENDED
        SipStack.forget(this)
    }

    /** Tells the listener, if the call still has one, that it ended; it is no longer in call after. */
    private fun endNotify() {
        SipStack.post {
            listener?.onCallEnded(this)
            synchronized(SipStack.lock) { endedInCall = false }
        }
    }

    /** Runs [block] with the listener on the SIP callback thread. */
    internal fun post(block: (Listener) -> Unit) {
        SipStack.post { listener?.let(block) }
    }

    /** Ends the call locally with an error; the other side, if any, is told it ended. */
    internal fun fail(errorCode: Int, message: String) {
        val other: SipAudioCall?
        synchronized(SipStack.lock) {
            if (state == State.ENDED) return
            other = peer?.takeIf { it.state != State.ENDED }
            finish()
            endedInCall = false
            other?.finish()
        }
        post { it.onError(this, errorCode, message) }
        other?.endNotify()
    }

    /** Every callback by default passes on to onChanged, which does nothing. */
    open class Listener {
        open fun onReadyToCall(call: SipAudioCall) = onChanged(call)
        open fun onCalling(call: SipAudioCall) = onChanged(call)
        open fun onRinging(call: SipAudioCall, caller: SipProfile) = onChanged(call)
        open fun onRingingBack(call: SipAudioCall) = onChanged(call)
        open fun onCallEstablished(call: SipAudioCall) = onChanged(call)
        open fun onCallEnded(call: SipAudioCall) = onChanged(call)
        open fun onCallBusy(call: SipAudioCall) = onChanged(call)
        open fun onCallHeld(call: SipAudioCall) = onChanged(call)
        open fun onError(call: SipAudioCall, errorCode: Int, errorMessage: String) = onChanged(call)
        open fun onChanged(call: SipAudioCall) {}
    }
}
