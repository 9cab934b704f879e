package org.alvora.app.core.transport.wifidirect

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.security.MessageDigest
import java.util.Base64
import java.util.Locale
import java.util.UUID

import org.alvora.app.core.transport.TransportSecurityMaterial

/**
 * Parses and authenticates Wi-Fi Direct DNS-SD announcements.
 */
internal object DnsSdPeerParser {
    const val TXT_PEER_ID: String = "peerId"
    const val TXT_PORT: String = "port"
    const val TXT_PROTOCOL: String = "protocol"
    const val TXT_BAND: String = "band"
    const val TXT_NAMESPACE: String = "namespace"
    const val TXT_AUTH: String = "auth"
    const val BAND_24_GHZ: String = ""
    private const val INSTANCE_UUID_MARKER: String = ""
    private const val INSTANCE_VERSION_MARKER: String = ""
    private const val HASH_INSTANCE_PREFIX: String = "AlvoRa-h4-"
    private const val IDENTITY_HASH_BYTES: Int = 16
    private const val MAX_DNS_LABEL_BYTES = 63
    private const val MAX_ENCODED_AUTH_CHARS = 64

    // Only these six properties are allowed; a record with any other key is rejected.
    private val EXPECTED_TXT_KEYS: Set<String> =
        setOf(TXT_PEER_ID, TXT_PORT, TXT_PROTOCOL, TXT_BAND, TXT_NAMESPACE, TXT_AUTH)

    private val CANONICAL_DOMAIN = "AlvoRa/WiFiDirect-DNS-SD/v1".toByteArray(Charsets.US_ASCII)
    private val UUID_HEX = Regex("")
    private val IDENTITY_HASH_HEX = Regex("")
    private val MAC_ADDRESS = Regex("")

    /**
     * Builds the local TXT record and appends its discovery signature.
     */
    fun localRecord(config: WifiDirectTransportConfig, securityMaterial: TransportSecurityMaterial): Map<String, String> {
        require(securityMaterial.incidentNamespace == config.incidentNamespace)
        val instanceName = localInstanceName(config).lowercase(Locale.ROOT)
        val unsigned = linkedMapOf(
            TXT_PEER_ID to config.localPeerId,
            TXT_PORT to "48149",
            TXT_PROTOCOL to "4",
            TXT_BAND to BAND_24_GHZ,
            TXT_NAMESPACE to config.incidentNamespace
        )
        var canonical: ByteArray? = null
        var tag: ByteArray? = null
        return try {
            canonical = canonicalPayload(instanceName, config.serviceType, unsigned)
            tag = securityMaterial.signDiscovery(canonical)
            val encodedTag = Base64.getUrlEncoder().withoutPadding().encodeToString(tag)
            unsigned + (TXT_AUTH to encodedTag)
        } finally {
            canonical?.fill(0)
            tag?.fill(0)
        }
    }

    /**
     * Conservative Android label budget, not a claim that the whole DNS name is 63 bytes.
     * UUID-backed identities use a compact instance-specific suffix; rare longer custom
     * identities use a bounded instance-specific hash and still authenticate the exact ID.
     */
    fun localInstanceName(config: WifiDirectTransportConfig): String {
        val compactSuffix = canonicalUuidHex(config.localPeerId)?.let { INSTANCE_UUID_MARKER + it }
        if (compactSuffix != null && (config.instanceName + compactSuffix).toByteArray(Charsets.UTF_8).size <= MAX_DNS_LABEL_BYTES) {
            return config.instanceName + compactSuffix
        }
        val exactIdentitySuffix = INSTANCE_VERSION_MARKER + config.localPeerId.encodeToByteArray().encodeHex()
        val candidate = config.instanceName + exactIdentitySuffix
        return if (candidate.toByteArray(Charsets.UTF_8).size <= MAX_DNS_LABEL_BYTES) candidate
        else HASH_INSTANCE_PREFIX + peerIdentityHash(config.localPeerId)
    }

    /**
     * Accepts only the configured service type, optionally with a `.local` suffix.
     * Superset service names such as `attacker._alvora._tcp` are rejected.
     * The instance name and device address are checked here without a TXT record.
     */
    fun parseServiceEvidence(
        instanceName: String?,
        registrationType: String?,
        deviceAddress: String?,
        config: WifiDirectTransportConfig
    ): DnsSdServiceEvidence? {
        if (!isExpectedServiceType(registrationType, config)) return null
        val registeredPeerId = peerIdFromInstanceName(instanceName, config) ?: return null
        val peer = parsedPeer(registeredPeerId, deviceAddress, config, nowMillis = 0L) ?: return null
        return DnsSdServiceEvidence(peer.peerId, peer.deviceAddress)
    }

    /** Confirms the complete `<instance>.<configured-service-type>` document before TXT use. */
    fun isExpectedTxtDomain(fullDomain: String?, config: WifiDirectTransportConfig): Boolean {
        val domain = fullDomain?.trim()?.trimEnd(*charArrayOf())?.lowercase(Locale.ROOT) ?: return false
        val serviceType = config.serviceType.trim().trimEnd(*charArrayOf()).lowercase(Locale.ROOT)
        return domain.endsWith(".$serviceType") || domain.endsWith(".$serviceType.local")
    }

