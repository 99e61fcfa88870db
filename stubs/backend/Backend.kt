/*
 * Stand-in for the app's backend server (the SyncPage endpoint and the /images18/ file paths),
 * which can't be had here. A small HTTP server on loopback that speaks HttpConnect's protocol and
 * keeps its data in its own H2 database, created from schema.sql and filled from seed.sql.
 * Statements name [dbo] objects; each object is computed from the tables by Objects.kt.
 */
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.file.Files
import java.sql.Connection
import java.sql.DriverManager
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger

class Backend(val port: Int) {

    val db: Connection
    val files: File = Files.createTempDirectory("backend-files").toFile()
    private val server: HttpServer

    init {
        Class.forName("org.h2.Driver")
        db = DriverManager.getConnection("jdbc:h2:mem:backend${counter.incrementAndGet()};MODE=MSSQLServer;" +
                "DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1")
        runScript("schema.sql")
        runScript("seed.sql")
        // the files the seed names, kept beside seed.sql (seed/), at the paths FileStore reads
        for ((folder, comId, name) in query("SELECT 'Mail', comID, serverFileName FROM mailAttachedFile" +
                " UNION ALL SELECT 'FileSharing', comID, fileName FROM fileSharing", emptyList())) {
            File(files, "images18/$folder/$comId").apply { mkdirs() }.resolve(name!!)
                    .writeBytes(Backend::class.java.getResourceAsStream("seed/$name")!!.readBytes())
        }
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.createContext("/") { exchange -> handle(exchange) }
        server.start()
    }

    fun stop() {
        server.stop(0)
        db.close()
    }

    private fun runScript(name: String) {
        val text = Backend::class.java.getResourceAsStream(name)!!.bufferedReader(Charsets.UTF_8).readText()
        db.createStatement().use { st ->
            for (sql in text.split(";\n").map { stripComments(it) }.filter { it.isNotBlank() }) st.execute(sql)
        }
    }

    private fun stripComments(sql: String) = sql.lines().filterNot { it.trim().startsWith("--") }.joinToString("\n")

