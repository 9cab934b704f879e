/*
 * Marker objects naming which store area changed: bundles, nodes or receipts.
 */
package org.alvora.app.core.store

sealed interface StoreChange {
    data object Bundles : StoreChange

    data object Nodes : StoreChange

    data object Receipts : StoreChange
}
