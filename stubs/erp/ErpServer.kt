/*
 * Replacement for the company's ERP web service, which can't be had here: a small local HTTP
 * server for tests and the start command. It answers the app's ApiInterface calls (base URL =
 * Company.ServiceURL), OrcaApiInterface's `lastsales` (Company.OrcaApiUrl) and the product images
 * and logo (Company.ImageUrl), in the JSON shapes of the app's models.
 *
 * - GET lists come from the sample data in stubs/erp/data/ (one JSON array per table; strings may
 *   hold `${today}`, `${today-20}`, `${today+7}`, replaced with that day as dd/MM/yyyy on loading).
 *   The `{SalesPersonCode}` lists (customers, balance history, last sales, sales headers and lines)
 *   hold the rows of the user whose Code is in the path (matched on the user's SalesPersonCode).
 * - POST bodies (JSON text sent as text/plain) are stored: newSalesHeader, newSalesLine,
 *   newPayment, newTransferLine; updateReadyToSync sets ReadyToSync on a stored header and
 *   updateUserPassword changes a user's password (getUserList then returns it). The delete and
 *   update GETs (deleteSalesHeader, deleteOrderSalesLines, deletePayment, deleteTransferLines,
 *   updateReadyToSyncInLines) apply to what is stored. Each answers {"<op>Result":{"ReturnValue":..}}.
 *   Posted orders, lines and payments are not put into getSalesHeaderList/getSalesLineList/
 *   getBalanceHistoryList: the app keeps its posted documents locally under the same numbers and
 *   its full update inserts those lists with plain INSERTs, so the ERP gives back only its own
 *   (invoiced, LastInvoice) documents. Read what was posted with posted(op).
 * - Images: GET {imageUrl}{ItemNo}.jpg (a JPEG made here for every item in the data) and
 *   {imageUrl}logo.png (a PNG made here).
 *
 * Use: `val erp = ErpServer.start()` (free localhost port), then put `erp.url` in
 * Company.ServiceURL, `erp.orcaUrl` in Company.OrcaApiUrl and `erp.imageUrl` in Company.ImageUrl;
 * `erp.failNext("newSalesLine")` makes the next call of that op fail; `erp.posted("newSalesHeader")`
 * lists the stored headers; `erp.stop()`. The data folder is stubs/erp/data under the working
 * folder (or a parent of it), or the folder named by the system property `erp.data`.
 */
package com.belnoria.orcaposmobile.erp

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.imageio.ImageIO

class ErpServer private constructor(private val dataDir: File) {

    /** Base URL of the ApiInterface endpoints (Company.ServiceURL), ending in "/". */
    val url: String

    /** Base URL of OrcaApiInterface (Company.OrcaApiUrl), ending in "/". */
    val orcaUrl: String

    /** Base URL of the product images and the logo (Company.ImageUrl), ending in "/". */
    val imageUrl: String

    private val server: HttpServer
    private val executor: ExecutorService
    private val gson = Gson()
    private val lock = Any()

    private val tables = HashMap<String, MutableList<JsonObject>>()
    private val stored = HashMap<String, MutableList<JsonObject>>()
    private val failures = HashMap<String, ArrayDeque<Int>>()
    private val requestLog = ArrayList<String>()
    private val imageCache = HashMap<String, ByteArray>()