    private fun handle(exchange: HttpExchange) {
        val reply: ByteArray = try {
            if (exchange.requestMethod == "GET") {
                val file = File(files, exchange.requestURI.path.removePrefix("/"))
                if (!file.isFile || !file.canonicalPath.startsWith(files.canonicalPath)) {
                    exchange.sendResponseHeaders(404, -1); exchange.close(); return
                }
                file.readBytes()
            } else {
                answer(exchange.requestBody.readBytes()).toByteArray(Charsets.UTF_8)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            "NG\n".toByteArray()
        }
        exchange.sendResponseHeaders(200, reply.size.toLong())
        exchange.responseBody.use { it.write(reply) }
    }

    /** One POST body: `KEY=` + URL-encoded, HTML-encoded text; the reply's first line is the status word. */
    @Synchronized
    fun answer(body: ByteArray): String {
        val text = String(body, Charsets.UTF_8)
        val key = text.substringBefore('=')
        if (text.startsWith("--")) return FileStore(this).upload(body)
        val data = htmlDecode(URLDecoder.decode(text.substringAfter('='), "UTF-8"))
        val lines = data.split("\n")
        val head = parseCsv(lines[0])
        return when (key) {
            "LOGIN" -> login(head[1], head[2])
            "PUSH" -> push(parseCsv(data))  // a message may hold line breaks
            else -> {
                if (!isClient(head[1], head[2], head[3])) return "CLIENTID_NG\n"
                when (key) {
                    // one statement a line; a value may hold line breaks, a line ends at a break outside quotes
                    "POST_DATA" -> postData(csvLines(data.substringAfter('\n')).filter { it.isNotBlank() })
                    "VERSION" -> "VERSION_OK\n" + scalar("SELECT version FROM appVersion")
                    else -> FileStore(this).handle(key, head)
                }
            }
        }
    }

    private fun login(loginId: String, password: String): String {
        val emp = query("SELECT rgId, comID, sectionID FROM empMaster WHERE loginId = ?1 AND password = ?2 AND deleted = '0'",
                listOf(loginId, password)).firstOrNull() ?: return "LOGIN_NG\n"
        val clientId = UUID.randomUUID().toString().replace("-", "").take(16)
        val syncPassword = UUID.randomUUID().toString().replace("-", "").take(16)
        update("INSERT INTO client (clientId, syncPassword, rgId, comID) VALUES (?1, ?2, ?3, ?4)",
                listOf(clientId, syncPassword, emp[0], emp[1]))
        return "LOGIN_OK\n${emp[0]},${emp[1]},0,$clientId,$syncPassword,${emp[2]}\n"
    }

    private fun isClient(comId: String, clientId: String, syncPassword: String) =
            query("SELECT 1 FROM client WHERE comID = ?1 AND clientId = ?2 AND syncPassword = ?3",
                    listOf(comId, clientId, syncPassword)).isNotEmpty()

    /**
     * `version,rgIdTo,message,tag,keys`: each push to a staff member is kept with their stored token, the time and
     * their unread count of its kind, as the message Firebase would deliver (Firebase's own
     * delivery is no part of the stand-in: a test hands the row to the app's FCMService). A mail or
     * notice push names no addressee; MailObjects or TimelineObjects addresses it.
     */
    private fun push(head: List<String>): String {
        val (rgIdTo, message, tag, keys) = head.drop(1).take(4)
        val pushes = when {
            rgIdTo == "" && tag == "mail" -> MailObjects.pushes(this, keys)
            rgIdTo == "" && tag == "notifytoall" -> TimelineObjects.pushes(this, keys)
            else -> listOf(rgIdTo to keys)
        }
        for ((to, toKeys) in pushes) {
            update("INSERT INTO push (rgIdTo, token, message, time, tag, keys, number) SELECT e.rgId, e.pushToken, ?2, ${Objects.NOW}, ?3, ?4," +
                    " CASE ?3 WHEN 'mail' THEN (SELECT COUNT(*) FROM mailBox b WHERE b.rgId = e.rgId AND b.sendRecivedKind = '1'" +
                    "   AND b.unread = '1' AND b.deleted = '0')" +
                    " WHEN 'chat' THEN (SELECT COUNT(*) FROM chatWrite w JOIN chatMember m ON m.chatGroupId = w.chatGroupId AND m.rgId = e.rgId" +
                    "   AND m.deleted = '0' WHERE w.deleted = '0' AND ',' || w.rgIdsSeen || ',' NOT LIKE '%,' || e.rgId || ',%')" +
                    " ELSE 0 END FROM empMaster e WHERE e.rgId = ?1", listOf(to, message, tag, toKeys))
        }
        return "PUSH_OK\n"
    }

    /** Each line is `"statement","arg1",...`; SQL_OK and the rows of the SELECTs, or SQL_NG. */
    private fun postData(lines: List<String>): String {
        val rows = ArrayList<List<String?>>()
        db.autoCommit = false
        try {
            for (line in lines) {
                val fields = parseCsv(line.trim())
                rows.addAll(Objects.run(this, fields[0], fields.drop(1)))
            }
            db.commit()
        } catch (e: Exception) {
            System.err.println("backend: SQL_NG for $lines: $e")
            db.rollback()
            return "SQL_NG\n"
        } finally {
            db.autoCommit = true
        }
        return "SQL_OK\n" + rows.joinToString("") { row ->
            row.joinToString(",") { "\"" + (it ?: "").replace("\"", "\"\"") + "\"" } + "\n"
        }
    }

    /** Runs SQL whose parameters are ?1..?n, binding args in order. */
    fun query(sql: String, args: List<String?>): List<List<String?>> {
        db.prepareStatement(sql).use { ps ->
            bind(ps, args)
            ps.executeQuery().use { rs ->
                val rows = ArrayList<List<String?>>()
                val n = rs.metaData.columnCount
                while (rs.next()) rows.add((1..n).map { rs.getString(it)?.trimEnd() })
                return rows
            }
        }
    }

    fun update(sql: String, args: List<String?>): Int = db.prepareStatement(sql).use { ps -> bind(ps, args); ps.executeUpdate() }

    fun scalar(sql: String, args: List<String?> = emptyList()): String? = query(sql, args).firstOrNull()?.firstOrNull()

    private fun bind(ps: java.sql.PreparedStatement, args: List<String?>) {
        for (i in 1..ps.parameterMetaData.parameterCount) ps.setString(i, args.getOrNull(i - 1))
    }

    companion object {
        private val counter = AtomicInteger()

        fun htmlDecode(s: String) = s.replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&")

        /** A plain CSV line: quoted fields with doubled quotes, or bare fields. */
        fun parseCsv(line: String): List<String> {
            val out = ArrayList<String>()
            var i = 0
            while (i <= line.length) {
                val sb = StringBuilder()
                if (i < line.length && line[i] == '"') {
                    i++
                    while (i < line.length) {
                        if (line[i] == '"' && i + 1 < line.length && line[i + 1] == '"') { sb.append('"'); i += 2 }
                        else if (line[i] == '"') { i++; break }
                        else sb.append(line[i++])
                    }
                    while (i < line.length && line[i] != ',') i++
                } else {
                    while (i < line.length && line[i] != ',') sb.append(line[i++])
                }
                out.add(sb.toString())
                i++
            }
            return out
        }

        /** The lines of a CSV text: a line ends at a break outside quotes. */
        private fun csvLines(text: String): List<String> {
            val out = ArrayList<String>()
            var start = 0
            var quoted = false
            text.forEachIndexed { i, c ->
                if (c == '"') quoted = !quoted
                else if (c == '\n' && !quoted) { out.add(text.substring(start, i)); start = i + 1 }
            }
            return out + text.substring(start)
        }

        /** Starts the stand-in on its own: `backend.Backend [port]` (default: the port of BuildConfig.SERVER_URL). */
        @JvmStatic
        fun main(args: Array<String>) {
            val port = args.getOrNull(0)?.toInt() ?: java.net.URL(jp.bravavo.rgroup.android.googleplay.BuildConfig.SERVER_URL).port
            Backend(port)
            println("backend stand-in listening on 127.0.0.1:$port")
        }
    }
}
