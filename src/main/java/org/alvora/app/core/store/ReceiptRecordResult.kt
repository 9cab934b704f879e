/*
 * Outcomes of recording a receipt, where accepted counts duplicates as success.
 */
package org.alvora.app.core.store

enum class ReceiptRecordResult {
    INSERTED,
    DUPLICATE,
    REJECTED_CONFLICT,
    REJECTED_REGRESSION,
    REJECTED_CAPACITY,
    ;

    val accepted: Boolean
        get() = this == INSERTED || this == DUPLICATE
}