    /**
     * True when the record advertises a namespace other than the configured one.
     */
    fun hasNamespaceMismatch(record: Map<String, String>?, config: WifiDirectTransportConfig): Boolean {
        val advertised = record?.get(TXT_NAMESPACE) ?: return false
        return advertised != config.incidentNamespace
    }

    /** True when the record advertises a numeric protocol version other than the supported one. */
    fun hasProtocolMismatch(record: Map<String, String>?): Boolean {
        val advertised = record?.get(TXT_PROTOCOL) ?: return false
        val version = advertised.toIntOrNull() ?: return false
        return version != 4
    }

    /**
     * Rejects records with extra keys, malformed or unauthenticated values, or an unexpected
     * namespace, band, protocol or port; such an announcement must not become a connect target.
     */
    fun parse(
        fullDomain: String?,
        record: Map<String, String>?,
        deviceAddress: String?,
        config: WifiDirectTransportConfig,
        securityMaterial: TransportSecurityMaterial,
        nowMillis: Long
    ): DiscoveredWifiDirectPeer? {
        if (record == null || deviceAddress.isNullOrBlank() || record.keys != EXPECTED_TXT_KEYS) return null
        // Security material for another namespace cannot verify this record.
        if (securityMaterial.incidentNamespace != config.incidentNamespace) return null
        val instanceName = instanceNameFromFullDomain(fullDomain, config) ?: return null
        val registeredPeerId = record[TXT_PEER_ID] ?: return null
        if (!instanceNameMatchesPeerId(instanceName, registeredPeerId, config)) return null
        val namespace = record[TXT_NAMESPACE] ?: return null
        val band = record[TXT_BAND] ?: return null
        val protocolVersion = record[TXT_PROTOCOL]?.toIntOrNull() ?: return null
        val dataPort = record[TXT_PORT]?.toIntOrNull() ?: return null
        // Keep a single canonical wire form so a signed value cannot be aliased with leading zeroes.
        if (record[TXT_PROTOCOL] != protocolVersion.toString() || record[TXT_PORT] != dataPort.toString()) return null
        // Bound the encoded tag before decoding it.
        val encodedTag = record[TXT_AUTH] ?: return null
        if (encodedTag.length > MAX_ENCODED_AUTH_CHARS) return null
        val tag = try {
            Base64.getUrlDecoder().decode(encodedTag)
        } catch (_: IllegalArgumentException) {
            // Invalid base64url is an expected adversarial TXT value, not a service crash.
            return null
        }
        if (tag.size != IDENTITY_HASH_BYTES) {
            tag.fill(0)
            return null
        }

        val canonical = canonicalPayload(instanceName.lowercase(Locale.ROOT), config.serviceType, record)
        val authenticated = try {
            // A verification failure is treated like an unverifiable TXT record.
            securityMaterial.verifyDiscovery(canonical, tag)
        } catch (_: IllegalStateException) {
            false
        } finally {
            canonical.fill(0)
            tag.fill(0)
        }
        if (!authenticated) return null
        if (namespace != config.incidentNamespace) return null
        if (band != BAND_24_GHZ) return null
        if (protocolVersion != 4) return null
        if (dataPort != 48149) return null
        // parsedPeer still rejects the local peer id.
        return parsedPeer(
            peerId = registeredPeerId,
            deviceAddress = deviceAddress,
            config = config,
            nowMillis = nowMillis
        )
    }

    private fun canonicalPayload(
        instanceName: String,
        serviceType: String,
        record: Map<String, String>
    ): ByteArray = ByteArrayOutputStream().use { bytes ->
        DataOutputStream(bytes).use { output ->
            output.writeBytes(CANONICAL_DOMAIN)
            output.writeBytes(instanceName.toByteArray(Charsets.UTF_8))
            output.writeBytes(serviceType.trim().trimEnd(*charArrayOf()).lowercase(Locale.ROOT).toByteArray(Charsets.US_ASCII))
            // The binary length prefixes prevent two different fields from concatenating alike.
            output.writeBytes(requireNotNull(record[TXT_PEER_ID]).toByteArray(Charsets.UTF_8))
            output.writeBytes(requireNotNull(record[TXT_NAMESPACE]).toByteArray(Charsets.UTF_8))
            output.writeInt(requireNotNull(record[TXT_PROTOCOL]).toInt())
            output.writeInt(requireNotNull(record[TXT_PORT]).toInt())
            output.writeBytes(requireNotNull(record[TXT_BAND]).toByteArray(Charsets.US_ASCII))
        }
        bytes.toByteArray()
    }

