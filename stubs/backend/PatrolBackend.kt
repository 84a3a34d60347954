/*
 * Stand-in for the patrol REST backend, a server that can't be had here: a small working server on
 * 127.0.0.1, at a free port, that keeps what the app sends and answers from it. It serves only the
 * calls the app makes. `network.url` in the default MMKV points the app at [url].
 */
package backend

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class PatrolBackend(accessToken: String, refreshToken: String) : AutoCloseable {

  private class Upload(val url: String, val contentType: String, @Volatile var bytes: ByteArray? = null)

  private val gson = Gson()
  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

  val url: String = "http://127.0.0.1:${server.address.port}"

  @Volatile var accessToken = accessToken
    private set
  @Volatile var refreshToken = refreshToken
    private set

  /** While set, every authenticated call answers this status, as a failing backend would. */
  @Volatile var outage: Int? = null

  /** While set, uploaded files fail processing with this error, as an unreadable file would. */
  @Volatile var processingError: String? = null

  /** What each patrol holds: visits, issues, works, sensors, comments, files and its GPS track. */
  val patrols = ConcurrentHashMap<String, JsonObject>()
  val alerts = CopyOnWriteArrayList<JsonObject>()
  private val uploads = ConcurrentHashMap<String, Upload>()
  private val files = ConcurrentHashMap<String, Upload>()

  init {
    server.createContext("/") { exchange ->
      try {
        route(exchange)
      } catch (e: Exception) {
        respond(exchange, 500, JsonObject().apply { addProperty("message", e.toString()) })
      }
    }
    server.start()
  }

  override fun close() = server.stop(0)

  /** The stored patrol, created empty when first written. */
  fun patrol(patrolId: String): JsonObject =
    patrols.computeIfAbsent(patrolId) { JsonObject().apply { addProperty("id", it); add("visits", JsonArray()) } }

  private fun route(exchange: HttpExchange) {
    val method = exchange.requestMethod
    val path = exchange.requestURI.path
    if (method == "GET" && path == "/v1/health") return respond(exchange, 200, JsonObject().apply { addProperty("status", "ok") })
    if (method == "PUT" && path.startsWith("/upload/")) {
      val upload = uploads["$url$path"] ?: return respond(exchange, 404, null)
      upload.bytes = exchange.requestBody.readBytes()
      return respond(exchange, 200, null)
    }
    if (method == "POST" && path == "/v1/mobile/auth/refresh") return refresh(exchange)
    if (!path.startsWith("/v1/mobile/")) return respond(exchange, 404, null)
    if (exchange.requestHeaders.getFirst("Authorization") != "Bearer $accessToken") return respond(exchange, 401, null)
    outage?.let { return respond(exchange, it, null) }

    val parts = path.removePrefix("/v1/mobile/").split("/")
    when {
      method == "GET" && parts.size == 2 && parts[0] == "patrols" -> {
        val patrol = patrols[parts[1]] ?: return respond(exchange, 404, null)
        respond(exchange, 200, patrol)
      }
      method == "POST" && parts.size == 3 && parts[0] == "patrols" -> addToPatrol(exchange, parts[1], parts[2])
      method == "POST" && path.endsWith("/alerts") -> {
        val body = body(exchange, "type") ?: return respond(exchange, 422, null)
        alerts += body
        respond(exchange, 201, created())
      }
      method == "POST" && path.endsWith("/gpsTracking/track") -> {
        val body = body(exchange, "patrolId", "points") ?: return respond(exchange, 422, null)
        patrol(body.get("patrolId").asString).array("gpsTracking").addAll(body.getAsJsonArray("points"))
        respond(exchange, 201, created())
      }
      method == "POST" && path.endsWith("/files/upload/presignedUrl") -> {
        val body = body(exchange, "contentType") ?: return respond(exchange, 422, null)
        val query = exchange.requestURI.query.orEmpty()
        if (!query.contains("organizationId=") || !query.contains("groupId=")) return respond(exchange, 422, null)
        val uploadUrl = "$url/upload/${UUID.randomUUID()}"
        uploads[uploadUrl] = Upload(uploadUrl, body.get("contentType").asString)
        respond(exchange, 200, JsonObject().apply { addProperty("url", uploadUrl) })
      }
      method == "POST" && path.endsWith("/files/upload/finished") -> {
        val body = body(exchange, "contentType", "fileUrl") ?: return respond(exchange, 422, null)
        val upload = uploads[body.get("fileUrl").asString] ?: return respond(exchange, 404, null)
        val id = UUID.randomUUID().toString()
        files[id] = upload
        respond(exchange, 201, created(id))
      }
      method == "GET" && parts.size == 2 && parts[0] == "files" -> {
        val upload = files[parts[1]] ?: return respond(exchange, 404, null)
        respond(exchange, 200, JsonObject().apply {
          addProperty("id", parts[1])
          addProperty("contentType", upload.contentType)
          if (upload.bytes != null && processingError != null) {
            addProperty("status", "failed")
            addProperty("error", processingError)
          } else if (upload.bytes != null) {
            addProperty("status", "ready")
            addProperty("url", upload.url)
          } else {
            addProperty("status", "processing")
          }
        })
      }
      else -> respond(exchange, 404, null)
    }
  }

  private fun refresh(exchange: HttpExchange) {
    val body = body(exchange, "refreshToken") ?: return respond(exchange, 422, null)
    if (body.get("refreshToken").asString != refreshToken) return respond(exchange, 401, null)
    accessToken = UUID.randomUUID().toString()
    refreshToken = UUID.randomUUID().toString()
    respond(exchange, 200, JsonObject().apply {
      addProperty("accessToken", accessToken)
      addProperty("refreshToken", refreshToken)
    })
  }

  /** POST /patrols/{id}/visit, sensors, works, issues, comments and files. */
  private fun addToPatrol(exchange: HttpExchange, patrolId: String, what: String) {
    val required = when (what) {
      "visit" -> arrayOf("checkpointVisitId")
      "sensors" -> arrayOf("checkpointVisitId", "sensorId", "value")
      "works", "issues" -> arrayOf("checkpointVisitId", "description", "note")
      "comments" -> arrayOf("text")
      "files" -> arrayOf("fileId")
      else -> return respond(exchange, 404, null)
    }
    val body = body(exchange, *required) ?: return respond(exchange, 422, null)
    if (what == "files" && !files.containsKey(body.get("fileId").asString)) return respond(exchange, 404, null)
    val patrol = patrol(patrolId)
    if (what == "visit") {
      // A visit is kept once per checkpointVisitId; a later call closes or updates it.
      val id = body.get("checkpointVisitId").asString
      val visits = patrol.getAsJsonArray("visits")
      val visit = visits.map { it.asJsonObject }.firstOrNull { it.get("id").asString == id }
        ?: JsonObject().also { it.addProperty("id", id); visits.add(it) }
      body.get("startedAt")?.let { visit.add("startedAt", it) }
      body.get("endedAt")?.let { visit.add("endedAt", it) }
      return respond(exchange, 201, created(id))
    }
    val id = UUID.randomUUID().toString()
    body.addProperty("id", id)
    patrol.array(what).add(body)
    respond(exchange, 201, created(id))
  }

  /** The JSON body, or null when it lacks one of [required] (missing, null or blank). */
  private fun body(exchange: HttpExchange, vararg required: String): JsonObject? {
    val element: JsonElement = try {
      JsonParser.parseString(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
    } catch (e: Exception) {
      return null
    }
    val json = if (element.isJsonObject) element.asJsonObject else return null
    val complete = required.all { name ->
      val value = json.get(name)
      value != null && !value.isJsonNull && !(value.isJsonPrimitive && value.asJsonPrimitive.isString && value.asString.isBlank())
    }
    return if (complete) json else null
  }

  private fun JsonObject.array(name: String): JsonArray =
    getAsJsonArray(name) ?: JsonArray().also { add(name, it) }

  private fun created(id: String = UUID.randomUUID().toString()) = JsonObject().apply { addProperty("id", id) }

  private fun respond(exchange: HttpExchange, status: Int, body: JsonElement?) {
    val bytes = (body?.let { gson.toJson(it) } ?: "").toByteArray()
    exchange.responseHeaders.add("Content-Type", "application/json")
    exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
    if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) } else exchange.close()
  }
}
