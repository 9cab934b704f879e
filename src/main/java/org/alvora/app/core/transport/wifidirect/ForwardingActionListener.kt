/*
 * Adapts two lambdas into a WifiP2pManager.ActionListener so P2P calls can report to closures.
 */
package org.alvora.app.core.transport.wifidirect

import android.net.wifi.p2p.WifiP2pManager

class ForwardingActionListener internal constructor(
    private val success: () -> Unit,
    private val failure: (Int) -> Unit
) : WifiP2pManager.ActionListener {
    override fun onSuccess() = success()
    /**
     * The platform's failure reason code goes to the failure lambda unchanged.
     */
    override fun onFailure(reason: Int) = failure(reason)
}
