package org.alvora.app.runtime

import org.alvora.app.BuildConfig

/**
 * Where the control center is and how to trust it: the Java system properties
 * alvora.controlCenter.url / .secret / .receiptKeyId / .receiptPublicKey, defaulting to the built-in
 * values. Without a secret of 32 bytes or more the gateway stays off.
 */
internal object ControlCenterSettings {
    val baseUrl: String
        get() = System.getProperty("alvora.controlCenter.url", AutomaticGatewayPolicy.CONTROL_CENTER_BASE_URL)
    val apiSecret: String
        get() = System.getProperty("alvora.controlCenter.secret", BuildConfig.ALVORA_API_TOKEN)
    val receiptKeyId: String
        get() = System.getProperty("alvora.controlCenter.receiptKeyId", BuildConfig.ALVORA_RECEIPT_KEY_ID)
    val receiptPublicKeyDerBase64: String
        get() = System.getProperty("alvora.controlCenter.receiptPublicKey", BuildConfig.ALVORA_RECEIPT_PUBLIC_KEY_DER_BASE64)
}
