/*
 * Wraps an unlimited coroutine channel of urls, so send never suspends, and receive signals the
 * end with null.
 */
package app.io

import kotlinx.coroutines.channels.Channel as Urls

/** The urls for a service run. */
class Channel {
    private val urls = Urls<String>(Urls.UNLIMITED)

    suspend fun send(url: String) = urls.send(url)

    fun close() = urls.close()

    /** The next url, or null once the channel is closed and drained. */
    suspend fun receive(): String? = urls.receiveCatching().getOrNull()
}
