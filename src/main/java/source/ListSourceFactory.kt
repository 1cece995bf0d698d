/*
 * Single-method interface, so a lambda can supply each fresh paging source.
 */
package source

import androidx.paging.PagingSource
import world.respect.datalayer.db.SchoolAppEntity

/** Gives a new paging source on every call. */
fun interface ListSourceFactory {
    operator fun invoke(): PagingSource<Int, SchoolAppEntity>
}
