package com.seldador.core.model

/** A Model Context Protocol server declared in a config file, with the command
 *  that launches it. */
data class McpServer(val name: String, val launcher: String?, val configFile: String)
