/*
 * Handles Firebase push messages by turning them into SIP call actions, notifications or a pop-up
 * screen. onNewToken hands each refreshed token to FCMManager. onMessageReceived reads the data
 * fields and returns early when no rgId is saved. It then branches on the tag. The SIP tags act on
 * SipPhoneCallManager only when call permission is held. The chat, mail and notifytoall tags store
 * an id in the "loginInfo" preferences and post a notification. When that notification is shown
 * while the screen is off, they also open CtlPushMessage. Any exception while handling a message
 * is logged and the message is dropped.
 */
package jp.bravavo.rgroup.android.googleplay

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.PowerManager
import android.util.Log

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import jp.bravavo.rgroup.android.googleplay.share.FCMManager
import jp.bravavo.rgroup.android.googleplay.share.Logger
import jp.bravavo.rgroup.android.googleplay.share.NoticeManager
import jp.bravavo.rgroup.android.googleplay.share.PermissionManager
import jp.bravavo.rgroup.android.googleplay.share.SipPhoneCallManager

class FCMService : FirebaseMessagingService() {
	/**
	 * This is reassigned on every message before any branch reads it.
	 */
	private var _isFreeCallPermission = false
	val CTLNAME: String = "FCMService"

	override
	fun onNewToken(token: String) {
		super.onNewToken(token)
		Logger.d(CTLNAME, "create new token")
		FCMManager.registerToken(this, token)
	}
	override fun onMessageReceived(remoteMessage: RemoteMessage){
		try {
			val remoteMessage_intent: Intent = remoteMessage.toIntent()
			// The extras and the "number" field must be present and number must parse as an Int;
			// otherwise the exception is caught below and the message is ignored.
			val remoteMessage_extra: Bundle = remoteMessage_intent.getExtras()!!

			val message_body: String? = remoteMessage_extra.getString("message")
			val time: String? = remoteMessage_extra.getString("time")
			val tag: String? = remoteMessage_extra.getString("tag")
			val keys: String? = remoteMessage_extra.getString("keys")
			var number: String = remoteMessage_extra.getString("number")!!
			var int_number: Int = number.toInt()
			Logger.d(CTLNAME, "message:" + message_body + " time:" + time + " tag:" + tag + " keys:" + keys + " nuber:" + int_number)

			val context: Context = this
			
			var pref: SharedPreferences = this.getSharedPreferences("loginInfo", Context.MODE_PRIVATE)
			var rg_id: String? = pref.getString("rgId", "")

			// A missing login falls back to "", so pushes are ignored until a rgId has been saved.
			if (rg_id == "") {
				return
			}
			
			_isFreeCallPermission = PermissionManager.checkCallPermission(getApplicationContext())

			if (tag  == "sipcancel") {
				// SIPキャンセルプッシュ(SIPコールキャンセルプッシュ)
				if (_isFreeCallPermission) {
					// Only a call with no status or one still "incoming" is ended, so a call in
					// any other state is left running.
					if (SipPhoneCallManager.callStatus == null || SipPhoneCallManager.callStatus == "incoming") {
						SipPhoneCallManager.endPhoneCall(context)
					}
				}
			} else if (tag  == "sipcallstart") {
				if (_isFreeCallPermission) {
					SipPhoneCallManager.reOpenSip(context)
				}
			} else if (tag  == "sipmissed") {
				// SIPミスコールプッシュ(SIPコールミスコールプッシュ)
				if (_isFreeCallPermission) {
					// Only the first comma-separated key, the sender id, is used and is stored
					// under stakeholderRgIdPush before the notification is posted.
					var arry_keys = keys!!.split(",".toRegex()).toTypedArray()
					var fromId = arry_keys[0]

					var pref = getSharedPreferences("loginInfo", MODE_PRIVATE)
					pref.edit().putString("stakeholderRgIdPush", fromId).commit()
					val ctlc_name = CtlStakeholderDetails::class.java
					NoticeManager.showNotificationPush(context, message_body!!, int_number, ctlc_name, NoticeManager.NoticeIdMissed)
				}
			} else if (tag  == "chat") {		
				// チャットプッシュ
				var arryKeys = keys!!.split(",")
				// Keys must hold at least two parts: "12,34" gives fromId "12" and chatId "34"; a
				// single part throws, and that exception is caught below.
				var fromId = arryKeys[0]
				var chatId = arryKeys[1]

				val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
				// Only the top task is checked, so the chat-suppression test sees just the
				// activity in front; with no task (the app not running) there is none.
				val topActivity = am.getRunningTasks(1).firstOrNull()?.topActivity
				val nowActivity = topActivity?.className
				val packageName: String = getApplicationContext().getPackageName()

				var pref = getSharedPreferences("loginInfo", MODE_PRIVATE)
				val lastChatGroupId = pref.getString("lastChatGroupId", "") 
				
				// チャット中に同じチャットグループからのプッシュとき、通知を表示しない
				if (packageName + ".CtlChatWrite" == nowActivity && chatId == lastChatGroupId && isScreenOn()) {
					return
				}

				pref = getSharedPreferences("loginInfo", MODE_PRIVATE)
				// commit writes synchronously, so the id is stored before the notification that
				// leads to CtlChatWrite is posted.
				pref.edit().putString("chatGroupIdPush", chatId).commit()
				val ctlc_name = CtlChatWrite::class.java
				var isNotificationShow: Boolean = NoticeManager.showNotificationPush(context, message_body!!, int_number, ctlc_name, NoticeManager.NoticeIdChat)

				// The pop-up is opened only when the notification was actually shown and the
				// screen is off.
				if (isNotificationShow && !isScreenOn()) showPushMessageDialog(message_body, int_number, fromId, "Chat")
			} else if (tag  == "mail") {
				// メールプッシュ
				var arry_keys = keys!!.split(",".toRegex()).toTypedArray()
				var fromId = arry_keys[0]
				var mailId = arry_keys[1]

				var pref = getSharedPreferences("loginInfo", MODE_PRIVATE)
				pref.edit().putString("mailIdPush", mailId).commit()

				val ctlc_name = CtlMailDetails::class.java
				var isNotificationShow: Boolean = NoticeManager.showNotificationPush(context, message_body!!, int_number, ctlc_name, NoticeManager.NoticeIdMail)

				if (isNotificationShow && !isScreenOn()) showPushMessageDialog(message_body, int_number, fromId, "Mail")
			} else if (tag  == "notifytoall") {
				// お知らせプッシュ
				var arry_keys = keys!!.split(",".toRegex()).toTypedArray()
				var fromId = arry_keys[0]
				var notifyToAllId = arry_keys[1]

				var pref = getSharedPreferences("loginInfo", MODE_PRIVATE)
				pref.edit().putString("notifyToAllIdPush", notifyToAllId).commit()

				val ctlc_name = CtlNotifyToAllDetails::class.java
				var isNotificationShow: Boolean = NoticeManager.showNotificationPush(context, message_body!!, int_number, ctlc_name, NoticeManager.NoticeIdNotifyToAll)

				if (isNotificationShow && !isScreenOn()) showPushMessageDialog(message_body, int_number, fromId, "NotifyToAll")
			}
		}catch (e:Exception){
			Log.e(CTLNAME, "onMessage : " + e)
		}
	}

