// Replacement of the app's REST API server (the real one can't be had): a plain HTTP server on
// this machine, built on the JDK's own server, with its data in memory, seeded from seed.json
// beside this file. It answers every call of rest/LanvetiaInterface.kt in the shapes of the app's
// model classes, and serves the media that the videos point at (image, playlist, mp4 share file).
// Paths may carry the real API's "/v1" prefix. Start it with ApiServer.start(port); port 0 takes a
// free one.
package apiserver

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.UUID

class ApiServer private constructor(seed: JsonObject, port: Int) {

    class User(val id: Int, var email: String, val password: String, var name: String, var surname: String, var username: String) {
        val uuid: String = UUID.randomUUID().toString()
        val blocked = linkedSetOf<Int>()
    }

    class Video(val id: Int, val title: String, val description: String, val tags: String, val moodId: String,
                val userId: Int, val views: Int, val duration: Int) {
        val m3u8Name = "v$id"
    }

    private val gson = Gson()
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val url = "http://127.0.0.1:${server.address.port}"

    private val moods: JsonObject = seed.getAsJsonObject("moods")
    private val reasons: JsonArray = seed.getAsJsonArray("report_reasons")
    private val users = mutableListOf<User>()
    private val videos = mutableListOf<Video>()
    private val tokens = mutableMapOf<String, User>()
    private val files = mutableMapOf<String, ByteArray>()
    private val uploads = mutableMapOf<String, Pair<User, String>>()
    val reports = mutableListOf<Triple<Int, Int, Int>>()

