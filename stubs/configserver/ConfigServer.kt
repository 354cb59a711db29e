/*
 * Stand-in for the remote config server: serves on 127.0.0.1 (a free port) the JSON file
 * "<managerID>.json" of a folder for GET /<managerID>, and 404 for an unknown manager.
 */
package configserver

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

class ConfigServer(private val folder: File = File("stubs/config")) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    val url: String
        get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            val id = exchange.requestURI.path.trim('/')
            val file = File(folder, "$id.json")
            val found = id.matches(Regex("[\\w-]+")) && file.isFile
            val body = if (found) file.readBytes() else "{\"error\":\"unknown manager\"}".toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(if (found) 200 else 404, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    fun stop() = server.stop(0)
}
