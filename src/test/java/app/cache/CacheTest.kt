/*
 * Exercises the cache path against a temp file read through a file: url. It covers Fetcher
 * execution, the stored-response shortcut in fetch, save, and the service loop with its lock
 * release on failure.
 */
package app.cache

import app.core.Source
import app.fetch.Fetcher
import app.io.Channel
import app.load.Loader
import app.schedule.Scheduler
import app.sync.Lock
import app.work.*
import java.io.*
import kotlin.test.*
import kotlinx.coroutines.runBlocking

class CacheTest {
    private val lock = Lock()
    private val store = CacheStore()
    private val fetcher = CacheFetcher(lock, store)
    /**
     * Holds the text a, and its file: URI is the url every test fetches.
     */
    private val file = File.createTempFile("page", ".txt").apply { writeText("a"); deleteOnExit() }
    private val url = file.toURI().toString()

    @Test
    fun executeFetchesTheSource() = runBlocking {
        assertEquals("a", (Fetcher(Source(url), Loader(), fetcher, Scheduler(), false, false).execute() as Response).body)
    }

    @Test
    fun fetchSavesOnceThenGivesTheStoredResponse() = runBlocking {
        fetcher.fetch(url, Loader())
        file.writeText("b")
        // The second fetch hits the store, so the rewritten b is never read.
        assertEquals("a", (fetcher.fetch(url, Loader()) as Response).body)
        assertFalse(lock.isLocked)
    }

    @Test
    fun saveKeepsTheRecordUnderItsKey() = runBlocking {
        val record = Record("k", Response("k", ""))
        store.save(record)
        assertSame(record, store.records["k"])
    }

    @Test
    fun runFetchesUntilDrainedAndAFailureFreesTheLock() = runBlocking {
        val service = CacheService(fetcher, Loader())
        val held = Lock()
        val urls = Channel()
        urls.send(url)
        urls.send(url)
        urls.close()
        // With two urls and then close, each url is fetched and counted, and the drained channel
        // ends the loop.
        assertEquals(2, (service.run(held, urls) as Outcome).fetched)
        val failing = Channel()
        failing.send("file:/missing")
        // The missing file fails the load inside fetch, and run must still release held.
        assertFailsWith<FileNotFoundException> { service.run(held, failing) }
        assertFalse(held.isLocked)
    }
}
