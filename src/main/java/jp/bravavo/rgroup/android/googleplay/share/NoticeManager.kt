/*
 * Posts, cancels and configures the app's Android notifications. Each notice type has a fixed
 * notification ID, and two lookups map that ID to a channel ID and a user-visible channel name.
 * showNotificationPush and showNotificationCall build a PendingIntent and, on API 26 and later,
 * make sure the channel exists. They then pass a NotificationCompat.Builder to showNotification,
 * which fills it and posts it under the notice ID, so a new notice of one type replaces the one
 * shown. The remaining methods delete channels, cancel notices or show an error toast.
 */
package jp.bravavo.rgroup.android.googleplay.share

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.widget.Toast

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import jp.bravavo.rgroup.android.googleplay.CtlMain
import jp.bravavo.rgroup.android.googleplay.CtlSipPhoneCallDialing
import jp.bravavo.rgroup.android.googleplay.R

import kotlin.jvm.JvmStatic

/**
 * 通知管理クラス
 */
@Suppress("DEPRECATION")
object NoticeManager {
    /**
     * These IDs serve both as the ID given to notify() and cancel() and as the key for the channel
     * lookups. Only these five values map to a channel.
     */
    const val NoticeIdCall = 2
    const val NoticeIdMail = 3
    const val NoticeIdChat = 4
    const val NoticeIdMissed = 5
    const val NoticeIdNotifyToAll = 6
    /**
     * Once a channel exists on a device, it keeps the importance it was created with. Changing the
     * IMPORTANCE_* value passed in code has no effect there until the channel is deleted.
     */
    const val NoticeCallChannel = "noticeCallChannel"
    const val NoticeMailChannel = "noticeMailChannel"
    const val NoticeChatChannel = "noticeChatChannel"
    const val NoticeMissedChannel = "noticeMissedChannel"
    const val NoticeNotifyToAllChannel = "noticeNotifyToAllChannel"
    /**
     * PUSH通知
     * @param context コンテキスト
     * @param message メッセージ
     * @param number 通知数
     * @param displayActivity 表示画面
     * @param noticeId 通知ID
     */

