/*
 * Part of the backend stand-in: the file keys of HttpConnect (FILE, FILE_RESIZE, FILE_DOWNLOAD,
 * FILE_COPY, FILE_DELETE). Files live under the stand-in's folder at the same paths the app's
 * /images18/ URLs name: <folder of the kind>/<comId>/<server file name>.
 */
package backend

import java.io.File
import java.util.Base64
import java.util.UUID

class FileStore(private val backend: Backend) {

    private fun dir(kind: String, comId: String) = File(backend.files, "images18/" + (folders[kind] ?: kind) + "/" + comId)

    /** multipart/form-data with `\n` line ends: the file part, then the part named FILE or FILE_RESIZE holding the CSV. */
    fun upload(body: ByteArray): String {
        val text = String(body, Charsets.ISO_8859_1)
        val boundary = text.substringBefore('\n')
        val parts = text.split(boundary).drop(1).filter { it.startsWith("\n") }
        val filePart = parts.first { it.substringBefore("\n\n").contains("filename=\"") }
        val fileName = filePart.substringAfter("filename=\"").substringBefore('"')
        val content = filePart.substringAfter("\n\n").removeSuffix("\n")
        val csvPart = parts.first { it !== filePart }
        val key = csvPart.substringAfter("name=\"").substringBefore('"')
        val head = Backend.parseCsv(String(csvPart.substringAfter("\n\n").trim().toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8))
        if (backend.query("SELECT 1 FROM client WHERE comID = ?1 AND clientId = ?2 AND syncPassword = ?3", head.subList(1, 4)).isEmpty()) {
            return "CLIENTID_NG\n"
        }
        val serverName = UUID.randomUUID().toString().replace("-", "").take(12) + "_" + String(fileName.toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8)
        val dir = dir(head[4], head[1])
        dir.mkdirs()
        File(dir, serverName).writeBytes(content.toByteArray(Charsets.ISO_8859_1))
        // a shared image's thumbnail, at the path the list and the details screen ask for
        if (head[4] == "filesharing" && serverName.substringAfterLast('.').lowercase() in listOf("jpg", "jpeg", "gif", "png")) {
            File(dir(head[4] + "Thumbnail", head[1]).apply { mkdirs() }, serverName).writeBytes(File(dir, serverName).readBytes())
        }
        return (if (key == "FILE_RESIZE") "FILE_RESIZE_OK\n" else "FILE_OK\n") + serverName + "\n"
    }

    fun handle(key: String, head: List<String>): String = when (key) {
        // Version, comId, clientId, syncPassword, fileKind, uploadRgId, fileId
        "FILE_DOWNLOAD" -> {
            val row = backend.query(downloads[head[4]] ?: "SELECT NULL, NULL", listOf(head[6], head[5])).firstOrNull()
            val file = if (row?.get(0) == null) null else File(dir(head[4], row[0]!!), row[1]!!)
            if (file != null && file.isFile) "FILE_DOWNLOAD_OK\n" + Base64.getEncoder().encodeToString(file.readBytes()) + "\n" else "FILE_DOWNLOAD_NG\n"
        }
        // Version, comId, clientId, syncPassword, tag (kind), fileName, sourceComId, destComId
        "FILE_COPY" -> {
            val source = File(dir(head[4], head[6]), head[5])
            val name = UUID.randomUUID().toString().replace("-", "").take(12) + "_" + head[5].substringAfter('_')
            if (source.isFile) {
                source.copyTo(File(dir(head[4], head[7]).apply { mkdirs() }, name))
                "FILE_COPY_OK\n$name\n"
            } else "FILE_COPY_NG\n"
        }
        // Version, comId, clientId, syncPassword, fileKind, fileName, fileComId
        "FILE_DELETE" -> {
            File(dir(head[4], head[6]), head[5]).delete()
            if (head[4] == "filesharing") File(dir(head[4] + "Thumbnail", head[6]), head[5]).delete()
            "FILE_DELETE_OK\n"
        }
        else -> "NG\n"
    }

    companion object {
        private val folders = mapOf(
                "profile" to "ProfileImage/ExtraLarge",
                "bulletinboard" to "BulletinBoardImage/Base",
                "notifytoall" to "NotifyToAllImage/Base",
                "mail" to "Mail",
                "chat" to "Chat",
                "filesharing" to "FileSharing",
                "filesharingThumbnail" to "FileSharingThumbnail")

        /** kind -> (comId, server file name) of the record whose id (?1) the app asks for, with the uploader's rgId as ?2 */
        private val downloads = mapOf(
                "mail" to "SELECT comID, serverFileName FROM mailAttachedFile WHERE fileID = ?1",
                "filesharing" to "SELECT comID, fileName FROM fileSharing WHERE fileID = ?1 AND rgId = ?2 AND deleted = '0'")
    }
}
