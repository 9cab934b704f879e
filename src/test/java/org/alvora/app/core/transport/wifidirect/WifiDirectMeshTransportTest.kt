/*
 * Starts and stops the Wi-Fi Direct mesh transport under Robolectric. A shadow of WifiP2pManager
 * makes every DNS-SD call succeed. The test first turns on the Wi-Fi Direct feature and grants the
 * nearby-devices permission. Next it starts the transport and drains the main looper. It then
 * checks that the snapshot shows the DISCOVERING phase with both the advertisement and the service
 * request ready, and that a runtime_start event was logged. Finally it checks that stop leaves the
 * phase STOPPED.
 */
package org.alvora.app.core.transport.wifidirect

import android.Manifest
import android.content.pm.PackageManager
import android.net.wifi.p2p.WifiP2pManager
import android.net.wifi.p2p.nsd.WifiP2pServiceInfo
import android.net.wifi.p2p.nsd.WifiP2pServiceRequest
import android.os.Looper
import kotlinx.coroutines.runBlocking
import org.alvora.app.core.transport.MeshTransportPhase
import org.alvora.app.core.transport.TransportSecurityMaterial
import org.alvora.app.core.transport.TransportStartResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWifiP2pManager

/** Robolectric shadows no DNS-SD calls of the P2P radio; this one lets each of them succeed. */
@Implements(WifiP2pManager::class)
class DnsSdWifiP2pManagerShadow : ShadowWifiP2pManager() {
    /**
     * Each shadowed call invokes onSuccess on the calling thread before returning. It records
     * nothing, and a null listener makes it a no-op.
     */
    @Implementation
    protected fun addLocalService(c: WifiP2pManager.Channel, s: WifiP2pServiceInfo, l: WifiP2pManager.ActionListener?) {
        l?.onSuccess()
    }

    @Implementation
    protected fun removeLocalService(c: WifiP2pManager.Channel, s: WifiP2pServiceInfo, l: WifiP2pManager.ActionListener?) {
        l?.onSuccess()
    }

    @Implementation
    protected fun addServiceRequest(c: WifiP2pManager.Channel, r: WifiP2pServiceRequest, l: WifiP2pManager.ActionListener?) {
        l?.onSuccess()
    }

    @Implementation
    protected fun removeServiceRequest(c: WifiP2pManager.Channel, r: WifiP2pServiceRequest, l: WifiP2pManager.ActionListener?) {
        l?.onSuccess()
    }

    @Implementation
    protected fun discoverServices(c: WifiP2pManager.Channel, l: WifiP2pManager.ActionListener?) {
        l?.onSuccess()
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DnsSdWifiP2pManagerShadow::class])
class WifiDirectMeshTransportTest {
    @Test
    fun startAdvertisesAndDiscoversThenStopEndsTheRun() {
        val app = RuntimeEnvironment.getApplication()
        // The feature flag and the permission are set before start, so the transport's checks see
        // them.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_WIFI_DIRECT, true)
        shadowOf(app).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES)
        val logged = mutableListOf<String>()
        val transport = WifiDirectMeshTransport(
            context = app,
            config = WifiDirectTransportConfig(localPeerId = "node-a", incidentNamespace = "incident-1"),
            security = TransportSecurityMaterial.fromMasterSecret("incident-1", ByteArray(32) { 1 }),
            logger = { logged += it },
        )

        assertEquals(TransportStartResult.Started, runBlocking { transport.start() })
        // Runs whatever start posted to the main looper before the snapshot is read.
        shadowOf(Looper.getMainLooper()).idle()
        val running = transport.snapshot.value
        assertEquals(MeshTransportPhase.DISCOVERING, running.phase)
        // Both diagnostics flags must be set, not just one.
        assertTrue(running.diagnostics.advertisementReady && running.diagnostics.serviceRequestReady)
        assertTrue(logged.any { it.startsWith("event=runtime_start") })

        runBlocking { transport.stop() }
        // The phase is read right after stop returns, with no looper idling in between.
        assertEquals(MeshTransportPhase.STOPPED, transport.snapshot.value.phase)
    }
}
