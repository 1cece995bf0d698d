/*
 * Suspending fetch of a url, with the Loader supplying misses.
 */
package app.fetch

import app.load.Loader
import app.work.Response

/** Fetches urls, keeping what it fetched. */
interface Cache {
    suspend fun fetch(url: String, loader: Loader): Response
}
