/*
 * Stand-in for the club's WordPress REST API (https://<host>.example/wp-json/<ns>/v1/<endpoint>,
 * answered by endpoint name whatever the host and namespace) and for Open-Meteo's /v1/forecast.
 * One small HTTP server on 127.0.0.1 that keeps everything in memory: members seeded from
 * stubs/members.json, codes "sent by e-mail" into [outbox], PINs, sessions, chat, rooms, live
 * positions, routes, garages, guardians, alarms, tokens and published activities. Wind comes from
 * stubs/wind.csv (nearest point). Started in-process by the tests and by AppLauncher.
 */
package pl.valviria.app.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every request goes through the one synchronized handler, so changes to the in-memory state
 * happen one request at a time. A pending outage count for the last path segment is spent first
 * and answers 503. Then Open-Meteo forecasts, avatar bytes and chat-image bytes are served
 * directly, and any other segment is dispatched by name to a JSON answer from the route table. An
 * exception raised while parsing or routing, such as a missing parameter or malformed JSON,
 * becomes a 400 carrying the exception text. Codes from send-otp and pn-register-otp are kept per
 * member number or lowercase e-mail, are removed once verified, and are read back through
 * lastCode. Seeded members exist only after reset has run.
 */
object ClubServer {
    class Account(
        val numer: String, val name: String, val email: String, val link: String,
        val isClubMember: Boolean, var pin: String = "", var nick: String = "", var useOnlyNick: Boolean = false
    )

    class Live(val body: JSONObject, val time: Long, val points: List<Pair<Double, Double>>)

    class Msg(val id: Int, val sender: String, val target: String, val message: String, val imageUrl: String, val created: Long)

    /** Every code "sent by e-mail": (address, code), oldest first. */
    val outbox = CopyOnWriteArrayList<Pair<String, String>>()
    val alarms = CopyOnWriteArrayList<JSONObject>()
    val published = CopyOnWriteArrayList<JSONObject>()
    val tokens = HashMap<String, String>()
    val messages = CopyOnWriteArrayList<Msg>()
    /** Endpoints that are down: each answers 503 to that many more requests. */
    val outages = ConcurrentHashMap<String, Int>()
    private val accounts = LinkedHashMap<String, Account>()
    private val codes = HashMap<String, String>()
    private val pendingPn = HashMap<String, JSONObject>()
    private val garages = HashMap<String, JSONObject>()
    private val live = LinkedHashMap<String, Live>()
    private val images = HashMap<Int, ByteArray>()
    private val routes = HashMap<String, LinkedHashMap<String, JSONObject>>()
    private var nextId = 1
    private var pnCount = 0
    private val wind: List<DoubleArray> = File("stubs/wind.csv").readLines()
        .filter { it.isNotBlank() && !it.startsWith("#") }
        .map { line -> line.split(",").map { it.trim().toDouble() }.toDoubleArray() }
    private var server: HttpServer? = null

