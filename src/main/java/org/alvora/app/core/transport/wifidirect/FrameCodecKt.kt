package org.alvora.app.core.transport.wifidirect
