/*
 * Declares operations on school apps: observing and paging lists, storing, updating locally, and
 * finding by guid. QueryParams decides whether deleted apps are included, and by default they are
 * left out.
 */
package datasource

import kotlinx.coroutines.flow.Flow
import model.SchoolApp
import shared.DataLoadParams
import source.ListSourceFactory

interface SchoolAppDataSource {

    fun listAsFlow(loadParams: DataLoadParams, params: QueryParams): Flow<List<SchoolApp>>

    suspend fun updateLocal(list: List<SchoolApp>)

    suspend fun store(list: List<SchoolApp>)

    suspend fun findByGuids(guids: ArrayList<String>): List<SchoolApp>

    fun listAsSourceFactory(loadParams: DataLoadParams, params: QueryParams): ListSourceFactory

    data class QueryParams(val includeDeleted: Boolean = false)
}