    /** Starts the server once per class loader, and points the https routing at it. */
    @Synchronized fun start(): Int {
        val s = server ?: HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).also {
            it.createContext("/") { ex -> handle(ex) }
            it.executor = Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }
            it.start()
            server = it
        }
        LocalRouting.install(s.address.port)
        return s.address.port
    }

    /** Back to the seed data: members without PINs, nothing else. */
    @Synchronized fun reset() {
        listOf(outbox, alarms, published, messages).forEach { it.clear() }
        listOf(tokens, outages, accounts, codes, pendingPn, garages, live, images, routes).forEach { it.clear() }
        nextId = 1
        pnCount = 0
        val seed = JSONArray(File("stubs/members.json").readText())
        for (i in 0 until seed.length()) {
            val m = seed.getJSONObject(i)
            val a = Account(m.getString("numer_pl"), m.getString("name"), m.getString("email"), m.getString("link"), true)
            accounts[a.numer] = a
        }
    }

    fun lastCode(email: String): String? = outbox.lastOrNull { it.first.equals(email, ignoreCase = true) }?.second

    @Synchronized fun account(numer: String): Account? = accounts[numer.uppercase()]

    private fun avatarUrl(numer: String) = "https://buggy-club.example/wp-json/kbpl/v1/avatar?numer=$numer"

    private fun newCode() = (100000 + (Math.random() * 900000).toInt()).toString()

    private fun authorized(body: JSONObject): Account? =
        account(body.optString("numer_pl"))?.takeIf { it.pin.isNotEmpty() && it.pin == body.optString("pin") }

    private fun ok(vararg fields: Pair<String, Any?>) = 200 to JSONObject().put("success", true).apply { fields.forEach { put(it.first, it.second) } }

    private fun refuse(code: Int, message: String) = code to JSONObject().put("success", false).put("message", message)

    @Synchronized private fun handle(ex: HttpExchange) {
        try {
            val query = (ex.requestURI.rawQuery ?: "").split("&").filter { "=" in it }
                .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
            val raw = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val body = if (raw.isBlank()) JSONObject() else JSONObject(raw)
            val endpoint = ex.requestURI.path.trimEnd('/').substringAfterLast('/')
            val down = outages[endpoint] ?: 0
            if (down > 0) outages[endpoint] = down - 1
            when {
                down > 0 -> reply(ex, 503, "{}")
                // A forecast request without latitude or longitude fails in the parse below and
                // comes back as this server's 400 with success false, whereas Open-Meteo answers
                // bad input with a JSON body carrying error and reason.
                ex.requestHeaders.getFirst("X-Forwarded-Host") == "api.open-meteo.com" && endpoint == "forecast" ->
                    reply(ex, 200, forecast(query["latitude"]!!.toDouble(), query["longitude"]!!.toDouble()).toString())
                endpoint == "avatar" -> send(ex, 200, "image/png", placeholder(query["numer"] ?: ""))
                endpoint == "chat-image" -> images[query["id"]?.toIntOrNull()]?.let { send(ex, 200, "image/jpeg", it) }
                    ?: reply(ex, 404, "{}")
                else -> {
                    val (code, result) = route(endpoint, ex.requestMethod, query, body)
                    reply(ex, code, result.toString())
                }
            }
        } catch (e: Exception) {
            reply(ex, 400, JSONObject().put("success", false).put("message", e.toString()).toString())
        }
    }

    private fun route(endpoint: String, method: String, q: Map<String, String>, b: JSONObject): Pair<Int, Any> = when (endpoint) {
        "pilots" -> 200 to JSONArray(accounts.values.filter { it.isClubMember }.map { a ->
            JSONObject().put("id", accounts.keys.indexOf(a.numer) + 1).put("name", a.name).put("numer_pl", a.numer)
                .put("avatar", avatarUrl(a.numer)).put("link", a.link).put("app_active", a.pin.isNotEmpty())
                .put("has_garage", garages.containsKey(a.numer)).put("nick", a.nick).put("use_only_nick", a.useOnlyNick)
        })
        "pilot-login" -> account(b.optString("numer_pl"))?.takeIf { it.isClubMember && it.pin.isNotEmpty() && it.pin == b.optString("pin") }
            ?.let { ok("name" to it.name, "avatar" to avatarUrl(it.numer), "profile_url" to it.link, "nick" to it.nick, "use_only_nick" to it.useOnlyNick) }
            ?: refuse(401, "Błędny numer lub PIN")
        "send-otp" -> account(b.optString("numer_pl"))?.takeIf { it.isClubMember && it.email.equals(b.optString("email").trim(), ignoreCase = true) }
            ?.let { mail(it.numer, it.email); ok("message" to "Kod wysłany na ${it.email}") }
            ?: refuse(404, "Nie znaleziono członka klubu o tym numerze i adresie e-mail")
        "verify-otp" -> account(b.optString("numer_pl"))?.takeIf { codes[it.numer] != null && codes[it.numer] == b.optString("otp_code").trim() }
            ?.takeIf { b.optString("pin").length >= 4 }
            ?.let { codes.remove(it.numer); it.pin = b.getString("pin"); ok("name" to it.name, "avatar" to avatarUrl(it.numer), "profile_url" to it.link) }
            ?: refuse(400, "Błędny kod lub za krótki PIN")
        "change-pin" -> account(b.optString("numer_pl"))?.takeIf { it.pin.isNotEmpty() && it.pin == b.optString("old_pin") && b.optString("new_pin").length >= 4 }
            ?.let { it.pin = b.getString("new_pin"); ok("message" to "PIN zmieniony") }
            ?: refuse(401, "Błędny obecny PIN")
        "pn-register-otp" -> {
            val email = b.optString("email").trim()
            if (email.isBlank() || b.optString("name").isBlank()) refuse(400, "Brak danych")
            else if (accounts.values.any { it.email.equals(email, ignoreCase = true) }) refuse(409, "Konto z tym adresem już istnieje")
            else { pendingPn[email.lowercase()] = b; mail(email.lowercase(), email); ok() }
        }
        "pn-verify" -> {
            val email = b.optString("email").trim().lowercase()
            val reg = pendingPn[email]
            if (reg == null || codes[email] != b.optString("otp_code").trim() || b.optString("password").length < 4) refuse(400, "Błędny kod")
            else {
                codes.remove(email); pendingPn.remove(email)
                val a = Account("OZ9%03d".format(++pnCount), reg.getString("name"), reg.getString("email"), "", false, b.getString("password"))
                accounts[a.numer] = a
                ok("name" to a.name, "numer_pl" to a.numer)
            }
        }
        "pn-login" -> accounts.values.firstOrNull { it.email.equals(b.optString("email").trim(), ignoreCase = true) && it.pin.isNotEmpty() && it.pin == b.optString("password") }
            ?.let { ok("name" to it.name, "numer_pl" to it.numer, "nick" to it.nick, "use_only_nick" to it.useOnlyNick) }
            ?: refuse(401, "Błędny e-mail lub hasło")
        "pn-delete" -> authorized(b)?.let { a ->
            if (a.isClubMember) { a.pin = ""; a.nick = "" } else accounts.remove(a.numer)
            garages.remove(a.numer); live.remove(a.numer)
            ok()
        } ?: refuse(401, "Brak autoryzacji")
        "update-profile" -> authorized(b)?.let { it.nick = b.optString("nick"); it.useOnlyNick = b.optBoolean("use_only_nick"); ok() }
            ?: refuse(401, "Brak autoryzacji")
        "garage" -> if (method == "GET") 200 to (garages[(q["numer_pl"] ?: "").uppercase()] ?: JSONObject().put("kites", "").put("images", JSONArray()))
            else authorized(b)?.let { garages[it.numer] = JSONObject().put("kites", b.optString("kites")).put("images", b.optJSONArray("images") ?: JSONArray()); ok() }
                ?: refuse(401, "Brak autoryzacji")
        "validate-guardian" -> account(b.optString("numer"))?.takeIf { it.isClubMember }?.let { ok("name" to it.name) }
            ?: (200 to JSONObject().put("success", false).put("message", "Nie odnaleziono"))
        "live-location" -> {
            val numer = b.getString("numer_pl")
            val points = (live[numer]?.points ?: emptyList()) + (b.getDouble("lat") to b.getDouble("lon"))
            live[numer] = Live(b, System.currentTimeMillis(), points)
            ok()
        }
        "live-pilots" -> 200 to livePilots(q["user"] ?: "")
        "chat" -> if (method == "GET") 200 to chat(q["user"] ?: "", q["target"] ?: "global") else postMessage(b)
        "private-rooms" -> {
            val user = q["user"] ?: ""
            200 to JSONArray(messages.reversed().filter { it.target != "global" && (it.sender == user || it.target == user) }
                .map { if (it.sender == user) it.target else it.sender }.distinct())
        }
        "delete-room" -> {
            val user = b.getString("user"); val other = b.getString("target")
            messages.removeIf { (it.sender == user && it.target == other) || (it.sender == other && it.target == user) }
            ok()
        }
        "backup-route" -> {
            routes.getOrPut(b.getString("numer_pl")) { LinkedHashMap() }[b.getString("id")] = b
            ok()
        }
        "user-routes" -> 200 to JSONArray(routes[q["numer_pl"] ?: ""]?.values?.toList() ?: emptyList<JSONObject>())
        "publish-activity" -> {
            if (!b.optString("gpx_content").contains("<trkpt") || b.optString("image_data").isBlank()) refuse(400, "Brak śladu GPX lub zdjęcia")
            else { Base64.getDecoder().decode(b.getString("image_data")); published.add(b); ok("id" to published.size) }
        }
        "asp-alarm" -> { alarms.add(b); ok("guardians" to (b.optJSONArray("guardians")?.length() ?: 0)) }
        "save-fcm-token" -> { tokens[b.getString("numer_pl")] = b.getString("fcm_token"); ok() }
        else -> refuse(404, "Nieznany endpoint: $endpoint")
    }

    private fun mail(key: String, email: String) {
        val code = newCode()
        codes[key] = code
        outbox.add(email to code)
    }

    /** Positions of the last 2 minutes; "members" hides a pilot from non-members, a private target from all but him. */
    private fun livePilots(user: String): JSONArray {
        val now = System.currentTimeMillis()
        val viewerIsMember = account(user)?.isClubMember == true
        return JSONArray(live.entries.filter { (numer, l) ->
            val target = l.body.optString("private_target")
            now - l.time <= 120_000 && (numer == user || (
                (l.body.optString("visibility") != "members" || viewerIsMember) && (target.isBlank() || target.equals(user, ignoreCase = true))))
        }.map { (numer, l) ->
            JSONObject().put("numer_pl", numer).put("name", l.body.optString("name")).put("lat", l.body.getDouble("lat"))
                .put("lon", l.body.getDouble("lon")).put("speed_kmh", l.body.optDouble("speed_kmh", 0.0))
                .put("vmax", l.body.optDouble("vmax", 0.0)).put("distance", l.body.optDouble("distance", 0.0))
                .put("kite", l.body.optString("kite")).put("last_update_sec", ((now - l.time) / 1000).toInt())
                .put("points", JSONArray(l.points.map { JSONObject().put("lat", it.first).put("lon", it.second) }))
        })
    }

    /** Newest first: the app shows item 0 at the bottom. */
    private fun chat(user: String, target: String) = JSONArray(messages.filter {
        if (target == "global") it.target == "global"
        else (it.sender == user && it.target == target) || (it.sender == target && it.target == user)
    }.sortedByDescending { it.id }.map {
        JSONObject().put("id", it.id.toString()).put("sender_numer", it.sender).put("message", it.message)
            .put("image_url", it.imageUrl).put("created_at", java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(java.util.Date(it.created)))
    })

    private fun postMessage(b: JSONObject): Pair<Int, Any> {
        val text = b.optString("message")
        val image = b.optString("image")
        if (b.optString("sender_numer").isBlank() || (text.isBlank() && image.isBlank())) return refuse(400, "Pusta wiadomość")
        val id = nextId++
        val imageUrl = if (image.isBlank()) "" else {
            images[id] = Base64.getDecoder().decode(image.substringAfter("base64,"))
            "https://buggy-club.example/wp-json/kbpl/v1/chat-image?id=$id"
        }
        messages.add(Msg(id, b.getString("sender_numer"), b.optString("target", "global").ifBlank { "global" }, text, imageUrl, System.currentTimeMillis()))
        return ok("id" to id.toString())
    }

    private fun forecast(lat: Double, lon: Double): JSONObject {
        // Here the wind speed is taken from the nearest CSV row by squared degree distance,
        // whatever units or variables the query asks for; Open-Meteo itself honours parameters
        // such as windspeed_unit and returns current_weather only when current_weather=true is
        // requested.
        val nearest = wind.minBy { (it[0] - lat) * (it[0] - lat) + (it[1] - lon) * (it[1] - lon) }
        // winddirection is always 270 here and current_weather holds only these two fields,
        // whereas Open-Meteo reports the modelled direction together with temperature, weather
        // code and time.
        return JSONObject().put("latitude", lat).put("longitude", lon)
            .put("current_weather", JSONObject().put("windspeed", nearest[2]).put("winddirection", 270))
    }

    /** A plain square in a colour of its own for each pilot. */
    private fun placeholder(key: String): ByteArray {
        val img = BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.color = java.awt.Color.getHSBColor((key.hashCode() and 0xff) / 255f, 0.5f, 0.8f)
        g.fillRect(0, 0, 48, 48)
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    private fun reply(ex: HttpExchange, code: Int, json: String) = send(ex, code, "application/json; charset=utf-8", json.toByteArray(Charsets.UTF_8))

    private fun send(ex: HttpExchange, code: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}
