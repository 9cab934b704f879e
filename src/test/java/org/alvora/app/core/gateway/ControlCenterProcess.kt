package org.alvora.app.core.gateway

import java.io.File
import java.net.ServerSocket

/** Runs stubs/control-center/ControlCenter.java on a free loopback port and reads its settings. */
class ControlCenterProcess : AutoCloseable {
    private val process: Process
    val settings: Map<String, String>
    /** What the stand-in printed after its settings. */
    val output: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    init {
        val port = ServerSocket(0).use { it.localPort }
        val java = File(System.getProperty("java.home"), "bin/java").path
        process = ProcessBuilder(java, "stubs/control-center/ControlCenter.java", "$port", SECRET)
            .redirectError(ProcessBuilder.Redirect.INHERIT)
            .start()
        val lines = process.inputStream.bufferedReader()
        settings = (1..4).associate { lines.readLine().split("=", limit = 2).let { (key, value) -> key to value } }
        Thread { lines.forEachLine { println(it); output += it } }.apply { isDaemon = true }.start()
    }

    val url: String get() = settings.getValue("alvora.controlCenter.url")

    fun verifier(): PinnedRs256Verifier = PinnedRs256Verifier(
        settings.getValue("alvora.controlCenter.receiptKeyId"),
        java.util.Base64.getDecoder().decode(settings.getValue("alvora.controlCenter.receiptPublicKey")),
    )

    /** Sends one operator line (command / stage) to the stand-in's stdin. */
    fun operator(line: String) {
        process.outputStream.write("$line\n".toByteArray())
        process.outputStream.flush()
    }

    override fun close() {
        process.destroy()
    }

    companion object {
        const val SECRET = "test-secret-of-at-least-32-bytes-0123456789"
    }
}
