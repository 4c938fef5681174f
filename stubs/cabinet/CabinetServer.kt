// Stand-in for the Nexus cabinet server, for tests and the start: JDK's HTTP server on 127.0.0.1
// at a free port, serving the users, their links and the releases it is given as data
// (stubs/cabinet.json holds the sample).
package cabinet

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.Base64
import java.util.UUID

class CabinetServer(val data: Data) {
    /** A user; [stats] is what GET /api/user/stats answers for them. */
    class User(
        val username: String = "", val password: String = "", val blocked: Boolean = false, val uuid: String? = null,
        var links: List<String> = emptyList(), val stats: JsonObject = JsonObject(),
    )
    class Data(val users: List<User> = emptyList(), val releases: Map<String, JsonObject> = emptyMap())

    /** Access tokens handed out, to their user's name; clearing it makes the cabinet refuse them. */
    val tokens = HashMap<String, String>()
    private val failures = HashMap<String, Int>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { ex -> ex.use { synchronized(this) { handle(it) } } }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val query = ex.requestURI.query.orEmpty().split('&').associate { it.substringBefore('=') to it.substringAfter('=') }
        val user = tokens[ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")]
            ?.let { name -> data.users.first { it.username == name } }
        val reply = when (ex.requestMethod + " " + ex.requestURI.path) {
            "POST /api/auth/login" -> {
                val body = gson.fromJson(ex.requestBody.reader().readText(), JsonObject::class.java)
                val name = body["username"].asString
                val found = data.users.find { it.username == name && it.password == body["password"].asString }
                when {
                    (failures[name] ?: 0) >= 5 -> 429 to null
                    found == null -> 401 to null.also { failures[name] = (failures[name] ?: 0) + 1 }
                    found.blocked -> 403 to null
                    else -> 200 to mapOf("access_token" to UUID.randomUUID().toString().also { tokens[it] = name; failures.remove(name) })
                }
            }
            "GET /api/user/config" -> user?.let { 200 to mapOf("uuid" to it.uuid) }
            "GET /api/user/stats" -> user?.let { 200 to it.stats }
            "GET /api/user/subscription" -> data.users.find { it.uuid != null && it.uuid == query["token"] }
                ?.let { 200 to Base64.getEncoder().encodeToString(it.links.joinToString("\n").toByteArray()) } ?: (404 to null)
            "GET /api/app/release/latest" -> 200 to data.releases[if (query["prerelease"] == "true") "prerelease" else "stable"]
            else -> 404 to null
        } ?: (401 to null)
        val bytes = reply.second?.let { it as? String ?: gson.toJson(it) }?.toByteArray() ?: ByteArray(0)
        ex.sendResponseHeaders(reply.first, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    companion object {
        private val gson = Gson()

        /** Starts a cabinet with the data in [file]. */
        fun start(file: File = File("stubs/cabinet.json")) = CabinetServer(gson.fromJson(file.readText(), Data::class.java))
    }
}
