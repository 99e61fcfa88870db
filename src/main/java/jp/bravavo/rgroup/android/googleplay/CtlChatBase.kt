/*
 * Base activity for chat screens that refreshes a chat view from two sources: a Socket.IO
 * connection and a 10-second repeating timer. Both sources end in the overridable onServerEmit
 * hook. It also fetches one chat group row from the server through an SQL query sent by
 * HttpConnect, stores it in the local chatGroup table, and reads the name and member count back
 * from there. _chatGroupId is shared by the queries and the outgoing events, so it must be set
 * before any of those calls. connectSocketIO registers the listener fields and disconnectSocketIO
 * removes those same instances.
 */
package jp.bravavo.rgroup.android.googleplay

import android.content.Intent
import android.database.Cursor
import android.util.Log
import android.widget.TextView

import io.socket.client.IO
import io.socket.client.Socket
import io.socket.emitter.Emitter

import java.net.URISyntaxException
import java.util.Timer
import java.util.TimerTask

import jp.bravavo.rgroup.android.googleplay.share.HttpConnect
import jp.bravavo.rgroup.android.googleplay.share.Logger
import jp.bravavo.rgroup.android.googleplay.share.LoginInfo
import jp.bravavo.rgroup.android.googleplay.share.Ras_db
import jp.bravavo.rgroup.android.googleplay.share.SQLiteManager

import org.json.JSONException
import org.json.JSONObject


open class CtlChatBase : CtlActivityBase() {

    protected var miChat: Intent? = null

    protected val MEMBERLIST_RETURN_DEL_MYSELF = 1
    protected val MEMBERLIST_RETURN_NEW_GROUP = 2

    protected var _chatGroupId: String? = null

    /**
     * Set true only after clientconnect has been sent and cleared on disconnect, so clientconnect
     * goes out once per connection, including after each reconnect.
     */
    var isConnected: Boolean = false

    private var _socket: Socket? = null

    private var refreshTimer: Timer? = null

    protected val BR_TAG = "<br>"

    /**
     * Socket callbacks arrive off the main thread, so each listener moves its work onto the UI
     * thread. This keeps isConnected and subclass refreshes on one thread.
     */
    private val onConnect = Emitter.Listener {
        runOnUiThread(Runnable {
            Logger.i("CtlChatBase", CTLNAME + " onConnect")
            if (!isConnected) {
                sendEvent("clientconnect")
                isConnected = true
            }
        })
    }

    private val onDisconnect = Emitter.Listener {
        runOnUiThread(Runnable {
            isConnected = false
            Logger.i("CtlChatBase", CTLNAME + " onDisconnect")
        })
    }

    private val onConnectError = Emitter.Listener {
        runOnUiThread(Runnable {
            Logger.i("CtlChatBase", CTLNAME + " onError")
        })
    }

