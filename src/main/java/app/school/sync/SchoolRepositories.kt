/*
 * Repositories that upsert classes and persons into the school database, keyed by uid numbers
 * mapped from guids. Each repository instance keeps its own change history. PermissionChecker
 * judges the authenticated user by the first role on their stored person.
 */
package app.school.sync

import ext.roleAsPerson
import mapping.asEntity
import model.ChangeHistoryEntry
import model.Clazz
import model.Person
import permissions.Role
import shared.UserIdAndPassword
import uid.UidNumberMapper
import world.respect.datalayer.db.RespectSchoolDatabase

/** Gives ids that are unique and rise, across all table ids. */
object PrimaryKeyGenerator {
    private var lastId = 0L

    /**
     * Synchronized on the object, so concurrent calls never share an id. The first call returns 1,
     * and the counter lives only in memory.
     */
    @Synchronized
    fun nextId(tableId: Int) = ++lastId
}

class ChangeHistoryRepository {
    val entries = mutableListOf<ChangeHistoryEntry>()

    fun store(list: List<ChangeHistoryEntry>) = entries.addAll(list)
}

class ClassRepository(
    val authenticatedUser: UserIdAndPassword,
    val uidNumberMapper: UidNumberMapper,
    val schoolDb: RespectSchoolDatabase,
) {
    val primaryKeyGenerator = PrimaryKeyGenerator
    /**
     * Each instance has its own history list, so entries stored through one repository are not
     * visible through another.
     */
    val changeHistoryRepository = ChangeHistoryRepository()

    /**
     * The uid number comes from the class guid, so upserting the same guid again replaces the
     * stored row.
     */
    fun upsertClass(clazz: Clazz) = schoolDb.getClassEntityDao().upsert(clazz.asEntity(uidNumberMapper(clazz.guid)))
}

class PersonRepository(
    val authenticatedUser: UserIdAndPassword,
    val uidNumberMapper: UidNumberMapper,
    val schoolDb: RespectSchoolDatabase,
) {
    val primaryKeyGenerator = PrimaryKeyGenerator
    val changeHistoryRepository = ChangeHistoryRepository()
    val permissionChecker = PermissionChecker()

    fun upsertPerson(person: Person) = schoolDb.getPersonEntityDao().upsert(person.asEntity(uidNumberMapper(person.guid)))

    inner class PermissionChecker {
        /** True when the user's stored role grants permission and role is not higher than theirs. */
        fun hasPermission(guid: String, role: Role?, permission: Long): Boolean {
            // A missing person row, or a person with no roles, yields false.
            val own = schoolDb.getPersonEntityDao().findByUidNum(uidNumberMapper(authenticatedUser.guid))
                ?.person?.roleAsPerson() ?: return false
            // Roles compare by declaration order, so a TEACHER may act on TEACHER or STUDENT but
            // not on ADMIN; a null role always passes this part.
            return own.grants(permission) && (role == null || role >= own)
        }
    }
}
