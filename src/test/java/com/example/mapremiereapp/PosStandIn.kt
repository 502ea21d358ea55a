/*
 * Starts stubs/PosServer.java with the java of the running JVM and blocks until it reports
 * listening. A daemon thread then copies each later line it prints into output. StringBuffer's
 * synchronized methods let the tests read output while that thread appends. The file also holds
 * waitUntil and the view readers the tests use.
 */
package com.example.mapremiereapp

import android.os.Looper
import android.widget.Button
import android.widget.GridLayout
import android.widget.TextView
import java.io.File
import kotlin.concurrent.thread
import org.robolectric.Shadows.shadowOf

/** Runs the server stand-in, stubs/PosServer.java, on a catalogue, and keeps what it prints. */
class PosStandIn(catalogue: String) : AutoCloseable {
    val output = StringBuffer()
    private val process = ProcessBuilder(
        File(System.getProperty("java.home"), "bin/java").path, "stubs/PosServer.java", catalogue
    ).redirectErrorStream(true).start()

    init {
        val lines = process.inputStream.bufferedReader()
        // The server says "PosServer: …" once it listens.
        println(lines.lineSequence().first { it.startsWith("PosServer") })
        thread(isDaemon = true) {
            lines.forEachLine {
                println(it)
                output.append(it).append('\n')
            }
        }
    }

    override fun close() {
        process.destroy()
        process.waitFor()
    }
}

/** Idles the main looper, where the app's worker threads post their results, until [done] holds. */
fun waitUntil(done: () -> Boolean) {
    // 200 rounds of 50 ms give the 10 s named in the message.
    repeat(200) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(50)
    }
    throw AssertionError("the screen did not change in 10 s")
}

/**
 * Every child of the grid must be a Button, or the cast throws.
 */
fun MainActivity.products() = findViewById<GridLayout>(R.id.gridArticles).let { grid ->
    (0 until grid.childCount).map { grid.getChildAt(it) as Button }
}

fun MainActivity.ticket() = findViewById<TextView>(R.id.textTicket).text.toString()

fun MainActivity.total() = findViewById<TextView>(R.id.textTotal).text.toString()
