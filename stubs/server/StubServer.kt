// Stand-in for the download settings server and a file host: a small HTTP server on this machine
// that answers the settings path with stubs/settings.json and serves the files of one folder.
package server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.Executors

class StubServer(private val root: File) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val url: String
        get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { exchange -> exchange.use { answer(it) } }
        server.executor = Executors.newCachedThreadPool()
        server.start()
    }

    // Answers Range: bytes=N- with 206 and the rest of the file, a missing file with 404.
    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        if (path == "/gsdk/download/settings") {
            return send(exchange, 200, javaClass.getResourceAsStream("/settings.json")!!.readBytes())
        }
        val file = File(root, path)
        if (!file.isFile) return send(exchange, 404, ByteArray(0))
        val bytes = file.readBytes()
        // Only bytes=N- is read; a closed range like bytes=0-99 gets the whole file with 200,
        // where range-serving hosts answer 206.
        val from = exchange.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.removeSuffix("-")?.toIntOrNull() ?: 0
        if (from > 0) exchange.responseHeaders.add("Content-Range", "bytes $from-${bytes.size - 1}/${bytes.size}")
        send(exchange, if (from > 0) 206 else 200, bytes.copyOfRange(from, bytes.size))
    }

    private fun send(exchange: HttpExchange, code: Int, body: ByteArray) {
        exchange.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.write(body)
    }
}
