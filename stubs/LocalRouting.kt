/*
 * Stand-in routing: sends the app's fixed https URLs of the club's WordPress hosts (*.example) and
 * of Open-Meteo (api.open-meteo.com) to the stand-in ClubServer on 127.0.0.1, keeping the original
 * host in the X-Forwarded-Host header. No other host is reachable. Installed once per JVM.
 */
package pl.valviria.app.stubs

import java.io.IOException
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler

object LocalRouting {
    @Synchronized fun install(port: Int) {
        // The factory outlives a Robolectric sandbox, so the port travels in a JVM-wide property.
        System.setProperty("localRouting.port", port.toString())
        if (System.getProperty("localRouting.installed") != null) return
        URL.setURLStreamHandlerFactory { protocol -> if (protocol == "https") Handler else null }
        System.setProperty("localRouting.installed", "true")
    }

    private object Handler : URLStreamHandler() {
        override fun openConnection(u: URL): URLConnection {
            if (!u.host.endsWith(".example") && u.host != "api.open-meteo.com") throw IOException("no network here: $u")
            val port = System.getProperty("localRouting.port").toInt()
            val c = URL("http", "127.0.0.1", port, u.file).openConnection()
            c.setRequestProperty("X-Forwarded-Host", u.host)
            return c
        }
    }
}
