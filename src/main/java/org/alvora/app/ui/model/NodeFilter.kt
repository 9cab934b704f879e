/*
 * Three node filter choices, declared as bare constants without any filtering logic.
 */
package org.alvora.app.ui.model

enum class NodeFilter {
    ALL,
    NEARBY,
    OFFLINE,
}