	/**
	 * スクリーンのONを判断する
	 * @return スクリーンがONの場合：true、OFFの場合：false 
	 */
	private fun isScreenOn(): Boolean {
		val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
		// isInteractive is used on API 20 and above, with the deprecated isScreenOn as the
		// fallback on older versions.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT_WATCH) {
			return pm.isInteractive
		} else{
			@Suppress("DEPRECATION")
			return pm.isScreenOn
		}
	}

	private fun showPushMessageDialog(message: String, int_number: Int, fromId: String, kind: String) {
		var int_number: Int = int_number
		// The count is capped at three digits, so 1500 is passed on as 999.
		if (int_number >= 1000) int_number = 999
		val pushMessageIntent: Intent = Intent(this, CtlPushMessage::class.java)
		pushMessageIntent.putExtra("PushMessageType", kind)
		// The text after the first ":" is kept and the following character is skipped, so "Taro:
		// hi" (colon at index 4) yields from index 6 "hi"; with no colon, -1 + 2 = 1 drops only
		// the first character.
		val messageBody: String = message.substring(message!!.indexOf(":") + 2)
		pushMessageIntent.putExtra("PushMessage", messageBody)
		pushMessageIntent.putExtra("PushFromRgId", fromId)
		pushMessageIntent.putExtra("PushNumber", int_number.toString())
		// NEW_TASK is required to start an activity from a service context, and NO_HISTORY keeps
		// the pop-up out of the back stack once the user leaves it.
		pushMessageIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_TASK)
		startActivity(pushMessageIntent)
	}
}
