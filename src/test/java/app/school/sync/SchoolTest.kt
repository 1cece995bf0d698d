/*
 * Checks the school repositories against one in-memory database: app storage, list flows and
 * paging, and the class and person stores' change history and permission refusals. The admin
 * person is upserted when the test class is constructed, so permission checks made as admin
 * succeed.
 */
package app.school.sync

import androidx.paging.PagingSource.*
import datasource.SchoolAppDataSource.QueryParams
import exceptions.ForbiddenException
import kotlin.test.*
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.*
import model.*
import model.ChangeHistoryField.*
import permissions.Role
import permissions.Role.*
import shared.*
import uid.UidNumberMapper
import world.respect.datalayer.db.RespectSchoolDatabase

class SchoolTest {
    private val db = RespectSchoolDatabase()
    private val apps = SchoolAppRepository(UserIdAndPassword("admin"), UidNumberMapper, db)
    private val app = SchoolApp("a")
    private val deleted = SchoolApp("d", Status.DELETED)

    private fun person(guid: String, vararg roles: Role) = Person(guid, "", "", roles = roles.toList())

    private fun persons(user: String) = PersonRepository(UserIdAndPassword(user), UidNumberMapper, db)

    private fun classes(user: String) = ClassRepository(UserIdAndPassword(user), UidNumberMapper, db)

    init {
        // Upserted straight through the repository's DAO call, so the admin exists before any
        // store call checks permissions.
        persons("admin").upsertPerson(person("admin", ADMIN))
    }

    @Test
    fun storeAndUpdateLocalKeepAppsByGuid() = runBlocking {
        apps.store(listOf(app))
        apps.updateLocal(listOf(app.copy(status = Status.DELETED)))
        // Updating locally with the same guid replaces the stored app rather than adding a second
        // one.
        assertEquals(listOf(app.copy(status = Status.DELETED)), apps.findByGuids(arrayListOf("a")))
    }

    @Test
    fun listAsFlowHidesDeletedAndEmitsAfterStore() = runBlocking {
        // UNDISPATCHED starts collecting at once, so the first emission is the empty list from
        // before store runs.
        val emitted = async(start = CoroutineStart.UNDISPATCHED) {
            apps.listAsFlow(DataLoadParams(), QueryParams()).take(2).toList()
        }
        apps.store(listOf(app, deleted))
        // The deleted app is filtered out, and with includeDeleted set both apps come back in
        // insertion order.
        assertEquals(listOf(listOf(), listOf(app)), emitted.await())
        assertEquals(listOf(app, deleted), apps.listAsFlow(DataLoadParams(), QueryParams(true)).first())
    }

    @Test
    fun sourceFactoryPagesByOffset() = runBlocking {
        apps.store(listOf(app, deleted, SchoolApp("b")))
        // An append at key 1 with loadSize 5: dropping the deleted app leaves a and b, so the page
        // from offset 1 holds only b.
        val page = apps.listAsSourceFactory(DataLoadParams(), QueryParams())().load(LoadParams.Append(1, 5, false))
        assertEquals(listOf("b"), (page as LoadResult.Page).data.map { it.schoolApp.id })
    }

    @Test
    fun storeClassesRecordsOnlyChangedFieldsAndChecksPermission(): Unit = runBlocking {
        val repo = classes("admin")
        val clazz = Clazz("c", "Maths")
        repo.storeClasses(listOf(clazz))
        // Re-storing the unchanged class records nothing, so the single entry comes from the
        // changed copy, with title and description changes.
        repo.storeClasses(listOf(clazz, clazz.copy(title = "Art", description = "x")))
        val changes = repo.changeHistoryRepository.entries.single().changes
        assertEquals(listOf(CLASS_TITLE, CLASS_DESCRIPTION), changes.map { it.field })
        persons("admin").storePersons(listOf(person("s", STUDENT)))
        // A STUDENT lacks the class permission, so the store is refused and nothing is written.
        assertFailsWith<ForbiddenException> { classes("s").storeClasses(listOf(Clazz("e", ""))) }
        assertNull(db.getClassEntityDao().findByUidNum(UidNumberMapper("e")))
    }

    @Test
    fun storePersonsRecordsChangesAndRefusesRoleChanges(): Unit = runBlocking {
        val repo = persons("admin")
        repo.storePersons(listOf(person("t", TEACHER)))
        // Only givenName differs, so the single change carries the new value Tom.
        repo.storePersons(listOf(person("t", TEACHER).copy(givenName = "Tom")))
        assertEquals("Tom", repo.changeHistoryRepository.entries.single().changes.single().newValue)
        // Both a changed role and an added second role are refused.
        for (refused in listOf(person("t", STUDENT), person("t", TEACHER, STUDENT))) {
            assertFailsWith<ForbiddenException> { repo.storePersons(listOf(refused)) }
        }
        // A TEACHER may not store a person with the higher ADMIN role.
        assertFailsWith<ForbiddenException> { persons("t").storePersons(listOf(person("x", ADMIN))) }
    }
}
