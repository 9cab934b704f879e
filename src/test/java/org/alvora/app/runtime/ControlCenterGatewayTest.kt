/*
 * Runs the application's runtime graph against a control-center process that is started once for
 * the class. The center's settings are exported as system properties before the application is
 * made. The test marks the active network as validated, enables the mesh, starts the runtime, and
 * submits a server-bound text plus a water-level telemetry item. It then acts as a second node: it
 * polls the center with a fresh wire UUID, decodes the returned frames with the graph, and retries
 * until the text and the telemetry both appear. Suspending work runs on a pool thread while the
 * test thread keeps idling the main looper.
 */
package org.alvora.app.runtime

import android.Manifest
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import java.util.UUID
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.runBlocking
import org.alvora.app.core.gateway.CommandServerClient
import org.alvora.app.core.gateway.ControlCenterProcess
import org.alvora.app.core.gateway.TelemetryPayload
import org.alvora.app.core.mesh.MeshEngineStartResult
import org.alvora.app.core.model.MeshMessage
import org.alvora.app.core.model.MessagePayload
import org.alvora.app.core.model.MessageTarget
import org.alvora.app.core.model.NodeId
import org.alvora.app.core.model.RoutePolicy
import org.alvora.app.core.transport.wifidirect.DnsSdWifiP2pManagerShadow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The gateway of the RuntimeGraph that AlvoRaApplication builds, pointed at the control-center stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DnsSdWifiP2pManagerShadow::class])
class ControlCenterGatewayTest {
    /** Runs [block] on another thread while the main looper keeps running what the runtime posts to it. */
    private fun <T> offMainThread(block: suspend () -> T): T {
        // The runBlocking call waits for the suspend block on a common-pool thread. If block
        // fails, get() rethrows the failure wrapped in an ExecutionException.
        val result = CompletableFuture.supplyAsync { runBlocking { block() } }
        // Idling every 10 ms lets main-looper work that block is waiting on keep running. Blocking
        // the test thread on get() alone would stall that work.
        while (!result.isDone) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return result.get()
    }

    @Test
    fun runningGraphRegistersLeasesAndPushesWhatAnotherNodePolls() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES)
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val validated = ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        // The capabilities are stored for later queries and also pushed to every callback already
        // registered. That way both kinds of reader see a validated internet network.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, validated)
        shadowOf(connectivity).networkCallbacks.forEach { it.onCapabilitiesChanged(connectivity.activeNetwork!!, validated) }
        val graph = (app as AlvoRaApplication).runtimeGraph
        // The mesh is enabled before startRuntime is called.
        graph.settings.meshEnabled = true

        offMainThread {
            assertEquals(MeshEngineStartResult.Started, graph.startRuntime())
            graph.submitMessage(
                MeshMessage.text(
                    incidentNamespace = graph.ensureSession(),
                    senderId = NodeId(graph.settings.nodeId),
                    senderName = graph.settings.displayName,
                    target = MessageTarget.Server(),
                    routePolicy = RoutePolicy.server(),
                    text = "Need a boat at the school",
                ),
            )
            // getOrThrow fails the test at once if the telemetry couldn't be queued.
            graph.queueTelemetry(TelemetryPayload.WaterLevel(120.0, "rising")).getOrThrow()
        }

        // A random UUID plays the other node. Its public id, derived by publicNodeIdForWireUuid,
        // is what the poll sends.
        val other = UUID.randomUUID().toString()
        val otherPublic = CommandServerClient.publicNodeIdForWireUuid(other)
        val client = CommandServerClient(ControlCenterProcess.SECRET.toByteArray(), center.verifier())
        var texts = emptyList<String>()
        // Allows up to 60 attempts with a 500 ms pause between them, so roughly 30 s plus poll
        // time. The loop ends early once both conditions hold, and the assertions below show
        // whichever condition is still missing.
        for (attempt in 1..60) {
            texts = offMainThread {
                val frames = client.pollFrames(center.url, otherPublic, other, "0").getOrThrow().messages
                // Frames that don't decode, or don't carry a text payload, are dropped by
                // mapNotNull.
                graph.decodeFrames(frames.map { it.encryptedFrame }).mapNotNull { (it.getOrNull()?.payload as? MessagePayload.Text)?.value }
            }
            if ("Need a boat at the school" in texts && center.output.any { it.startsWith("telemetry water_level") }) break
            // The pause also goes through offMainThread, so the main looper keeps being idled
            // while the test waits.
            offMainThread { Thread.sleep(500) }
        }
        assertTrue("Need a boat at the school" in texts)
        assertTrue(center.output.any { it.startsWith("telemetry water_level") })
        assertTrue(center.output.any { it.startsWith("POST /v1/nodes/register") })
        // The lease line must end with this node's numeric id.
        assertTrue(center.output.any { it.startsWith("lease ") && it.endsWith(graph.settings.numericNodeId) })
        offMainThread { graph.shutdown() }
    }

    companion object {
        private lateinit var center: ControlCenterProcess

        /** Before the application (and its RuntimeGraph) is made, so that the graph reads these settings. */
        @BeforeClass @JvmStatic
        fun startCenter() {
            center = ControlCenterProcess()
            center.settings.forEach { (key, value) -> System.setProperty(key, value) }
        }

        @AfterClass @JvmStatic
        fun stopCenter() {
            // The properties are cleared before the center is closed.
            center.settings.keys.forEach(System::clearProperty)
            center.close()
        }
    }
}
