/*
 * Stand-in for the app's chat relay (a socket.io server), which can't be had here. A socket.io
 * server (netty-socketio) on loopback at BuildConfig.CHAT_URL's port, which the app reaches as
 * HttpConnect.NodejsURL: `clientconnect` {groupId, rgId} joins the group's room, and `clientemit`
 * {groupId, rgId} sends `serveremit` {rgId} to everyone in that room.
 */
package chatrelay

import com.corundumstudio.socketio.Configuration
import com.corundumstudio.socketio.SocketIOServer

class ChatRelay(port: Int) {

    val server: SocketIOServer

    init {
        val config = Configuration()
        config.hostname = "127.0.0.1"
        config.port = port
        config.socketConfig.isReuseAddress = true
        server = SocketIOServer(config)
        server.addEventListener("clientconnect", Map::class.java) { client, data, _ ->
            client.joinRoom(data["groupId"].toString())
        }
        server.addEventListener("clientemit", Map::class.java) { _, data, _ ->
            server.getRoomOperations(data["groupId"].toString()).sendEvent("serveremit", mapOf("rgId" to data["rgId"]))
        }
        server.start()
    }

    fun stop() = server.stop()

    companion object {
        /** Starts the stand-in on its own: `chatrelay.ChatRelay [port]` (default: the port of BuildConfig.CHAT_URL). */
        @JvmStatic
        fun main(args: Array<String>) {
            val port = args.getOrNull(0)?.toInt() ?: java.net.URL(jp.bravavo.rgroup.android.googleplay.BuildConfig.CHAT_URL).port
            ChatRelay(port)
            println("chat relay stand-in listening on 127.0.0.1:$port")
        }
    }
}
