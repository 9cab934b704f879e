/*
 * Signs and re-parses two discovery formats with one TransportSecurityMaterial: a LAN service TXT
 * map through LanServiceRecordCodec, and an aware control record through AwareControlCodec with
 * signer and verifier adapters. In each case the receiving config, node-a in incident-1, must
 * accept the untouched record as equal to the original. It must also reject a tampered copy with a
 * specific rejection reason.
 */
package org.alvora.app.core.transport

import org.alvora.app.core.transport.aware.AwareControlCodec
import org.alvora.app.core.transport.aware.AwareControlKind
import org.alvora.app.core.transport.aware.AwareControlParseResult
import org.alvora.app.core.transport.aware.AwareControlRecord
import org.alvora.app.core.transport.aware.AwareControlRejection
import org.alvora.app.core.transport.aware.AwareControlSignerAdapter
import org.alvora.app.core.transport.aware.AwareControlVerifierAdapter
import org.alvora.app.core.transport.aware.AwareTransportConfig
import org.alvora.app.core.transport.lan.LanServiceRecord
import org.alvora.app.core.transport.lan.LanServiceRecordCodec
import org.alvora.app.core.transport.lan.LanServiceRecordParseResult
import org.alvora.app.core.transport.lan.LanServiceRecordRejection
import org.alvora.app.core.transport.lan.LanTransportConfig
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignedRecordCodecTest {
    /**
     * Both sides share this material, derived from incident-1 and a 32-byte secret of all 3s, so
     * signer and verifier agree.
     */
    private val material = TransportSecurityMaterial.fromMasterSecret("incident-1", ByteArray(32) { 3 })

    @Test
    fun lanTxtRecordIsAcceptedAndATamperedOneRejected() {
        val record = LanServiceRecord("node-b", "incident-1", 4, 40123, "iAAAAAAAAAAAAAAAAAAAAAA")
        val txt = LanServiceRecordCodec.encode(record, material::signDiscovery)
        val receiver = LanTransportConfig(localPeerId = "node-a", incidentNamespace = "incident-1")

        assertEquals(
            LanServiceRecordParseResult.Accepted(record),
            LanServiceRecordCodec.parse(txt, receiver, 40123, material::verifyDiscovery),
        )
        // Adding a pair to the map replaces the instance-id attribute. The signed fields change
        // while the old signature stays, so verification fails.
        val tampered = txt + (LanServiceRecordCodec.ATTR_INSTANCE_ID to "iBBBBBBBBBBBBBBBBBBBBBB")
        assertEquals(
            LanServiceRecordParseResult.Rejected(LanServiceRecordRejection.INVALID_SIGNATURE),
            LanServiceRecordCodec.parse(tampered, receiver, 40123, material::verifyDiscovery),
        )
    }

    @Test
    fun awareControlRecordIsAcceptedAndATamperedOneRejected() {
        val record = AwareControlRecord(AwareControlKind.DISCOVERY, "node-b", "incident-1", 4, "0123456789abcdef0123456789abcdef")
        val wire = AwareControlCodec.encode(record, AwareControlSignerAdapter(material))
        val receiver = AwareTransportConfig(localPeerId = "node-a", incidentNamespace = "incident-1")
        val verifier = AwareControlVerifierAdapter(material)

        assertEquals(AwareControlParseResult.Accepted(record), AwareControlCodec.parse(wire, receiver, verifier))
        // A changed last byte of the wire bytes is reported as an invalid authentication tag.
        val tampered = wire.copyOf().also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() }
        assertEquals(
            AwareControlParseResult.Rejected(AwareControlRejection.INVALID_AUTHENTICATION_TAG),
            AwareControlCodec.parse(tampered, receiver, verifier),
        )
    }
}
