/*
 * Lists the six lifecycle phases, including ERROR and SHUTDOWN.
 */
package org.alvora.app.core.mesh

enum class MeshEnginePhase { STOPPED, STARTING, RUNNING, STOPPING, ERROR, SHUTDOWN }
