/*
 * A suspendable unit of work, and a source that carries one url.
 */
package app.core

interface Task {
    suspend fun execute(): Any?
}

class Source(val url: String)
