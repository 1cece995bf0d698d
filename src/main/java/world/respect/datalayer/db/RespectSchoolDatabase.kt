/*
 * Keeps the school data in memory. School apps sit in a state flow so that readers observe every
 * change, while persons and classes sit in hash maps keyed by uid number. The class DAO reads the
 * person DAO to answer permission questions. Multi-step work is kept apart through
 * transactionMutex.
 */
package world.respect.datalayer.db

import androidx.paging.PagingSource
import androidx.paging.PagingState
import ext.roleAsPerson
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import model.Clazz
import model.Person
import model.SchoolApp
import model.Status

/** The school database, held in memory. */
class RespectSchoolDatabase {
    /**
     * Taken by withDoorTransactionAsync around each transaction; nothing in this class locks it
     * itself.
     */
    val transactionMutex = Mutex()
    private val schoolApps = SchoolAppEntityDao()
    private val persons = PersonEntityDao()
    /**
     * Shares the person DAO the database exposes, so a permission check sees a person as soon as
     * it is upserted.
     */
    private val classes = ClassEntityDao(persons)

    fun getSchoolAppEntityDao() = schoolApps

    fun getClassEntityDao() = classes

    fun getPersonEntityDao() = persons
}

class SchoolAppEntity(val uidNum: Long, val schoolApp: SchoolApp)

class ClassEntity(val uidNum: Long, val clazz: Clazz)

class ClassEntities(val classEntity: ClassEntity)

class PersonEntity(val uidNum: Long, val person: Person)

class PersonEntities(val personEntity: PersonEntity)

class PermissionResult(val hasPermission: Boolean)

class SchoolAppEntityDao {
    private val rows = MutableStateFlow(mapOf<Long, SchoolAppEntity>())

    /**
     * Keeps every row when includeDeleted is true, and otherwise drops DELETED apps. The order
     * follows the map, which keeps the order in which each key was first inserted.
     */
    private fun found(includeDeleted: Boolean, all: Map<Long, SchoolAppEntity> = rows.value) =
        all.values.filter { includeDeleted || it.schoolApp.status != Status.DELETED }

    /**
     * Re-filters each map the state flow emits, starting with the current one. A collector
     * therefore sees the current rows first, then later updates, though a fast run of updates may
     * be conflated.
     */
    fun findAllAsFlow(includeDeleted: Boolean) = rows.map { found(includeDeleted, it) }

    /**
     * update applies the merge atomically, retrying on contention. An entity with an existing uid
     * number replaces the old one, and within one list the last duplicate wins.
     */
    fun insert(list: List<SchoolAppEntity>) = rows.update { it + list.associateBy(SchoolAppEntity::uidNum) }

    /**
     * Returns rows in the order the numbers are requested, skipping numbers that have no row.
     */
    fun findByUidNums(uidNums: List<Long>) = uidNums.mapNotNull { rows.value[it] }

    /** Pages by offset through the rows found when it is made. */
    fun findAllAsPagingSource(includeDeleted: Boolean) = object : PagingSource<Int, SchoolAppEntity>() {
        // A snapshot taken when the paging source is built; later inserts show up only in a newly
        // built source.
        val list = found(includeDeleted)

        // A null refresh key makes a refresh start again from offset 0.
        override fun getRefreshKey(state: PagingState<Int, SchoolAppEntity>): Int? = null

        override suspend fun load(params: LoadParams<Int>): LoadResult<Int, SchoolAppEntity> {
            // The key is a start offset, with null meaning 0, and end is clipped to the list size.
            // For example, key 1 and loadSize 5 over 2 rows gives end 2. The key must not exceed
            // the size.
            val end = minOf((params.key ?: 0) + params.loadSize, list.size)
            // There is no previous page. The next key is end while rows remain and null once end
            // reaches the size, which stops appending.
            return LoadResult.Page(list.subList(params.key ?: 0, end), null, end.takeIf { it < list.size })
        }
    }
}

open class EntityDao<T>(private val uidNumOf: (T) -> Long) {
    private val rows = HashMap<Long, T>()

    fun findByUidNum(uidNum: Long) = rows[uidNum]

    /**
     * Stores or replaces the row under the entity's uid number, returning the replaced entity or
     * null.
     */
    fun upsert(entity: T) = rows.put(uidNumOf(entity), entity)
}

/**
 * findPermission gives false for an unknown person or one with no roles; a TEACHER asked for bit 1
 * gives true.
 */
class ClassEntityDao(private val persons: PersonEntityDao) : EntityDao<ClassEntity>(ClassEntity::uidNum) {
    /** The person's stored role decides, whatever the class. */
    fun findPermission(personUidNum: Long, classUidNum: Long, permission: Long) =
        PermissionResult(persons.findByUidNum(personUidNum)?.person?.roleAsPerson()?.grants(permission) == true)
}

/**
 * Persons keyed by their uid number.
 */
class PersonEntityDao : EntityDao<PersonEntity>(PersonEntity::uidNum)
