/*
 * Value types for the fetch path: a response, a stored record and a fetch count. Block runs its
 * target's fetch, and any other id fails with IllegalStateException.
 */
package app.work

import app.fetch.Fetcher

class Response(val url: String, val body: String)

class Record(val key: String, val response: Response)

class Outcome(var fetched: Int)

/** The block that q_2 runs; id 24 is Fetcher's fetch. */
class Block(private val id: Int, private val target: Any) : suspend () -> Any? {
    override suspend fun invoke(): Any? = when (id) {
        24 -> (target as Fetcher).run { cache.fetch(source.url, loader) }
        else -> error("No block $id")
    }
}
