/*
 * Lists the three kinds of message target: node, broadcast, server.
 */
package org.alvora.app.core.model

enum class TargetType { NODE, BROADCAST, SERVER }
