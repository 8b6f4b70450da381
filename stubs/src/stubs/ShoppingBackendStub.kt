/*
 * Stand-in of the shopping backend, which can't be had here: a small working replacement of the
 * GraphQL API (shopping notes, bonus calendar, widget records), the land-press config file and the
 * image host. Not part of the app. Notes live in memory, per user (the cookie's session); the
 * config and the merchant campaigns are read from the data folder on every request.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

class ShoppingBackendStub(private val dataDir: File, port: Int = 0) {
    class Note(val id: String, val url: String, var memo: String?)

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val notesByUser = ConcurrentHashMap<String, MutableList<Note>>()
    private var nextNoteId = 1

    /** The paths of the images served, in order. */
    val servedImages = CopyOnWriteArrayList<String>()

    /** The variables of every appWidgetRecord call, in order. */
    val widgetRecords = CopyOnWriteArrayList<JsonObject>()

    val baseUri: String
        get() = "http://${server.address.hostString}:${server.address.port}"

    init {
        server.createContext("/graphql") { exchange -> respond(exchange) { graphQL(exchange) } }
        server.createContext("/land-press/config.json") { exchange ->
            respond(exchange) { 200 to File(dataDir, "land-press-config.json").readBytes() }
        }
        server.createContext("/obs/") { exchange ->
            servedImages += exchange.requestURI.path
            respond(exchange) { 200 to icon(exchange.requestURI.path) }
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    fun notesOf(sessionId: String): List<Note> = notesByUser[sessionId].orEmpty()

    private fun respond(exchange: HttpExchange, handler: () -> Pair<Int, ByteArray>) {
        val (status, body) = try {
            handler()
        } catch (e: Exception) {
            500 to (e.message ?: e.toString()).toByteArray()
        }
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    private fun graphQL(exchange: HttpExchange): Pair<Int, ByteArray> {
        val request = Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject
        val query = request.getValue("query").jsonPrimitive.content
        val variables = request["variables"] as? JsonObject ?: JsonObject(emptyMap())
        val session = exchange.requestHeaders.getFirst("Cookie")
            ?.split(";")?.map { it.trim() }?.firstOrNull { it.startsWith("sessionId=") }
            ?.removePrefix("sessionId=")
        val response = when {
            "appWidgetRecord" in query -> {
                widgetRecords += variables
                data("appWidgetRecord", JsonPrimitive(true))
            }
            "bonusCalendar" in query -> data("bonusCalendar", bonusCalendar(variables.getValue("dates").jsonArray))
            session == null -> error(null, "not logged in", "UNAUTHENTICATED")
            "createShoppingNoteFromUrl" in query -> createNote(session, variables.string("url"))
            "updateShoppingNoteMemo" in query -> {
                val note = notesOf(session).firstOrNull { it.id == variables.string("noteId") }
                note?.memo = variables["memo"]?.jsonPrimitive?.contentOrNull
                note?.let { data("updateShoppingNoteMemo", buildJsonObject { put("id", it.id) }) }
                    ?: error("updateShoppingNoteMemo", "no such note")
            }
            "shoppingNote" in query -> notesOf(session).firstOrNull { it.id == variables.string("noteId") }
                ?.let { data("shoppingNote", noteJson(it)) }
                ?: error("shoppingNote", "no such note")
            else -> return 400 to "unknown operation".toByteArray()
        }
        return 200 to response.toString().toByteArray()
    }

    private fun createNote(session: String, url: String): JsonObject {
        val host = runCatching { URI(url).host }.getOrNull()
        if (host == null || !url.startsWith("http")) return error("createShoppingNoteFromUrl", "not a URL")
        val notes = notesByUser.getOrPut(session) { CopyOnWriteArrayList() }
        notes.firstOrNull { it.url == url }?.let {
            return error("createShoppingNoteFromUrl", "already saved", extensions = buildJsonObject { put("existingNoteId", it.id) })
        }
        if (notes.size >= MAX_NOTES) return error("createShoppingNoteFromUrl", "too many notes", "EXCEED_MAX_COUNT")
        val note = synchronized(this) { Note("note-${nextNoteId++}", url, null) }
        notes += note
        return data("createShoppingNoteFromUrl", JsonObject(noteJson(note) + ("id" to JsonPrimitive(note.id))))
    }

    private fun noteJson(note: Note) = buildJsonObject {
        put("memo", note.memo)
        put("notePreviewUrl", "$baseUri/home/note/${note.id}")
        put("ecacProductInfo", buildJsonObject {
            put("product", buildJsonObject { put("imageUrl", "$baseUri/obs/product/${note.id}/w300") })
        })
    }

    /** Each requested date with the merchants whose reward window touches that day. */
    private fun bonusCalendar(dates: JsonArray): JsonArray {
        val campaigns = Json.parseToJsonElement(File(dataDir, "bonus-calendar-campaigns.json").readText()).jsonArray
        val zone = ZoneId.systemDefault()
        return buildJsonArray {
            dates.forEach { element ->
                val day = LocalDate.parse(element.jsonPrimitive.content)
                val dayStart = day.atStartOfDay()
                val dayEnd = day.plusDays(1).atStartOfDay()
                add(buildJsonObject {
                    put("date", dayStart.atZone(zone).toInstant().toEpochMilli())
                    put("calendarRewardMerchants", buildJsonArray {
                        campaigns.map { it.jsonObject }.filter {
                            LocalDateTime.parse(it.string("rewardStartTime")) < dayEnd &&
                                LocalDateTime.parse(it.string("rewardEndTime")) >= dayStart
                        }.forEach { campaign ->
                            add(buildJsonObject {
                                put("rewardStartTime", LocalDateTime.parse(campaign.string("rewardStartTime")).atZone(zone).toInstant().toEpochMilli())
                                put("rewardEndTime", LocalDateTime.parse(campaign.string("rewardEndTime")).atZone(zone).toInstant().toEpochMilli())
                                put("shopId", campaign.getValue("shopId").jsonPrimitive.long)
                                put("merchantId", campaign.getValue("merchantId").jsonPrimitive.long)
                                put("merchantName", campaign.string("merchantName"))
                                put("imageUrl", "$baseUri/obs/merchant/${campaign.getValue("merchantId").jsonPrimitive.long}/w300")
                                put("pointDetail", buildJsonObject {
                                    put("calculatedAmount", campaign.getValue("calculatedAmount").jsonPrimitive.double)
                                    put("previousAmount", campaign.getValue("previousAmount").jsonPrimitive.double)
                                })
                            })
                        }
                    })
                })
            }
        }
    }

    /** A square PNG in a colour of the path's own, as wide as its last segment "w<size>" says. */
    private fun icon(path: String): ByteArray {
        val size = Regex("/w(\\d+)$").find(path)?.groupValues?.get(1)?.toInt() ?: 300
        val image = BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB)
        val graphics = image.createGraphics()
        graphics.color = java.awt.Color(path.substringBeforeLast("/w").hashCode() or 0xFF000000.toInt(), true)
        graphics.fillRect(0, 0, size, size)
        graphics.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    private fun JsonObject.string(key: String) = getValue(key).jsonPrimitive.content

    private fun data(field: String, value: JsonElement) =
        buildJsonObject { put("data", buildJsonObject { put(field, value) }) }

    private fun error(field: String?, message: String, code: String? = null, extensions: JsonObject? = null) =
        buildJsonObject {
            put("data", field?.let { buildJsonObject { put(it, JsonNull) } } ?: JsonNull)
            put("errors", buildJsonArray {
                add(buildJsonObject {
                    put("message", message)
                    (extensions ?: code?.let { buildJsonObject { put("code", it) } })?.let { put("extensions", it) }
                })
            })
        }

    companion object {
        /** How many notes one user may keep. */
        const val MAX_NOTES = 3

        /** Starts the stand-in: arguments are the port (default 8080) and the data folder (default stubs/data). */
        @JvmStatic
        fun main(args: Array<String>) {
            val stub = ShoppingBackendStub(File(args.getOrElse(1) { "stubs/data" }), args.getOrElse(0) { "8080" }.toInt()).start()
            println("Shopping backend stand-in at ${stub.baseUri}; run the app with -Dshopping.environment.baseUri=${stub.baseUri}")
        }
    }
}
