/*
 * Registers this device for push notifications. setFCMToken asks Firebase for the instance ID
 * asynchronously and, on success, passes the token to registerToken. registerToken reads the login
 * details saved in the "loginInfo" preferences, stores the token there as well and sends it to the
 * server from a background thread. deleteInstanceId discards the Firebase instance ID. Failures
 * anywhere are only logged or printed, so callers get no result back.
 */
package jp.bravavo.rgroup.android.googleplay.share

import android.content.Context
import android.util.Log
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.iid.FirebaseInstanceId
import java.io.IOException

/***********************************

@ FCMManager

スマートフォン通知
　Firebase Cloud Messaging
 */
object FCMManager {
    private val CLSNAME = "FCManager"
    //*****************************************************************************************************************
    //Firebase Cloud Messaging のトークンを取得し、サーバーに登録
    //*****************************************************************************************************************
    @JvmStatic
    fun setFCMToken(context: Context) {
        try {
            val instanceID = FirebaseInstanceId.getInstance()
            // The listener runs when Firebase finishes, so setFCMToken itself returns at once,
            // before any token exists.
            instanceID.instanceId.addOnCompleteListener(OnCompleteListener { task ->
                if (!task.isSuccessful) {
                    Log.e(CLSNAME, "getToken failed")
                    return@OnCompleteListener
                }
                val registrationId = task.result!!.token
                registerToken(context, registrationId)
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
       /**
        * Missing login values read as empty strings and are still sent. The token is saved with
        * commit, which writes to disk synchronously before the upload thread starts.
        */
       fun registerToken(context: Context, registrationId: String?) {
        val rgId    = context.getSharedPreferences("loginInfo", Context.MODE_PRIVATE).getString("rgId", "")
        val comId   = context.getSharedPreferences("loginInfo", Context.MODE_PRIVATE).getString("comId", "")
        val clientId= context.getSharedPreferences("loginInfo", Context.MODE_PRIVATE).getString("clientId", "")
        val syncPassword= context.getSharedPreferences("loginInfo", Context.MODE_PRIVATE).getString("syncPassword", "")
        //registrationId 値をキャッシュに退避
        context.getSharedPreferences("loginInfo", Context.MODE_PRIVATE).edit().putString("registrationId", registrationId).commit()
        val t         = Thread(Runnable {
            try { //DB アクセス
                val httpClass = HttpConnect()
                // These are the positional arguments for @1, @2 and @3 of the procedure: the
                // platform "android", the token, then rgId.
                val param     = arrayOf<String?>("android", registrationId, rgId)
                // Formatting with an empty second argument leaves the command followed by a
                // trailing space.
                val sqlParam  = String.format("%s %s", "EXECUTE [dbo].[update_empMaster_pushInfo] @1, @2, @3", "")
                val main      = httpClass.http2data(comId, clientId, syncPassword, sqlParam, param)
                val resultFlg = httpClass.checkSqlResult(main)
                // A non-OK result ends the thread silently with no retry. Only exceptions are
                // logged below.
                if (resultFlg != HttpConnect.SrvSqlReturn.OK) { // 失敗
                    return@Runnable
                }
            } catch (e: Exception) {
                Log.e(CLSNAME, "Runnable##### DBのエクセプション発生（プッシュ通知用端末情報をサーバに登録） ##### e=$e")
            } finally {
            }
        })
        t.start()
    }
    //*****************************************************************************************************************
    //Firebase Cloud Messaging 非同期メッセージアイデンティファイア固有アイデンティティの削除
    //*****************************************************************************************************************
    @JvmStatic
    fun deleteInstanceId() {
        try {
            val instanceID = FirebaseInstanceId.getInstance()
            instanceID.deleteInstanceId()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }
}