    /**
     * Messages without rgId are dropped. Messages whose rgId equals the logged-in user's are
     * skipped, so the user's own actions do not trigger a refresh. Other messages refresh with
     * isScrollKeep false.
     */
    private val onNewMessage = Emitter.Listener {
        runOnUiThread(Runnable {
            Logger.i("CtlChatBase", CTLNAME + " onNewMessage")
            var data: JSONObject = it[0] as JSONObject

            try {
                if (data.isNull("rgId")) {
                    return@Runnable
                }
                // 自分のアクション以外の場合だけ処理する
                if (data.getString("rgId") != LoginInfo.RgId) {
                    onServerEmit(false)
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        })
    }


    /**
     * The first run is 10000 ms after the call, then every 10000 ms at a fixed rate.
     */
    protected fun startRefreshTimer()  {
        var task: TimerTask = ChatTimerTask()
        var period: Int = 10000
        refreshTimer = Timer()
        refreshTimer!!.scheduleAtFixedRate( task, period.toLong(), period.toLong())
    }

    /**
     * A cancelled Timer cannot be rescheduled, so the field is nulled and startRefreshTimer builds
     * a new one.
     */
    protected fun stopRefreshTimer() {
        if(refreshTimer != null ) {
            refreshTimer!!.cancel()
            refreshTimer = null
        }
    }

    protected fun srvChatGroup() {
        var manager = SQLiteManager()

        var hc:HttpConnect = HttpConnect()
        var sql = " SELECT          [chatGroupId]             ,[groupName]               ,[groupNameModified]       ,[registDate]              ,[updateDate]              ,[deleted]                 ,[chatMemberCount]         ,[lastWrite]               ,[lastWriteDate]           ,[dateNow]                 ,[chatNotSeenCount]      FROM [dbo].[Chat_GetChatGroup](@1, @2) "
        var paramV = arrayOf(LoginInfo.RgId, _chatGroupId)
        var jsonD = hc.http2data(LoginInfo.ComId, LoginInfo.ClientId, LoginInfo.SyncPassword, sql, paramV)

        if( hc.checkSqlResult(jsonD) != HttpConnect.SrvSqlReturn.OK) {
            return
        }

        var ras_db = Ras_db(_activity)
        // The delete statement's single placeholder takes the trailing _chatGroupId argument. The
        // insert's eleven placeholders line up with the eleven selected columns, and the null _id
        // lets SQLite assign the key.
        manager.deleteInsert(ras_db, jsonD,
                "DELETE FROM " + "chatGroup" +
                        "     WHERE " +
                        "chatGroupId" +
                        " = ?" +
                        "     ;",
                " INSERT INTO [chatGroup]     (_id                      ,[chatGroupId]             ,[groupName]               ,[groupNameModified]       ,[registDate]              ,[updateDate]              ,[deleted]                 ,[chatMemberCount]         ,[lastWrite]               ,[lastWriteDate]           ,[dateNow]                 ,[chatNotSeenCount]        )    VALUES       (null      ,?         ,?         ,?         ,?         ,?         ,?         ,?         ,?         ,?         ,?         ,?         )        ; "
                , arrayOf(_chatGroupId!!))
        ras_db.close()
    }


    /**
     * Returns the group name from the first matching local row. It returns an empty string when
     * there is no row or the read throws.
     */
    protected fun chatGroupName():String {

        var ras_db = Ras_db(this)
        var c: Cursor? = null

        var str:String =""
        var sql =
 " SELECT " +
 "groupName" +
 " FROM " + "chatGroup" +
 " WHERE " +
 "chatGroupId" +
 " = ?" +
 " ;"
        var whereArgs = arrayOf(_chatGroupId)
        try {
            val db = ras_db.readableDatabase
            c = db.rawQuery(sql, whereArgs)

            if (c!!.getCount() > 0) {          // データの存在確認（カーソルの行数が０以上）
                c!!.moveToFirst()
                str = c!!.getString( c!!.getColumnIndex("groupName"))
            }
            db.close()
        }catch (e: Exception){
            Log.e(CTLNAME, "##### DBのエクセプション発生（チャットグループ名を取得する） ##### e=" + e)
        }finally{
            if (c != null) {
                c!!.close()
            }
            ras_db.close()
        }

        return str
    }

    /**
     * Both TextViews are written even after an exception. memberCount is reset to empty in that
     * case, but groupName keeps any value already read.
     */
    protected fun setChatGroupInfo(txt_chat_group_name:TextView, txt_chat_member_count:TextView) {

        var ras_db = Ras_db(this)
        var c:Cursor? = null

        var groupName: String? = ""
        var memberCount: String? = ""

        try {
            var sql =
                    " SELECT " +
                            "     " + "groupName" +
                            "     ," + "chatMemberCount" +
                            "   FROM " + "chatGroup" +
                            "   WHERE " +
                            "chatGroupId" +
                            " = ?" +
                            "  ;"
            var whereArgs = arrayOf(_chatGroupId)
            c = ras_db.readableDatabase.rawQuery(sql, whereArgs)

            if (c.getCount() > 0) {          // データの存在確認（カーソルの行数が０以上）
                c.moveToFirst()
                groupName = c.getString(c.getColumnIndex("groupName"))
                memberCount = c.getString(c.getColumnIndex("chatMemberCount"))
            }
        } catch (e: Exception) {
            Log.e(CTLNAME, "##### エクセプション発生 setChatGroupInfo() ##### e=" + e)
            memberCount = ""
        } finally {
            if (c != null) {
                c.close()
            }
            ras_db.close()
        }

        txt_chat_group_name.text = groupName
        txt_chat_member_count.text = memberCount
    }



    /**
     * The socket is created on a new thread. If IO.socket rejects the URL, the error is only
     * printed and _socket stays as it was.
     */
    protected fun connectSocketIO() {

        Thread(Runnable {
            try {
                _socket = IO.socket(HttpConnect.NodejsURL)

                // Listeners are attached before connect() so the first connect event reaches
                // onConnect.
                _socket!!.on(Socket.EVENT_CONNECT, onConnect)
                _socket!!.on(Socket.EVENT_DISCONNECT, onDisconnect)
                _socket!!.on(Socket.EVENT_CONNECT_ERROR, onConnectError)
                _socket!!.on(Socket.EVENT_CONNECT_TIMEOUT, onConnectError)
                _socket!!.on("serveremit", onNewMessage)
                _socket!!.connect()
            } catch (e: URISyntaxException) {
                e.printStackTrace()
            }

        }).start()

    }

    /**
     * off() is given the same listener objects that on() registered, which is what removes them.
     * _socket is kept, so socketEmit still checks connected() afterwards.
     */
    protected fun disconnectSocketIO() {

        Thread(Runnable {
            try {
                if (_socket != null) {
                    _socket!!.disconnect()
                    isConnected = false
                    _socket!!.off(Socket.EVENT_CONNECT, onConnect)
                    _socket!!.off(Socket.EVENT_DISCONNECT, onDisconnect)
                    _socket!!.off(Socket.EVENT_CONNECT_ERROR, onConnectError)
                    _socket!!.off(Socket.EVENT_CONNECT_TIMEOUT, onConnectError)
                    _socket!!.off("serveremit", onNewMessage)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }).start()

    }


    /**
     * Payload is {groupId, rgId}. The rgId is what onNewMessage compares against on other clients'
     * echoes.
     */
    protected fun sendEvent(eventName:String) {
        try {
            var jsonobj = JSONObject()
            jsonobj.put("groupId", _chatGroupId)
            jsonobj.put("rgId", LoginInfo.RgId)
            socketEmit(eventName, jsonobj)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Events are silently dropped when no socket exists or it is not connected. Nothing is queued.
     */
    protected fun socketEmit(eventName:String, jsonObject:JSONObject) {
        try {
            if(_socket == null) {
                return
            }
            if(_socket!!.connected()) {
                _socket!!.emit(eventName, jsonObject)
            }
        } catch (e:Exception) {
            e.printStackTrace()
        }
    }


    /**
     * run() executes on the Timer's own thread, not the UI thread, so onServerEmit(true) is called
     * from there.
     */
    inner class ChatTimerTask : TimerTask() {
        override fun run() {
            onServerEmit(true)
        }
    }

    /**
     * Subclass hook with an empty default. isScrollKeep is true for timer refreshes and false for
     * server-pushed changes from other users.
     */
    protected open fun onServerEmit(isScrollKeep:Boolean) {

    }


    companion object {

        const val CTLNAME_CHAT_WRITE = "CtlChatWrite"

    }

}