    private fun instanceNameFromFullDomain(fullDomain: String?, config: WifiDirectTransportConfig): String? {
        val domain = fullDomain?.trim()?.trimEnd(*charArrayOf()) ?: return null
        val lower = domain.lowercase(Locale.ROOT)
        val serviceType = config.serviceType.trim().trimEnd(*charArrayOf()).lowercase(Locale.ROOT)
        val suffix = listOf(".$serviceType.local", ".$serviceType")
            .firstOrNull { lower.endsWith(it) }
            ?: return null
        val instanceName = domain.dropLast(suffix.length)
        return instanceName.takeIf { it.isNotBlank() }
    }

    private fun parsedPeer(
        peerId: String,
        deviceAddress: String?,
        config: WifiDirectTransportConfig,
        nowMillis: Long
    ): DiscoveredWifiDirectPeer? {
        if (peerId == config.localPeerId) return null
        if (runCatching { WifiDirectTransportConfig.requireValidToken(peerId, "peerId", 96) }.isFailure) return null

        val address = deviceAddress?.trim()?.lowercase(Locale.ROOT).orEmpty()
        if (!MAC_ADDRESS.matches(address)) return null

        return DiscoveredWifiDirectPeer(
            peerId,
            address,
            4,
            48149,
            nowMillis
        )
    }

    private fun peerIdFromInstanceName(instanceName: String?, config: WifiDirectTransportConfig): String? {
        // Locale-independent ASCII comparison is deliberate: `I` must not become a dotless ı.
        val uuidPrefix = config.instanceName + INSTANCE_UUID_MARKER
        if (instanceName?.startsWith(prefix = uuidPrefix, ignoreCase = true) == true) {
            val peerUuidHex = instanceName.substring(uuidPrefix.length)
            if (!UUID_HEX.matches(peerUuidHex)) return null
            return peerUuidHex.lowercase(Locale.ROOT).let {
                "${it.substring(0, 8)}-${it.substring(8, 12)}-${it.substring(12, 16)}-" +
                    "${it.substring(16, 20)}-${it.substring(20)}"
            }
        }

        val versionedPrefix = config.instanceName + INSTANCE_VERSION_MARKER
        if (instanceName?.startsWith(prefix = versionedPrefix, ignoreCase = true) == true) {
            val encodedPeerId = instanceName.substring(versionedPrefix.length)
            if (encodedPeerId.isEmpty()) return null
            return runCatching { encodedPeerId.decodeHex().decodeToString() }.getOrNull()
        }

        return null
    }

    /**
     * Compares UUID identities by canonical value; other identities must match exactly.
     */
    fun identitiesMatch(first: String, second: String): Boolean {
        if (first == second) return true
        val firstUuid = canonicalUuidHex(first) ?: return false
        return firstUuid == canonicalUuidHex(second)
    }

    private fun canonicalUuidHex(value: String): String? {
        val canonical = runCatching { UUID.fromString(value).toString().replace("-", "") }.getOrNull()
        return canonical?.takeIf { value.length == 36 }
    }

    private fun instanceNameMatchesPeerId(
        instanceName: String,
        peerId: String,
        config: WifiDirectTransportConfig
    ): Boolean {
        peerIdFromInstanceName(instanceName, config)?.let { return identitiesMatch(it, peerId) }
        if (!instanceName.startsWith(HASH_INSTANCE_PREFIX, ignoreCase = true)) return false
        val advertisedHash = instanceName.drop(HASH_INSTANCE_PREFIX.length)
        return IDENTITY_HASH_HEX.matches(advertisedHash) &&
            advertisedHash.equals(peerIdentityHash(peerId), ignoreCase = true)
    }

    private fun peerIdentityHash(peerId: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(peerId.toByteArray(Charsets.UTF_8))
        try {
            return digest.copyOf(IDENTITY_HASH_BYTES).encodeHex()
        } finally {
            digest.fill(0)
        }
    }

    private fun ByteArray.encodeHex(): String = buildString(size * 2) {
        for (byte in this@encodeHex) {
            val value = byte.toInt() and 0xFF
            append(HEX_DIGITS[value ushr 4])
            append(HEX_DIGITS[value and 0x0F])
        }
    }

    // Small local hex decoder for instance-name suffixes.
    private fun String.decodeHex(): ByteArray {
        require(length % 2 == 0) { "hex value must contain pairs" }
        return ByteArray(length / 2) { index ->
            val high = Character.digit(this[index * 2], 16)
            val low = Character.digit(this[index * 2 + 1], 16)
            require(high >= 0 && low >= 0) { "invalid hex value" }
            ((high shl 4) or low).toByte()
        }
    }

    private fun DataOutputStream.writeBytes(value: ByteArray) {
        writeInt(value.size)
        write(value)
    }

    private const val HEX_DIGITS = "0123456789abcdef"

    /**
     * Accepts only the configured service type, optionally with a `.local` suffix.
     */
    private fun isExpectedServiceType(registrationType: String?, config: WifiDirectTransportConfig): Boolean {
        val type = registrationType?.trim()?.trimEnd(*charArrayOf())?.lowercase(Locale.ROOT) ?: return false
        val serviceType = config.serviceType.trim().trimEnd(*charArrayOf()).lowercase(Locale.ROOT)
        return type == serviceType || type == "$serviceType.local"
    }
}
