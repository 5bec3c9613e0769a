/*
 * Tests the program by running `diel.anaf.MainKt` as a separate JVM in a fresh temp folder, with a
 * local HTTP server standing in for the ANAF endpoint. Each run writes the input files, points the
 * child at the server through ANAF_API, and returns its exit code with the contents of out.txt.
 * The server records every request body in `sent`, so tests can check what was posted and how
 * often.
 */
package diel.anaf

import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files

class MainTest {
    private val record = """{"a":{"b":1},"l":[1,2],"n":null}"""
    /**
     * Request bodies pile up across every `run` call in one test, so counts need a `clear` first.
     */
    private val sent = mutableListOf<String>()

    // Runs the program as its callers do, in a new folder, against a local server answering (status, body).
    private fun run(cui: String?, campuri: String? = null, status: Int = 200, body: String = """{"found":[$record]}"""): Pair<Int, String> {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            sent.add(ex.requestBody.readBytes().toString(Charsets.UTF_8))
            // A length of 0 means a chunked body, which ends when `use` closes the stream.
            ex.sendResponseHeaders(status, 0)
            ex.responseBody.use { it.write(body.toByteArray()) }
        }
        server.start()
        try {
            val dir = Files.createTempDirectory("anaf").toFile()
            cui?.let { File(dir, "cui.txt").writeText(it) }
            campuri?.let { File(dir, "campuri.txt").writeText(it) }
            val pb = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path,
                "-cp", System.getProperty("java.class.path"), "diel.anaf.MainKt")
                .directory(dir).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD)
            pb.environment()["ANAF_API"] = "http://127.0.0.1:${server.address.port}/PlatitorTvaRest/api/v8/ws/tva"
            // Waits for the child to exit, then reads out.txt; `readText` throws if the program
            // wrote none.
            return pb.start().waitFor() to File(dir, "out.txt").readText()
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun `writes every flattened field of the first found record`() {
        // The record flattens to a/b=1, l/0=1, l/1=2 and n=null, and the values are joined by '#'.
        assertEquals(0 to "1#1#2#null", run("123 2020-01-02"))
        assertEquals("""[{"cui":123,"data":"2020-01-02"}]""", sent.single().replace(Regex("\\s"), ""))
    }

    @Test
    fun `writes only the fields named in campuri_txt, in their order`() {
        // The blank line is skipped and " a/b " is trimmed, while the missing path gets a marker
        // instead of a value.
        assertEquals(0 to "2#1#!! camp inexistent 'lipsa' !!", run("123", "l/1\n\n  a/b \nlipsa\n"))
    }

    @Test
    fun `errors end in an ERR line and exit code 1`() {
        assertEquals(1 to "ERR#fisierul 'cui.txt' nu a fost gasit", run(null))
        assertEquals(1 to "ERR#CUI nu este un numar", run("12a"))
        assertEquals(1 to "ERR#CUI nu a fost gasit", run("123", body = """{"found":[]}"""))
        // Clearing here lets the next assertions count only the requests from the failing run:
        // three attempts mean three posted bodies.
        sent.clear()
        assertEquals(1 to "ERR#apelarea ANAF a esuat de 3 ori", run("123", status = 500))
        assertEquals(3, sent.size)
    }

    @Test
    fun `flattens nested objects and arrays into slash paths`() {
        assertEquals(mapOf("a/0/c" to "1", "n" to "null"),
            flattenJsonObject(JsonParser.parseString("""{"a":[{"c":1}],"n":null}""")))
    }
}
