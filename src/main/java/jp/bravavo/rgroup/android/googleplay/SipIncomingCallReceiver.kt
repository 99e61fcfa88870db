/*
 * Handles the broadcast for an incoming SIP call. When the shared SipPhoneCallManager status is
 * null or "idle", it takes the call from the intent, stores it in the shared manager, saves the
 * caller's user name, and sets the status to "incoming". It then opens the incoming-call screen,
 * starts ringing and posts a notification; otherwise the broadcast is only logged. A listener on
 * the taken call sends call end and errors to stopCall. stopCall sets the status back to "idle",
 * stops ringing, removes the notification, closes the call screen, and ends and closes the call
 * held by this receiver instance.
 */
package jp.bravavo.rgroup.android.googleplay

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.sip.SipAudioCall
import android.net.sip.SipException
import android.net.sip.SipManager
import android.net.sip.SipProfile
import android.os.Build
import android.util.Log

import jp.bravavo.rgroup.android.googleplay.share.Logger
import jp.bravavo.rgroup.android.googleplay.share.NoticeManager
import jp.bravavo.rgroup.android.googleplay.share.SipLogManager
import jp.bravavo.rgroup.android.googleplay.share.SipPhoneCallManager

class SipIncomingCallReceiver:BroadcastReceiver()
{
    /**
     * Name of the private preferences file where the caller's SIP user name is saved.
     */
    val LOCALFILE = "loginInfo"
    val CTLNAME = "SipIncomingCallReceiver"

    /**
     * Set only when a call is taken; the listener keeps this receiver instance, so stopCall can
     * later end and close the same call.
     */
    var incomingCall: SipAudioCall? = null

    override fun onReceive(con: Context, intent: Intent)
    {
        Logger.i(CTLNAME, "SipIncomingCallReceiver onReceive")
        try
        {
            // Most callbacks only log; onCallEnded and onError also reset state through stopCall.
            // The listener captures con and uses it after onReceive has returned.
            val listener = object : SipAudioCall.Listener()
            {
                override fun onRinging(call: SipAudioCall, caller: SipProfile)
                {
                    super.onRinging(call, caller)
                    Logger.i(CTLNAME, "onRinging")
                }

                override fun onCallBusy(call: SipAudioCall)
                {
                    super.onCallBusy(call)
                    Logger.i(CTLNAME, "onCallBusy")
                }

                override fun onCallHeld(call: SipAudioCall)
                {
                    super.onCallHeld(call)
                    Logger.i(CTLNAME, "onCallHeld")
                }

                override fun onRingingBack(call: SipAudioCall)
                {
                    super.onRingingBack(call)
                    Logger.i(CTLNAME, "onRingingBack")
                }

                override fun onCalling(call: SipAudioCall)
                {
                    super.onCalling(call)
                    Logger.i(CTLNAME, "onCalling")
                }

                override fun onChanged(call: SipAudioCall)
                {
                    super.onChanged(call)
                    Logger.i(CTLNAME, "onChanged")
                }

                override fun onReadyToCall(call: SipAudioCall)
                {
                    super.onReadyToCall(call)
                    Logger.i(CTLNAME, "onReadyToCall")
                }

                override fun onCallEstablished(call: SipAudioCall)
                {
                    super.onCallEstablished(call)
                    Logger.i(CTLNAME, "onCallEstablished")
                }

                override fun onCallEnded(call: SipAudioCall)
                {
                    super.onCallEnded(call)
                    Logger.i(CTLNAME, "onCallEnded")

                    try
                    {
                        // TalkingStop is logged only if the call still reports being in a call
                        // when it ends; a failure here is logged and does not skip the cleanup
                        // below.
                        if (call.isInCall)
                        {
                            // Inset Log
                            SipLogManager.insertLogTo(con, "TalkingStop")
                        }
                    }
                    catch (e: Exception)
                    {
                        Log.e(CTLNAME, "Error onCallEnded", e)
                    }
                    stopCall(con)
                }

                override fun onError(call: SipAudioCall, errorCode: Int, errorMessage: String)
                {
                    super.onError(call, errorCode, errorMessage)
                    Logger.i(CTLNAME, "onError")
                    stopCall(con)
                }
            }

            // Any status other than null or "idle" means a call is already in progress. In that
            // case the new call is neither taken nor announced.
            if (SipPhoneCallManager.callStatus != null && SipPhoneCallManager.callStatus != "idle")
            {
                Logger.i(CTLNAME, "callStatus = " + SipPhoneCallManager.callStatus)
            }
            else
            {
                // The SipManager is created on first use and then shared through
                // SipPhoneCallManager.
                if (SipPhoneCallManager.manager == null)
                    SipPhoneCallManager.manager = SipManager.newInstance(con)
                // takeAudioCall reads the broadcast intent here, before the local intent declared
                // below shadows the parameter.
                incomingCall = SipPhoneCallManager.manager!!.takeAudioCall(intent, listener)
                SipPhoneCallManager.call = incomingCall
                val peerSipId = incomingCall!!.getPeerProfile().getUserName()
                // The caller's user name is stored under peerSipIdIncoming; apply writes it
                // asynchronously.
                con.getSharedPreferences(LOCALFILE, Context.MODE_PRIVATE).edit()
                    .putString("peerSipIdIncoming", peerSipId)
                    .apply()

                // Set before the screen and ringing start, so a second broadcast arriving
                // meanwhile takes the busy branch above.
                SipPhoneCallManager.callStatus = "incoming"

                // Inset Log
                SipLogManager.insertLogTo(con, "Incoming ")

                // start Activity
                val intent = Intent(con, CtlSipPhoneCallDialing::class.java)
                intent.putExtra("SipScreenType", "Incoming")
                // NEW_TASK is required because a receiver's context is not an activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                con.startActivity(intent)

                // start Ringing
                SipPhoneCallManager.startRinging(con)

                // Notice
                NoticeManager.showNotificationCall(con, "Incoming")
            }
        }
        catch (e: Exception)
        {
            // A failure while taking or announcing the call resets the status and tears down
            // whatever was already started.
            Log.e(CTLNAME, "Error onReceive", e)
            stopCall(con)
        }
    }

    private fun stopCall(context: Context)
    {
        // Reset first and outside the try, so the status returns to idle even when the teardown
        // steps below throw.
        SipPhoneCallManager.callStatus = "idle"

        // stop Ringing
        try
        {
            SipPhoneCallManager.stopRinging(context)

            // Notice
            NoticeManager.cancelNotification(context, NoticeManager.NoticeIdCall)
            // Notification channels exist only from Android O, so the call channel is deleted only
            // on those versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                NoticeManager.cancelNotificationChannel(context, "noticeCallChannel")
            context.sendBroadcast(Intent("jp.bravavo.rgroup.android.googleplay.CLOSECALLSCREEN"))
        }
        catch (e: Exception)
        {
            Log.e(CTLNAME, "Error stopCall", e)
        }

        // Only the call taken by this receiver instance is ended; close runs even when endCall
        // throws SipException.
        if (incomingCall != null)
        {
            try
            {
                incomingCall!!.endCall()
            }
            catch (e: SipException)
            {
                Log.e(CTLNAME, "Error ending call.", e)
            }

            incomingCall!!.close()
        }
        return
    }
}
