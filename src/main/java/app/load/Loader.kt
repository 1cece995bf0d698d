/*
 * Blocking read that pairs the url with its full body text.
 */
package app.load

import app.work.Response
import java.net.URI

/** Reads urls whole as text through java.net. */
class Loader {
    fun load(url: String) = Response(url, URI(url).toURL().readText())
}
