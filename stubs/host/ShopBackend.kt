// Stand-in for the shop backend that the app talks to at Solvalor.BASE_URL (the real one can't be
// had here): a small HTTP server on this machine that answers the app's requests from its seed
// data (seed.json beside it) and from what the app sends it. Test scope only.
package shopbackend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.UUID

class ShopBackend(seed: File = File("stubs/host/seed.json")) {

    class Claim(val id: Int, val user: String, val type: String, val title: String, val amount: Double, val date: Long, val image: Int) {
        var status = 1
    }

    private val data = JSONObject(seed.readText())
    private val tokens = HashMap<String, String>()
    val dayIn = HashSet<String>()
    val claims = ArrayList<Claim>()
    private lateinit var server: HttpServer

    fun start(port: Int): ShopBackend {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                reply(exchange, 400, JSONObject().put("status", false).put("msg", e.message).toString())
            }
        }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    companion object {
        /** Starts the stand-in on the port of the app's base-URL setting (solvalor.base_url). */
        fun startForApp(): ShopBackend = ShopBackend().start(URI(System.getProperty("solvalor.base_url")).port)
    }

    private fun reply(exchange: HttpExchange, code: Int, body: String) {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", if (body.startsWith("{")) "application/json" else "text/plain")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun answer(status: Boolean, msg: String) = JSONObject().put("status", status).put("msg", msg)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val body = exchange.requestBody.readBytes()
        val json = { JSONObject(String(body)) }
        val result: Any = when {
            path == "/m/mobile_login/" -> login(json())
            path == "/m/login_attendance/" -> attendance(json(), true)
            path == "/m/logout_attendance/" -> attendance(json(), false)
            path == "/ledger/json_expense_types/" -> data.getJSONObject("expense_types")
            path == "/ledger/post_expense_mobile/" -> postExpense(multipart(exchange, body))
            path == "/ledger/myclaims_mobile/" -> myClaims(json().optString("token")) ?: return reply(exchange, 401, answer(false, "Unknown session").toString())
            path == "/invoices/json_cat_names/" -> JSONObject().put("list", data.getJSONArray("categories"))
            path == "/invoices/json_supplier_names/" -> JSONObject().put("list", data.getJSONArray("suppliers"))
            path.startsWith("/invoices/json_customer_name_from_id/") -> {
                val invoice = path.removePrefix("/invoices/json_customer_name_from_id/").trimEnd('/')
                data.getJSONObject("invoices").optString(invoice, null) ?: return reply(exchange, 404, "No invoice $invoice")
            }
            else -> return reply(exchange, 404, "Not found")
        }
        reply(exchange, 200, result.toString())
    }

    private fun login(request: JSONObject): JSONObject {
        val users = data.getJSONArray("users")
        for (i in 0 until users.length()) {
            val user = users.getJSONObject(i)
            if (user.getString("username") == request.optString("username") && user.getString("password") == request.optString("password")) {
                val token = UUID.randomUUID().toString()
                tokens[token] = user.getString("username")
                return answer(true, "Welcome, " + user.getString("name")).put("token", token).put("name", user.getString("name"))
                    .put("shift_start", user.getString("shift_start")).put("shift_end", user.getString("shift_end"))
            }
        }
        return answer(false, "Wrong username or password")
    }

    private fun attendance(request: JSONObject, goingIn: Boolean): JSONObject {
        val user = tokens[request.optString("token")] ?: return answer(false, "Please log in again")
        if (goingIn == dayIn.contains(user)) return answer(false, if (goingIn) "You are already in" else "You are not in yet")
        if (goingIn) dayIn.add(user) else dayIn.remove(user)
        val place = request.optString("address")
        return answer(true, (if (goingIn) "Day in" else "Day out") + " marked" + (if (place.isEmpty()) "" else " at $place"))
    }

    /** The parts of a multipart/form-data body: name to its text, or to its bytes for a file part. */
    private fun multipart(exchange: HttpExchange, body: ByteArray): Map<String, ByteArray> {
        val boundary = "--" + exchange.requestHeaders.getFirst("Content-Type").substringAfter("boundary=")
        val text = String(body, Charsets.ISO_8859_1)
        val parts = HashMap<String, ByteArray>()
        for (part in text.split(boundary).drop(1)) {
            if (part.startsWith("--")) break
            val head = part.substringBefore("\r\n\r\n")
            val name = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: continue
            parts[name] = part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        }
        return parts
    }

    private fun postExpense(form: Map<String, ByteArray>): JSONObject {
        val field = { name: String -> form[name]?.let { String(it) } ?: "" }
        val user = tokens[field("token")] ?: return answer(false, "Please log in again")
        val type = data.getJSONObject("expense_types").optString(field("expense_type"), null) ?: return answer(false, "Unknown expense type")
        val amount = field("amount").toDoubleOrNull() ?: return answer(false, "Amount is not a number")
        val date = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(field("date")).time
        claims.add(Claim(claims.size + 1, user, type, field("title"), amount, date, form["image"]?.size ?: 0))
        return answer(true, "Claim saved")
    }

    private fun myClaims(token: String): JSONObject? {
        val user = tokens[token] ?: return null
        val list = JSONArray()
        for (claim in claims.filter { it.user == user }) {
            list.put(JSONObject().put("id", claim.id).put("status", claim.status).put("amount", claim.amount).put("date", claim.date)
                .put("expense_type", claim.type).put("title", claim.title))
        }
        return JSONObject().put("expenses", list)
    }
}
