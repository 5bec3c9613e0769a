/*
 * Looks up one tax number from cui.txt, with an optional date, by posting it as JSON to the ANAF
 * VAT endpoint, and writes the first found record to out.txt as '#'-joined values. The response
 * record is flattened into slash-separated paths, so campuri.txt can name nested fields one per
 * line. Without campuri.txt, every flattened field is written. Any exception in main becomes an
 * "ERR#message" line in out.txt and exit code 1, so callers always find a result file.
 */
package diel.anaf

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.extensions.*
import com.github.kittinunf.fuel.core.isSuccessful
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.result.Result
import com.github.kittinunf.result.getOrNull
import com.google.gson.Gson
import com.google.gson.JsonElement
import org.joda.time.LocalDate
import org.joda.time.format.ISODateTimeFormat
import org.slf4j.LoggerFactory
import java.io.File
import java.util.ArrayList
import kotlin.system.exitProcess
import kotlin.text.Charsets

private val log = LoggerFactory.getLogger("Main")

/**
 * Overwrites out.txt in the working directory; both results and error lines go through here.
 */
fun writeOutput(content: String) {
    val outputFile = File("out.txt")
    outputFile.writeText(content, Charsets.UTF_8)
    log.info("a fost scris fisierul de iesire: " + outputFile.absoluteFile)
}

fun makeRequestRetrying(jsonBody: String): Triple<Request, Response, Result<String, FuelError>> {
    // This is the total number of attempts; the 3-second pause happens only between attempts,
    // never after the last.
    val retries = 3

    for (retry in (1..retries)) {
        val (request, response, result) = ANAF_API
            .httpPost()
            .jsonBody(jsonBody)
            .responseString()

        log.info("cerere ANAF (incercarea $retry): $request")
        log.info("raspuns ANAF: $response")

        if (response.isSuccessful) {
            return Triple(request, response, result)
        }

        if (retry < retries) {
            log.info("apelul a esuat: $result")
            log.info("se incearca din nou in 3 secunde")
            Thread.sleep(3000)
        }
    }

    // Reached only when every attempt got a non-success status; main reports it as an ERR# line.
    throw Exception("apelarea ANAF a esuat de $retries ori")
}

fun main(args: Array<String>) {
    log.info("starting... v1.2.1 args=${args.contentToString()}")
    log.info("folder: " + System.getProperty("user.dir"))

    try {
        val gson = Gson().newBuilder().setPrettyPrinting().create();

        val inputFile = File("cui.txt")
        if (!inputFile.isFile) throw Exception("fisierul 'cui.txt' nu a fost gasit")

        val fields = ArrayList<String>()
        val fieldsFile = File("campuri.txt")

        // Blank lines are dropped and names trimmed; duplicates are kept, so a field can appear
        // twice in the output.
        if (fieldsFile.isFile) {
            fields.addAll(
                fieldsFile
                    .readLines()
                    .filter { it.isNotBlank() }
                    .map { it.trim() }
            )
            log.info("campuri citite din campuri.txt: $fields")
        } else {
            log.info("nu a fost gasit fisierul campuri.txt in ${System.getProperty("user.dir")}/campuri.txt")
            log.info("se vor scrie toate campurile primite")
        }
        
        val inputData = inputFile.readText().trim()
        // Tokens are split on single spaces, so "123 2020-01-01" gives CUI 123 and that date,
        // while a double space adds an empty token and makes the input invalid.
        val inputArgs = inputData.split(" ")
        if (inputArgs.isEmpty()) throw Exception("continutul fisierului 'cui.txt' este invalid")

        val cui = inputArgs[0].toLongOrNull() ?: throw Exception("CUI nu este un numar")

        // With one token, today's date is used; either way the date is sent formatted as
        // yyyy-MM-dd.
        val date = when (inputArgs.size) {
                       1     -> LocalDate.now()
                       2     -> LocalDate.parse(inputArgs[1], ISODateTimeFormat.localDateParser())
                       else  -> throw Exception("continutul fisierului 'cui.txt' este invalid")
                     }.toString("yyyy-MM-dd")

        val jsonRequest = gson.toJson(listOf(AnafRequestEntry(cui, date)))    
        val (request, response, result) = makeRequestRetrying(jsonRequest)

        // A failing debug dump is only logged, so it cannot abort the lookup.
        try {
            File("raw_http.txt").writeText("$request\n$response")
        }
        catch(e: Exception) {
            log.error("eroare la scriere debug output", e)
        }

        if (!response.isSuccessful) {
            log.info("apelul catre ANAF a esuat: $result")
            throw Exception("eroare API, vezi consola")
        }

        val body = result.getOrNull() ?: throw Exception("eroare API, vezi consola")
        val parsed = gson.fromJson(body, AnafResponse::class.java) 

        if (parsed.found.isEmpty()) throw Exception("CUI nu a fost gasit")

        val data = parsed.found[0]
        val flattened = flattenJsonObject(data)

        // mutableMapOf keeps insertion order, so without campuri.txt the columns follow the JSON
        // order.
        val actualFields = if (fields.isEmpty()) flattened.keys else fields

        // A missing field yields a marker instead of failing, keeping columns aligned: fields [x,
        // y] with only x present give "vx#!! camp inexistent 'y' !!".
        writeOutput(actualFields.joinToString("#") { flattened[it] ?: "!! camp inexistent '$it' !!" })
        File("raw_fields.txt").writeText(gson.toJson(flattened))
    }
    catch(e: Exception) {
        log.error("eroare", e)
        writeOutput("ERR#${e.message}")
        exitProcess(1)
    }
}

val ANAF_API = System.getenv("ANAF_API") ?: "https://webservicesp.anaf.ro/PlatitorTvaRest/api/v8/ws/tva"

// Flattens a JSON tree into "a/b/0/c" -> value pairs; nulls are written as "null".
fun flattenJsonObject(
    v: JsonElement,
    prefix: String = "",
    out: MutableMap<String, String> = mutableMapOf()
): Map<String, String> {
    val sep = "/"

    when {
        v.isJsonObject -> v.asJsonObject.run {
            keySet().forEach { key ->
                val elem = get(key)
                flattenJsonObject(elem, if (prefix == "") key else prefix + sep + key, out)
            }
        }
        // Array indices become path segments, so {"a":[{"c":1}]} yields "a/0/c" -> "1".
        v.isJsonArray -> v.asJsonArray.forEachIndexed { i, elem ->
            flattenJsonObject(elem, if (prefix == "") "" + i else prefix + sep + i, out)
        }
        // asString renders numbers and booleans as text; a top-level primitive is stored under the
        // empty key.
        v.isJsonPrimitive -> out.put(prefix, v.asString)
        v.isJsonNull -> out.put(prefix, "null")
    }

    return out
}