    init {
        load()
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        executor = Executors.newCachedThreadPool { r -> Thread(r, "erp-server").apply { isDaemon = true } }
        server.executor = executor
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                try {
                    respond(exchange, 500, "text/plain", e.toString().toByteArray())
                } catch (ignored: Exception) {
                }
            } finally {
                exchange.close()
            }
        }
        server.start()
        url = "http://${server.address.address.hostAddress}:${server.address.port}/"
        orcaUrl = "${url}orca/"
        imageUrl = "${url}images/"
    }

    /** Stops the server (its dispatcher thread would otherwise keep the JVM running). */
    fun stop() {
        server.stop(0)
        executor.shutdownNow()
    }

    /** Reloads the sample data and forgets what was posted, the pending failures and the request log. */
    fun reset() {
        synchronized(lock) {
            load()
            failures.clear()
            requestLog.clear()
        }
    }

    /**
     * Makes the next call of [op] (e.g. "newSalesLine", "updateReadyToSync", "deleteSalesHeader",
     * "getItemList", "lastsales", "getImage") fail. With [httpStatus] 200 a ReturnValue op answers {"<op>Result":{"ReturnValue":false}}
     * and stores nothing; any other status (or a list or image op) answers that HTTP status.
     * Calls queue up: failNext twice fails the next two calls.
     */
    fun failNext(op: String, httpStatus: Int = 200) {
        synchronized(lock) { failures.getOrPut(op) { ArrayDeque() }.addLast(httpStatus) }
    }

    /**
     * What the POSTs of [op] (newSalesHeader, newSalesLine, newPayment, newTransferLine,
     * updateReadyToSync, updateUserPassword) left stored now: copies of the JSON objects, in the
     * order they came, as changed by later updates and without those deleted since.
     * updateReadyToSync and updateUserPassword give the bodies they were sent.
     */
    fun posted(op: String): List<JsonObject> = synchronized(lock) {
        (stored[op] ?: emptyList<JsonObject>()).map { it.deepCopy() }
    }

    /** The rows a GET list now holds, by its data file name (e.g. "users", "items", "salesHeaders"). */
    fun table(name: String): List<JsonObject> = synchronized(lock) {
        (tables[name] ?: emptyList<JsonObject>()).map { it.deepCopy() }
    }

    /** Every request received so far, as "GET /getItemList", "POST /newSalesLine" ... */
    val requests: List<String>
        get() = synchronized(lock) { ArrayList(requestLog) }

    // ---------------------------------------------------------------- data

    private fun load() {
        tables.clear()
        stored.clear()
        for (name in TABLE_FILES) {
            val file = File(dataDir, "$name.json")
            val rows = ArrayList<JsonObject>()
            if (file.isFile) {
                val array = JsonParser().parse(file.readText(Charsets.UTF_8)).asJsonArray
                array.forEach { rows.add(withDates(it).asJsonObject) }
            }
            tables[name] = rows
        }
        for (op in POST_OPS) stored[op] = ArrayList()
    }

    private fun withDates(element: JsonElement): JsonElement = when {
        element.isJsonObject -> JsonObject().also { copy ->
            element.asJsonObject.entrySet().forEach { (k, v) -> copy.add(k, withDates(v)) }
        }
        element.isJsonArray -> JsonArray().also { copy -> element.asJsonArray.forEach { copy.add(withDates(it)) } }
        element.isJsonPrimitive && element.asJsonPrimitive.isString ->
            JsonPrimitive(DATE_TOKEN.replace(element.asString) { m ->
                val days = m.groupValues[1].takeIf { it.isNotEmpty() }?.toInt() ?: 0
                formatDay(Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, days) })
            })
        else -> element
    }

    // ---------------------------------------------------------------- HTTP

    private fun handle(exchange: HttpExchange) {
        val method = exchange.requestMethod.uppercase(Locale.ROOT)
        val rawPath = exchange.requestURI.rawPath ?: "/"
        val segments = rawPath.trim('/').split('/').filter { it.isNotEmpty() }.map { decodePath(it) }
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        synchronized(lock) {
            requestLog.add("$method $rawPath" + (exchange.requestURI.rawQuery?.let { "?$it" } ?: ""))
        }
        if (segments.isEmpty()) {
            return respond(exchange, 404, "text/plain", "Not found".toByteArray())
        }

        // lastsales is served at the OrcaApi base (orca/) and, for convenience, at the root too.
        val route = if (segments[0] == "orca" && segments.size > 1) segments.drop(1) else segments
        val op = route[0]
        val arg = route.getOrNull(1)

        when {
            segments[0] == "images" && segments.size == 2 && method == "GET" -> image(exchange, segments[1])
            op == "lastsales" && method == "GET" -> {
                if (fail(exchange, op, null)) return
                val query = parseQuery(exchange.requestURI.rawQuery)
                json(exchange, "getLastSalesListResult", lastSales(query["SalesPersonAndHowManyMonthsAgo"] ?: ""))
            }
            op in LISTS && method == "GET" -> {
                val (table, key, byUser) = LISTS.getValue(op)
                if (byUser && arg == null) return respond(exchange, 404, "text/plain", "Not found".toByteArray())
                if (fail(exchange, op, null)) return
                val rows = synchronized(lock) { tables.getValue(table).map { it.deepCopy() } }
                json(exchange, key, if (byUser) rows.filter { belongsTo(it, arg!!) } else rows)
            }
            op in DOCUMENT_OPS && method == "GET" && arg != null -> {
                if (fail(exchange, op, "${op}Result")) return
                val ok = synchronized(lock) { documentOp(op, arg) }
                result(exchange, op, ok)
            }
            op in POST_OPS && method == "POST" -> {
                if (fail(exchange, op, "${op}Result")) return
                val data = try {
                    JsonParser().parse(body).asJsonObject
                } catch (e: Exception) {
                    return respond(exchange, 400, "text/plain", "Body is not a JSON object".toByteArray())
                }
                val ok = synchronized(lock) { post(op, data) }
                result(exchange, op, ok)
            }
            else -> respond(exchange, 404, "text/plain", "Not found".toByteArray())
        }
    }

    /** Answers a pending failure of [op], if any; [resultKey] is null for lists and images. */
    private fun fail(exchange: HttpExchange, op: String, resultKey: String?): Boolean {
        val status = synchronized(lock) { failures[op]?.removeFirstOrNull() } ?: return false
        if (status == 200 && resultKey != null) {
            result(exchange, op, false)
        } else {
            respond(exchange, if (status == 200) 500 else status, "text/plain", "Failed on request".toByteArray())
        }
        return true
    }

    private fun json(exchange: HttpExchange, key: String, rows: List<JsonObject>) {
        val answer = JsonObject()
        answer.add(key, JsonArray().also { array -> rows.forEach { array.add(it) } })
        respond(exchange, 200, "application/json; charset=utf-8", gson.toJson(answer).toByteArray(Charsets.UTF_8))
    }

    private fun result(exchange: HttpExchange, op: String, value: Boolean) {
        val answer = JsonObject()
        answer.add("${op}Result", JsonObject().apply { addProperty("ReturnValue", value) })
        respond(exchange, 200, "application/json; charset=utf-8", gson.toJson(answer).toByteArray(Charsets.UTF_8))
    }

    private fun respond(exchange: HttpExchange, status: Int, contentType: String, bytes: ByteArray) {
        exchange.responseHeaders.set("Content-Type", contentType)
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
    }

    // ---------------------------------------------------------------- operations

    /** A row of a sales-person list belongs to the user with this Code (by its SalesPersonCode). */
    private fun belongsTo(row: JsonObject, userCode: String): Boolean {
        val user = synchronized(lock) { tables.getValue("users").firstOrNull { str(it, "Code").equals(userCode, true) } }
        val salesPerson = user?.let { str(it, "SalesPersonCode") }?.takeIf { it.isNotEmpty() } ?: userCode
        return str(row, "SalesPersonCode").equals(salesPerson, true)
    }

    /** `K01-3`: the user's last sales posted on or after the same day three months ago. */
    private fun lastSales(arg: String): List<JsonObject> {
        val dash = arg.lastIndexOf('-')
        val userCode = if (dash > 0) arg.substring(0, dash) else arg
        val months = if (dash > 0) arg.substring(dash + 1).toIntOrNull() else null
        val from = months?.let { Calendar.getInstance().apply { add(Calendar.MONTH, -it); clearTime() }.time }
        val rows = synchronized(lock) { tables.getValue("lastSales").map { it.deepCopy() } }
        return rows.filter { row ->
            belongsTo(row, userCode) && (from == null || parseDay(str(row, "PostingDate"))?.before(from) != true)
        }
    }

    private fun post(op: String, data: JsonObject): Boolean {
        val list = stored.getValue(op)
        when (op) {
            "newSalesHeader" -> list.upsert(data, "DocumentNo")
            "newSalesLine" -> list.upsert(data, "DocumentNo", "LineNo")
            "newPayment" -> list.upsert(data, "PaymentNo")
            "newTransferLine" -> list.upsert(data, "DocumentNo", "ItemNo", "LineUnit")
            "updateReadyToSync" -> {
                val headers = stored.getValue("newSalesHeader").filter { str(it, "DocumentNo") == str(data, "DocumentNo") }
                if (headers.isEmpty()) return false
                headers.forEach { it.add("ReadyToSync", data.get("ReadyToSync") ?: JsonPrimitive(true)) }
                list.add(data)
            }
            "updateUserPassword" -> {
                val users = tables.getValue("users").filter { str(it, "Code").equals(str(data, "Code"), true) }
                if (users.isEmpty() || !data.has("Password")) return false
                users.forEach { it.add("Password", data.get("Password")) }
                list.add(data)
            }
        }
        return true
    }

    private fun documentOp(op: String, documentNo: String): Boolean {
        when (op) {
            "deleteSalesHeader" -> stored.getValue("newSalesHeader").removeAll { str(it, "DocumentNo") == documentNo }
            "deleteOrderSalesLines" -> stored.getValue("newSalesLine").removeAll { str(it, "DocumentNo") == documentNo }
            "deletePayment" -> stored.getValue("newPayment").removeAll { str(it, "PaymentNo") == documentNo }
            "deleteTransferLines" -> stored.getValue("newTransferLine").removeAll { str(it, "DocumentNo") == documentNo }
            "updateReadyToSyncInLines" -> stored.getValue("newTransferLine")
                .filter { str(it, "DocumentNo") == documentNo }
                .forEach { it.addProperty("ReadyToSync", true) }
        }
        return true
    }

    private fun MutableList<JsonObject>.upsert(data: JsonObject, vararg keys: String) {
        val index = indexOfFirst { old -> keys.all { k -> old.get(k) == data.get(k) } }
        if (index >= 0) set(index, data) else add(data)
    }

    // ---------------------------------------------------------------- images

    private fun image(exchange: HttpExchange, name: String) {
        val itemNo = name.removeSuffix(".jpg")
        val known = name == "logo.png" ||
            (name.endsWith(".jpg") && synchronized(lock) { tables.getValue("items").any { str(it, "ItemNo") == itemNo } })
        if (!known) return respond(exchange, 404, "text/plain", "Not found".toByteArray())
        if (fail(exchange, "getImage", null)) return
        val bytes = synchronized(lock) { imageCache.getOrPut(name) { makeImage(name) } }
        respond(exchange, 200, if (name.endsWith(".png")) "image/png" else "image/jpeg", bytes)
    }

    /** A small picture: a coloured tile with a square for an item, a dark ring on white for the logo. */
    private fun makeImage(name: String): ByteArray {
        System.setProperty("java.awt.headless", "true")
        val logo = name == "logo.png"
        val size = if (logo) 200 else 120
        val picture = BufferedImage(size, if (logo) 80 else size, BufferedImage.TYPE_INT_RGB)
        val g = picture.createGraphics()
        try {
            if (logo) {
                g.color = Color.WHITE
                g.fillRect(0, 0, size, 80)
                g.color = Color.BLACK
                g.fillOval(10, 10, 60, 60)
                g.color = Color.WHITE
                g.fillOval(25, 25, 30, 30)
                g.color = Color.BLACK
                g.fillRect(85, 25, 100, 10)
                g.fillRect(85, 45, 70, 10)
            } else {
                val hue = (name.hashCode() and 0xFFFF) / 65535f
                g.color = Color.getHSBColor(hue, 0.45f, 0.95f)
                g.fillRect(0, 0, size, size)
                g.color = Color.getHSBColor(hue, 0.8f, 0.6f)
                g.fillRect(size / 4, size / 4, size / 2, size / 2)
            }
        } finally {
            g.dispose()
        }
        val out = ByteArrayOutputStream()
        check(ImageIO.write(picture, if (logo) "png" else "jpg", out)) { "No image writer" }
        return out.toByteArray()
    }

    // ---------------------------------------------------------------- helpers

    private fun str(row: JsonObject, key: String): String {
        val value = row.get(key)
        return if (value == null || value.isJsonNull) "" else value.asString
    }

    private fun decodePath(segment: String): String =
        URLDecoder.decode(segment.replace("+", "%2B"), "UTF-8")

    private fun parseQuery(rawQuery: String?): Map<String, String> =
        (rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate { pair ->
            val i = pair.indexOf('=')
            val k = if (i >= 0) pair.substring(0, i) else pair
            val v = if (i >= 0) pair.substring(i + 1) else ""
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }

    private fun formatDay(day: Calendar): String = SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).format(day.time)

    private fun parseDay(text: String): java.util.Date? = try {
        SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).apply { isLenient = false }.parse(text.take(10))
    } catch (e: Exception) {
        null
    }

    private fun Calendar.clearTime() {
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }

    companion object {
        private val DATE_TOKEN = Regex("""\$\{today([+-]\d+)?\}""")

        private val TABLE_FILES = listOf(
            "users", "items", "barcodes", "stocks", "categories", "companyInformation", "customers",
            "itemUnits", "salesPrices", "salesLineDiscounts", "balanceHistories", "lastSales",
            "returnReasons", "salesHeaders", "salesLines"
        )

        /** GET list op -> (data file, result key, filtered by the user code in the path). */
        private val LISTS: Map<String, Triple<String, String, Boolean>> = mapOf(
            "getUserList" to Triple("users", "getUserListResult", false),
            "getItemList" to Triple("items", "getItemsResult", false),
            "getBarcodeList" to Triple("barcodes", "getBarcodesResult", false),
            "getStockList" to Triple("stocks", "getStocksResult", false),
            "getCategoryList" to Triple("categories", "getCategoriesResult", false),
            "getCompanyInformationList" to Triple("companyInformation", "getCompanyInformationListResult", false),
            "getItemUnitList" to Triple("itemUnits", "getItemUnitsResult", false),
            "getSalesPriceList" to Triple("salesPrices", "getSalesPricesResult", false),
            "getSalesLineDiscountList" to Triple("salesLineDiscounts", "getSalesLineDiscountResult", false),
            "getReturnReasonList" to Triple("returnReasons", "getReturnReasonListResult", false),
            "getCustomerList" to Triple("customers", "getCustomersResult", true),
            "getBalanceHistoryList" to Triple("balanceHistories", "getBalanceHistoriesResult", true),
            "getLastSalesList" to Triple("lastSales", "getLastSalesListResult", true),
            "getSalesHeaderList" to Triple("salesHeaders", "getSalesHeadersResult", true),
            "getSalesLineList" to Triple("salesLines", "getSalesLinesResult", true)
        )

        private val POST_OPS = listOf(
            "newSalesHeader", "newSalesLine", "updateReadyToSync", "newPayment", "newTransferLine", "updateUserPassword"
        )

        private val DOCUMENT_OPS = listOf(
            "deleteSalesHeader", "deleteOrderSalesLines", "deletePayment", "deleteTransferLines", "updateReadyToSyncInLines"
        )

        /** Starts a server on a free localhost port with the data in stubs/erp/data (or -Derp.data). */
        @JvmStatic
        fun start(): ErpServer = ErpServer(findDataDir())

        /** Starts a server on a free localhost port with the data in [dataDir]. */
        @JvmStatic
        fun start(dataDir: File): ErpServer = ErpServer(dataDir)

        private fun findDataDir(): File {
            System.getProperty("erp.data")?.takeIf { it.isNotEmpty() }?.let { return File(it) }
            var dir: File? = File(System.getProperty("user.dir")).absoluteFile
            while (dir != null) {
                val candidate = File(dir, "stubs/erp/data")
                if (candidate.isDirectory) return candidate
                dir = dir.parentFile
            }
            throw IllegalStateException("stubs/erp/data not found from ${System.getProperty("user.dir")}; set -Derp.data")
        }

        /** Runs the server on its own until the process is stopped, printing its URLs. */
        @JvmStatic
        fun main(args: Array<String>) {
            val erp = start()
            println("ERP service: ${erp.url}")
            println("Orca API:    ${erp.orcaUrl}")
            println("Images:      ${erp.imageUrl}")
            Thread.currentThread().join()
        }
    }
}
