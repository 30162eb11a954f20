package com.example.new2

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The package manager's launch intent for the app, as Android's launcher asks for it. */
fun launchIntent(): Intent =
    RuntimeEnvironment.getApplication().let { it.packageManager.getLaunchIntentForPackage(it.packageName)!! }

/** Creates, starts and resumes the activity that [intent] names, with that intent, as Android would. */
fun start(intent: Intent): Activity {
    @Suppress("UNCHECKED_CAST")
    val activity = Class.forName(intent.component!!.className) as Class<Activity>
    return Robolectric.buildActivity(activity, intent).setup().get()
}

/** Runs the main looper, as the app's own main thread would, until [done] or 10 s have passed. */
fun idleUntil(done: () -> Boolean) {
    // Uses a wall-clock deadline because the servers answer on real threads. The sleep gives those
    // threads time to progress between idles.
    val deadline = System.currentTimeMillis() + 10_000
    while (!done() && System.currentTimeMillis() < deadline) {
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** Serves [body] with [type], [headers] and [status] at every path on 127.0.0.1 and returns the server's base URL. */
fun serve(
    type: String, body: ByteArray, headers: Map<String, String> = emptyMap(), status: Int = 200,
    onRequest: (Map<String, List<String>>) -> Unit = {},
): String {
    // Port 0 picks a free port, so tests can run side by side.
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/") { ex ->
        onRequest(ex.requestHeaders)
        ex.responseHeaders.add("Content-Type", type)
        headers.forEach { (name, value) -> ex.responseHeaders.add(name, value) }
        // An empty body passes length 0, which HttpExchange treats as a chunked response with no
        // data.
        ex.sendResponseHeaders(status, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }
    server.start()
    return "http://127.0.0.1:${server.address.port}"
}
