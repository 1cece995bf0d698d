/*
 * Serves school app records from the local school database, converting DAO entities to SchoolApp
 * models on read and models to entities on write. Every SchoolApp id passes through
 * uidNumberMapper to become the numeric key the DAO uses, both when rows are written and when they
 * are looked up by guid.
 */
package app.school.sync

import datasource.SchoolAppDataSource
import ext.withDoorTransactionAsync
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import mapping.asEntity
import mapping.asExternalModel
import model.SchoolApp
import shared.DataLoadParams
import shared.UserIdAndPassword
import source.ListSourceFactory
import uid.DoorObserver
import uid.UidNumberMapper
import world.respect.datalayer.db.RespectSchoolDatabase

class SchoolAppRepository(

    authenticatedUser: UserIdAndPassword,
    private val uidNumberMapper: UidNumberMapper,
    private val schoolDb: RespectSchoolDatabase
): SchoolAppDataSource, DoorObserver {
    override fun listAsFlow(
        loadParams: DataLoadParams,
        params: SchoolAppDataSource.QueryParams
    ): Flow<List<SchoolApp>> {
        // The DAO flow emits a whole entity list each time, so each list is converted as it
        // arrives; params.includeDeleted decides whether deleted rows are in it.
        return schoolDb.getSchoolAppEntityDao().findAllAsFlow(params.includeDeleted).map { entityList ->
            entityList.map { it.asExternalModel() }
        }
    }

    override suspend fun updateLocal(
        list: List<SchoolApp>
    ) {
        // Conversion and insert run inside one database transaction, so the list is written as a
        // unit.
        schoolDb.withDoorTransactionAsync {
            val entities = list.map { it.asEntity(uidNumberMapper(it.id)) }

            schoolDb.getSchoolAppEntityDao().insert(entities)
        }
    }

    override suspend fun store(list: List<SchoolApp>) {
        schoolDb.withDoorTransactionAsync {
            // Uses the same conversion and insert as updateLocal.
            val entities = list.map { it.asEntity(uidNumberMapper(it.id)) }

            schoolDb.getSchoolAppEntityDao().insert(entities)
        }
    }

    override suspend fun findByGuids(
        guids: ArrayList<String>
    ): List<SchoolApp> {
        val dao = schoolDb.getSchoolAppEntityDao()
        // Guids go through the same mapper used when writing, so these keys match rows stored by
        // store or updateLocal.
        val uidNums = guids.map { uidNumberMapper(it) }

        return dao.findByUidNums(uidNums).map {
            it.asExternalModel()
        }
    }

    override fun listAsSourceFactory(
        loadParams: DataLoadParams,
        params: SchoolAppDataSource.QueryParams
    ): ListSourceFactory {
        // The lambda builds a new paging source each time the factory is invoked instead of
        // reusing one.
        return ListSourceFactory {
            schoolDb.getSchoolAppEntityDao().findAllAsPagingSource(params.includeDeleted)
        }
    }

}
