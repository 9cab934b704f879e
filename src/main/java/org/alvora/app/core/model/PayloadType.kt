/*
 * Lists the payload kinds: text, receipt and node announcement.
 */
package org.alvora.app.core.model

enum class PayloadType { TEXT, RECEIPT, NODE_ANNOUNCEMENT }