    init {
        seed.getAsJsonArray("users").map { it.asJsonObject }.forEach {
            users += User(users.size + 1, it["email"].asString, it["password"].asString, it["name"].asString,
                it["surname"].asString, it["username"].asString)
        }
        seed.getAsJsonArray("videos").map { it.asJsonObject }.forEach {
            val video = Video(it["id"].asInt, it["title"].asString, it["description"].asString, it["tags"].asString,
                it["mood_id"].asString, it["user"].asInt, it["views"].asInt, it["duration"].asInt)
            videos += video
            // A seed video's share file is an mp4 header naming the video.
            files[video.m3u8Name] = "\u0000\u0000\u0000\u0018ftypisom${video.m3u8Name}".toByteArray()
        }
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                send(exchange, 500, "text/plain", e.toString().toByteArray())
            }
        }
        server.start()
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.rawPath.removePrefix("/v1").trim('/')
        val parts = path.split("/").map { URLDecoder.decode(it, "UTF-8") }
        val page = exchange.requestURI.rawQuery?.split("&")?.firstOrNull { it.startsWith("page=") }
            ?.substringAfter("=")?.toIntOrNull() ?: 1
        val body = exchange.requestBody.readBytes()
        val user = exchange.requestHeaders["Authorization"].orEmpty()
            .firstOrNull { it.startsWith("Bearer ") }?.let { tokens[it.removePrefix("Bearer ")] }
        val post = exchange.requestMethod == "POST"
        val json by lazy { JsonParser.parseString(String(body)).asJsonObject }

        when {
            parts[0] == "media" && path.endsWith(".png") -> send(exchange, 200, "image/png", PNG)
            parts[0] == "media" && path.endsWith(".m3u8") ->
                send(exchange, 200, "application/vnd.apple.mpegurl", playlist(parts[1].removeSuffix(".m3u8")))
            parts[0] == "share" -> files[parts[1].removeSuffix(".mp4")]?.let { send(exchange, 200, "video/mp4", it) }
                ?: send(exchange, 404, "text/plain", ByteArray(0))
            parts[0] == "upload" && post -> upload(exchange, parts[1], body)
            path == "auth/register" -> reply(exchange, register(json))
            path == "auth/login" -> {
                val found = users.firstOrNull { it.email == json.str("email") && it.password == json.str("password") }
                if (found == null) send(exchange, 401, "application/json", envelope(true, 401, JsonObject()))
                else {
                    val token = UUID.randomUUID().toString()
                    tokens[token] = found
                    reply(exchange, obj("token" to token, "user_id" to found.id.toString(), "uuid" to found.uuid))
                }
            }
            path == "moods" -> reply(exchange, moods)
            path == "report/get" -> reply(exchange, reasons)
            parts.take(2) == listOf("videos", "suggestions") ->
                reply(exchange, suggestions(parts.getOrElse(2) { "" }, user))
            parts[0] == "videosURL" -> reply(exchange, JsonArray().apply {
                videos.filter { it.id.toString() == parts[1] }.forEach { add(videoJson(it)) }
            })
            path == "videos/popular" -> reply(exchange, page(listed(user), page))
            parts.take(2) == listOf("videos", "popular") && parts.size == 3 -> {
                val ids = parts[2].split(",").filter { it.isNotEmpty() }
                reply(exchange, page(listed(user).filter { it.moodId in ids || topMood(it.moodId) in ids }, page))
            }
            parts.take(2) == listOf("videos", "popular") -> reply(exchange, page(sameMood(user, parts[2], parts[3]), page))
            parts.take(2) == listOf("videos", "related") -> reply(exchange, JsonArray().apply {
                add(obj("video" to obj("video_id" to parts[2], "mood_id" to parts[3]),
                    "related" to page(sameMood(user, parts[2], parts[3]), page)))
            })
            parts.take(2) == listOf("videos", "search") -> {
                val text = parts[2].lowercase()
                reply(exchange, page(listed(user).filter {
                    listOf(it.title, it.description, it.tags).any { field -> text in field.lowercase() }
                }, page))
            }
            user == null -> send(exchange, 401, "application/json", envelope(true, 401, text("Unauthorized")))
            path == "videos/myvideos" -> reply(exchange, page(videos.filter { it.userId == user.id }.sortedByDescending { it.id }, page))
            path == "profiles" && post -> {
                user.email = json.str("email1"); user.name = json.str("name")
                user.surname = json.str("surname"); user.username = json.str("username")
                send(exchange, 200, "application/json", gson.toJson(obj("error" to false, "code" to "200",
                    "http_response" to 200, "result" to "Profile updated")).toByteArray())
            }
            path == "profiles" -> reply(exchange, obj("email1" to user.email, "name" to user.name,
                "surname" to user.surname, "username" to user.username))
            path == "usersblocked" -> reply(exchange, JsonArray().apply {
                user.blocked.mapNotNull { id -> users.firstOrNull { it.id == id } }
                    .forEach { add(obj("blocked_user_id" to it.id, "username" to it.username)) }
            })
            parts.take(2) == listOf("usersblocked", "byvideo") -> {
                val uploader = videos.firstOrNull { it.id.toString() == parts[2] }?.userId
                if (uploader == null || uploader == user.id) reply(exchange, text("Unknown video"), true)
                else block(exchange, user, uploader, true)
            }
            parts[0] == "usersblocked" -> {
                val other = parts[1].toIntOrNull()?.takeIf { id -> users.any { it.id == id } && id != user.id }
                if (other == null) reply(exchange, text("Unknown user"), true)
                else block(exchange, user, other, other !in user.blocked)
            }
            path == "report/submit" -> {
                val video = videos.firstOrNull { it.id.toString() == json.str("video_id") }
                val reason = reasons.map { it.asJsonObject["id"].asInt }.firstOrNull { it.toString() == json.str("report_id") }
                if (video == null || reason == null) reply(exchange, text("Unknown video or reason"), true)
                else {
                    reports += Triple(user.id, video.id, reason)
                    reply(exchange, text("Video reported"))
                }
            }
            path == "videos/upload_request" -> {
                val key = UUID.randomUUID().toString()
                uploads[key] = user to json.str("title")
                reply(exchange, obj("upload_url" to "$url/upload/$key", "key" to key))
            }
            else -> send(exchange, 404, "application/json", envelope(true, 404, text("Not found")))
        }
    }

    private fun register(json: JsonObject): Pair<Boolean, JsonElement> {
        val fields = listOf("email", "password", "name", "surname", "username")
        val errors = fields.filter { json.str(it).isEmpty() }.map { "The $it field is required" }.toMutableList()
        if (users.any { it.email.equals(json.str("email"), true) }) errors += "The email has already been taken"
        if (users.any { it.username.equals(json.str("username"), true) }) errors += "The username has already been taken"
        if (errors.isNotEmpty()) return true to JsonArray().apply { errors.forEach { add(it) } }
        val user = User(users.size + 1, json.str("email"), json.str("password"), json.str("name"),
            json.str("surname"), json.str("username"))
        users += user
        return false to obj("user_id" to user.id.toString(), "uuid" to user.uuid)
    }

    private fun block(exchange: HttpExchange, user: User, other: Int, blocked: Boolean) {
        if (blocked) user.blocked += other else user.blocked -= other
        val name = users.first { it.id == other }.username
        reply(exchange, obj("is_blocked" to if (blocked) 1 else 0, "user" to obj("id" to other, "username" to name)))
    }

    private fun upload(exchange: HttpExchange, key: String, body: ByteArray) {
        val (uploader, title) = uploads.remove(key) ?: return send(exchange, 404, "text/plain", ByteArray(0))
        val boundary = exchange.requestHeaders.getFirst("Content-Type").substringAfter("boundary=").trim('"')
        val text = String(body, Charsets.ISO_8859_1)
        val part = text.split("--$boundary").first { "name=\"file\"" in it }
        val bytes = part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        val video = Video((videos.maxOf { it.id }) + 1, title, "", "", "", uploader.id, 0, 0)
        videos += video
        files[video.m3u8Name] = bytes
        val md5 = MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }
        send(exchange, 200, "application/json", gson.toJson(obj("status" to "ok",
            "media" to obj("type" to "video", "key" to key), "file" to obj("md5" to md5, "size" to bytes.size.toString())))
            .toByteArray())
    }

    private fun suggestions(search: String, user: User?): JsonArray {
        val words = listed(user).flatMap { listOf(it.title) + it.tags.split(",").map(String::trim) }
        return JsonArray().apply {
            words.filter { it.isNotEmpty() && it.contains(search, true) }.distinct().forEachIndexed { i, word ->
                add(obj("suggest" to word, "rank" to 1.0 / (i + 1), "sort" to i))
            }
        }
    }

    private fun topMood(moodId: String) = moods.entrySet().firstOrNull { (top, value) ->
        top == moodId || value.asJsonObject.has(moodId)
    }?.key

    /** The token's view of all videos, most viewed first, without those of users it blocked. */
    private fun listed(user: User?) = videos.filter { user == null || it.userId !in user.blocked }.sortedByDescending { it.views }

    private fun sameMood(user: User?, videoId: String, moodId: String) =
        listed(user).filter { it.id.toString() != videoId && topMood(it.moodId) == topMood(moodId) }

    private fun page(list: List<Video>, page: Int): JsonObject {
        val size = 20
        val last = maxOf(1, (list.size + size - 1) / size)
        val items = list.drop((page - 1) * size).take(size)
        val base = "$url/videos"
        return obj("current_page" to page, "data" to JsonArray().apply { items.forEach { add(videoJson(it)) } },
            "first_page_url" to "$base?page=1", "from" to (page - 1) * size + 1, "last_page" to last,
            "last_page_url" to "$base?page=$last", "next_page_url" to if (page < last) "$base?page=${page + 1}" else null,
            "path" to base, "per_page" to size.toString(), "prev_page_url" to if (page > 1) "$base?page=${page - 1}" else null,
            "to" to (page - 1) * size + items.size, "total" to list.size)
    }

    private fun videoJson(video: Video): JsonObject {
        val uploader = users.first { it.id == video.userId }
        return obj("id" to video.id, "title" to video.title, "description" to video.description,
            "image" to "$url/media/${video.m3u8Name}.png", "file_id" to video.m3u8Name, "library" to "lanvetia",
            "nowords" to "0", "start_time" to "0", "end_time" to video.duration.toString(), "mashup" to "0",
            "featured" to "0", "views" to video.views.toString(), "video_url" to "$url/share/${video.m3u8Name}.mp4",
            "user_name" to uploader.username, "mood_id" to video.moodId, "m3u8" to "$url/media/${video.m3u8Name}.m3u8",
            "duration" to video.duration, "share_url" to "$url/watch/${video.id}", "avatar" to "$url/media/avatar.png")
    }

    private fun playlist(name: String) =
        "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10,\n$url/share/$name.mp4\n#EXT-X-ENDLIST\n".toByteArray()

    private fun reply(exchange: HttpExchange, result: Pair<Boolean, JsonElement>) = reply(exchange, result.second, result.first)

    private fun reply(exchange: HttpExchange, result: JsonElement, error: Boolean = false) =
        send(exchange, 200, "application/json", envelope(error, if (error) 422 else 200, result))

    private fun envelope(error: Boolean, status: Int, result: JsonElement) =
        gson.toJson(obj("error" to error, "http_response" to status, "result" to result)).toByteArray()

    private fun send(exchange: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun JsonObject.str(name: String) = get(name)?.takeIf { !it.isJsonNull }?.asString.orEmpty()

    private fun obj(vararg pairs: Pair<String, Any?>) = JsonObject().apply {
        pairs.forEach { (k, v) -> add(k, v as? JsonElement ?: gson.toJsonTree(v)) }
    }

    private fun text(message: String): JsonElement = JsonPrimitive(message)

    companion object {
        /** A 1x1 blue-grey PNG: the placeholder picture of every video and avatar. */
        private val PNG = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR42mOYsGQdAAOqAeM+kqSgAAAAAElFTkSuQmCC")

        /** Starts a server on the port (0: a free one) with the seed data of [seed]. */
        fun start(port: Int = 0, seed: File = File("stubs/apiserver/seed.json")) =
            ApiServer(JsonParser.parseString(seed.readText()).asJsonObject, port)
    }
}