    @JvmStatic
    fun showNotificationPush(context: Context, message: String, number: Int, displayActivity: Class<*>?, noticeId: Int): Boolean {

        // アプリの通知設定が無効の時は何もしない
        if (!isAppNotification(context)) {
            // Returns false and posts nothing when the user has turned off notifications for the
            // whole app.
            return false
        }

        // displayActivity is opened on tap, and the extra marks the launch as coming from a push.
        val intent = Intent(context, displayActivity)
        intent.putExtra("ExtraKeyType", CtlMain.RgFunction.PUSH.getText()) // 機能種類（プッシュ通知）
        // With request code 0 and no flags, a later push to the same activity reuses the existing
        // PendingIntent and keeps its original extras.
        val pendingIntent = PendingIntent.getActivity(context, 0, intent, 0)
        // noticeId must be one of the five constants. Any other ID yields null here, and the !! on
        // the builder line then throws.
        val channelId = getNotificationChannel(noticeId)

        // 通知作成
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // チャンネル設定無しの場合は追加する
            // チャンネル設定無しの場合のみレベル設定している
            // チャンネル名（ユーザーへの公開）
            val channelNameForUser = getNotificationChannelTitle(context, noticeId)
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            // A missing channel is created with IMPORTANCE_HIGH and read back, so channel is
            // non-null for the check below.
            var channel = notificationManager.getNotificationChannel(channelId)
            if (channel == null) {
                createNotificationChannel(context, channelId, channelNameForUser, NotificationManager.IMPORTANCE_HIGH)
                channel = notificationManager.getNotificationChannel(channelId)
            }

            // チャンネル利用有効
            if (!isChannelNotification(channel)) {
                // If the user blocked this channel (importance NONE), the method returns false
                // without posting.
                return false
            }

            val builder = NotificationCompat.Builder(context,channelId!!)
            // number becomes the badge count, and false selects the non-call appearance.
            showNotification(context, pendingIntent, message, noticeId, number, false,builder)
        }
        else {
            // Below API 26 there are no channels, and the builder ignores the ID.
            val builder = NotificationCompat.Builder(context,channelId!!)
            showNotification(context, pendingIntent, message, noticeId, number, false,builder)
        }
        return true
    }

    /**
     * 着信通知
     * @param context コンテキスト
     * @param screenType 種類
     */
    @JvmStatic
    fun showNotificationCall(context: Context, screenType : String?) {
        // SINGLE_TOP reuses the dialing screen when it is already on top. FLAG_UPDATE_CURRENT
        // replaces the extras of an existing PendingIntent, so the latest SipScreenType is
        // delivered.
        val intent = Intent(context, CtlSipPhoneCallDialing::class.java)
        intent.putExtra("SipScreenType",screenType)
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        val pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        // The same string serves as the channel name and the notification text.
        val channelNameForUser = context.getString(R.string.s5135)
        val channelId = getNotificationChannel(NoticeIdCall)

        // 通知作成
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // チャンネル名称が無い場合は追加する
            if (notificationManager.getNotificationChannel(channelId) == null) {
                // Unlike pushes, the call channel gets default importance, and its blocked state
                // is not checked before posting.
                createNotificationChannel(context, channelId, channelNameForUser, NotificationManager.IMPORTANCE_DEFAULT)
            }

            val builder = NotificationCompat.Builder(context,channelId!!)
            // The fixed NoticeIdCall means a new call replaces the previous call notice. Call
            // notices are not auto-cancelled, so they stay until cancelNotification(context,
            // NoticeIdCall) removes them.
            showNotification(context, pendingIntent, channelNameForUser, NoticeIdCall, 0,true,builder)
        } else {
            val builder = NotificationCompat.Builder(context,channelId!!)
            showNotification(context, pendingIntent, channelNameForUser, NoticeIdCall, 0,true,builder)
        }
    }

    /**
     * 操作エラー表示
     * @param context コンテキスト
     * @param opeName 失敗した操作の種類
     */
    @JvmStatic
    fun showOpeError(context: Context, opeName: String) {
        // opeName goes only to the log; the toast always shows the same generic message.
        Logger.e("NoticeManager", "showOpeError opeName=$opeName")
        Toast.makeText(context, context.getString(R.string.s_ope_error), Toast.LENGTH_LONG).show()
    }

    /**
     * 通知チャンネルを設定
     * @param context コンテキスト
     * @param channelId チャンネルID
     * @param viewMessage 表示名
     * @param channelLevel 重要度
     */
    fun createNotificationChannel(context: Context, channelId: String?, viewMessage: String?, channelLevel: Int) {
        // Needs API 26 or later, where NotificationChannel exists; callers in this object call it
        // only inside their API 26 checks. Registering an ID that already exists does not change
        // that channel's importance.
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(channelId, viewMessage,channelLevel)
        // Full content is shown on the lock screen.
        channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        channel.enableVibration(true) // 通知ON時のバイブレーションを設定
        // 通知チャンネル設定を登録
        channel.setShowBadge(true)
        notificationManager.createNotificationChannel(channel)
    }

    /**
     * 通知チャンネルを削除
     */
    @JvmStatic
    fun cancelNotificationChannel(context: Context, channelId: String?) {
        // Also needs API 26 or later. When the channel does not exist, nothing is deleted. The
        // next show call recreates a deleted channel with whatever importance that call passes.
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (notificationManager.getNotificationChannel(channelId) != null) {
            notificationManager.deleteNotificationChannel(channelId)
        }
    }

    /**
     * 指定の通知キャンセル
     */
    @JvmStatic
    fun cancelNotification(context: Context, noticeId: Int)
    {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Removes only the notice posted under this ID, such as the call notice, which does not
        // cancel itself.
        notificationManager.cancel(noticeId)
    }
    /**
     * 全ての通知キャンセル
     */
    @JvmStatic
    fun cancelAllNotification(context: Context) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Removes every notification this app has posted.
        notificationManager.cancelAll()
    }

    /**
     * アプリのプッシュ有効判別
     * @param mContext コンテキスト
     */
    private fun isAppNotification(mContext: Context): Boolean {

        // 端末のアプリ通知設定判別
        val notificationManager = NotificationManagerCompat.from(mContext)
        // This reflects only the app-level switch; isChannelNotification checks individual
        // channels separately.
        return notificationManager.areNotificationsEnabled();
    }

    /**
     * チャンネルの通知有効判別
     * @param channel 通知チャンネル
     */
    private fun isChannelNotification(channel: NotificationChannel?): Boolean {

        // 端末のチャンネル通知設定判別
        val channelImportance = channel!!.importance

        // チャンネルの重要度判別
        return channelImportance != NotificationManager.IMPORTANCE_NONE
    }

    /**
     * 通知作成
     */
    private fun showNotification(mContext: Context, pendingIntent: PendingIntent, title: String?, noticeId: Int, content: Int, isCall : Boolean, builder: NotificationCompat.Builder) {
        builder.setContentIntent(pendingIntent)
        // The message is used as both ticker and body text, while the heading is always the app
        // name.
        builder.setTicker(title)
        builder.setContentTitle(mContext.getString(R.string.app_name))
        builder.setContentText(title)
        builder.setWhen(System.currentTimeMillis())
        if(isCall) {
            // Call notices use the platform call icon and stay until cancelled.
            builder.setLargeIcon(BitmapFactory.decodeResource(mContext.resources, android.R.drawable.ic_menu_call))
            builder.setSmallIcon(android.R.drawable.ic_menu_call)
            builder.setAutoCancel(false)
        }
        else {
            // For other notices, the badge is the number passed to showNotificationPush, except
            // that 1 is sent as 0: 1 gives 0 and 3 gives 3.
            builder.setLargeIcon(BitmapFactory.decodeResource(mContext.resources, R.drawable.rgroup_48px))

            // 白単色png画像利用
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // On API 30 and later the small icon is a tinted drawable; earlier versions reuse
                // the app icon.
                builder.setSmallIcon(R.drawable.ic_notification_small)
                builder.setColor(mContext.getColor(R.color.colorIconNotification))
            } else {
                builder.setSmallIcon(R.drawable.rgroup_48px)
            }

            // バッジ設定（1件の場合は0を指定）
            builder.setNumber(if(content == 1) 0 else content)
            // On API 26 and later the channel's settings decide sound, lights and vibration, so
            // these defaults take effect only on older versions.
            builder.setDefaults(Notification.DEFAULT_SOUND or Notification.DEFAULT_LIGHTS or Notification.DEFAULT_VIBRATE)
            // Tapping opens the PendingIntent and dismisses the notice.
            builder.setAutoCancel(true)
        }

        val notificationManager = mContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Posting under an ID that is already shown replaces that notification, so repeated
        // notices of one type do not stack.
        notificationManager.notify(noticeId, builder.build())
    }

    /**
     * 通知IDからチャンネルIDを取得
     */
    private fun getNotificationChannel(targetNoticeId: Int): String? {
        // Returns null for any ID outside the five constants.
        return when (targetNoticeId) {
            NoticeIdMail -> NoticeMailChannel // メール
            NoticeIdChat -> NoticeChatChannel // チャット
            NoticeIdMissed -> NoticeMissedChannel // 不着通知
            NoticeIdCall -> NoticeCallChannel // 着信通知
            NoticeIdNotifyToAll -> NoticeNotifyToAllChannel // 一斉通知
            else -> null
        }
    }

    /**
     * 通知IDからチャンネル名を取得
     */
    private fun getNotificationChannelTitle(context: Context, targetNoticeId: Int): String? {
        // These resource strings become the user-visible channel names. Unknown IDs also give null
        // here, and the names are read only on API 26 and later.
        return when (targetNoticeId) {
            NoticeIdMail -> context.getString(R.string.s5088) // メール
            NoticeIdChat -> context.getString(R.string.s5129) // チャット
            NoticeIdMissed -> context.getString(R.string.s5145) // 不着通知
            NoticeIdCall -> context.getString(R.string.s5135) // 着信通知
            NoticeIdNotifyToAll -> context.getString(R.string.s5114) // 一斉通知
            else -> null
        }
    }
}
