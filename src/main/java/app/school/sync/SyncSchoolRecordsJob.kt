/*
 * Stores classes and persons one record at a time, in a fixed order: a permission check, then a
 * comparison with the stored copy that writes a change history entry, then the upsert. A
 * ForbiddenException ends the loop, but records earlier in the list have already been upserted and
 * keep their history entries. Both functions use the receiving repository's schoolDb,
 * uidNumberMapper, primaryKeyGenerator and changeHistoryRepository.
 */
package app.school.sync

import exceptions.ForbiddenException
import ext.addChangeIfDifferent
import ext.roleAsPerson
import mapping.toEntities
import mapping.toModel
import model.ChangeHistoryChange
import model.ChangeHistoryEntry
import model.ChangeHistoryField
import model.ChangeHistoryTable
import model.Clazz
import model.Person
import permissions.Role

suspend fun ClassRepository.storeClasses(list: List<Clazz>) {

    for (clazz in list) {
        // Asks the DAO whether the authenticated user holds permission value 2L on this class,
        // before anything is written for it.
        val permission = schoolDb.getClassEntityDao().findPermission(
            uidNumberMapper(authenticatedUser.guid),
            uidNumberMapper(clazz.guid),
            2L
        )

        if (!permission.hasPermission) {
            throw ForbiddenException()
        }

        // One timestamp is taken per class and stamped on its history entry.
        val timeNow = System.currentTimeMillis()
        val existingClass = schoolDb.getClassEntityDao().findByUidNum(
            uidNumberMapper(clazz.guid)
        )

        // Record which fields changed compared to the stored class
        if (existingClass != null) {
            // The stored entities are converted back to a Clazz so that its fields can be compared
            // with the incoming model.
            val previousClass = existingClass.toEntities().toModel()
            val changes = ArrayList<ChangeHistoryChange>()
            addChangeIfDifferent(ChangeHistoryField.CLASS_TITLE, previousClass.title, clazz.title, changes)
            addChangeIfDifferent(ChangeHistoryField.CLASS_DESCRIPTION, previousClass.description,
                clazz.description, changes)
            addChangeIfDifferent(ChangeHistoryField.CLASS_STATUS, previousClass.status, clazz.status, changes)

            // A new class, with no stored row, or one whose title, description and status are all
            // unchanged, gets no history entry.
            if (changes.isNotEmpty()) {
                val changeHistoryEntry = ChangeHistoryEntry(
                    primaryKeyGenerator.nextId(8).toString(),
                    clazz.guid,
                    ChangeHistoryTable.CLASS,
                    timeNow,
                    authenticatedUser.guid,
                    changes
                )
                changeHistoryRepository.store(listOf(changeHistoryEntry))
            }
        }

        // The upsert runs for new and existing classes alike, after any history entry is stored.
        upsertClass(clazz)
    }
}

suspend fun PersonRepository.storePersons(list: List<Person>) {

    for (person in list) {
        val existingPerson = schoolDb.getPersonEntityDao().findByUidNum(
            uidNumberMapper(person.guid))?.toEntities()?.toModel()

        // For an existing person, the role cannot change and exactly one role is required; a
        // stored student re-sent with two roles is rejected. A new person skips this check.
        if (existingPerson != null &&
            (existingPerson.roleAsPerson() != person.roleAsPerson() || person.roles.size != 1)
        ) {
            throw ForbiddenException("Role cannot be changed, and must have one role")
        }

        // The check uses the target person's guid and role together with PERMISSION_PERSON_TO.
        if (!permissionChecker.hasPermission(person.guid, person.roleAsPerson(), Role.PERMISSION_PERSON_TO)) {
            throw ForbiddenException("Authenticated user does not have permission to store ${person.guid}")
        }

        val timeNow = System.currentTimeMillis()
        // The stored row is fetched again here for the field comparison.
        val storedPerson = schoolDb.getPersonEntityDao().findByUidNum(
            uidNumberMapper(person.guid)
        )

        // Record which fields changed compared to the stored person
        if (storedPerson != null) {
            val prevPerson = storedPerson.toEntities().toModel()
            val changes = ArrayList<ChangeHistoryChange>()
            addChangeIfDifferent(ChangeHistoryField.PERSON_GIVEN_NAME, prevPerson.givenName,
                person.givenName, changes)
            addChangeIfDifferent(ChangeHistoryField.PERSON_FAMILY_NAME, prevPerson.familyName,
                person.familyName, changes)
            addChangeIfDifferent(ChangeHistoryField.PERSON_MIDDLE_NAME, prevPerson.middleName,
                person.middleName, changes)
            addChangeIfDifferent(ChangeHistoryField.PERSON_USERNAME, prevPerson.username,
                person.username, changes)
            addChangeIfDifferent(ChangeHistoryField.PERSON_GENDER, prevPerson.gender, person.gender, changes)
            addChangeIfDifferent(ChangeHistoryField.PERSON_EMAIL, prevPerson.email, person.email, changes)
            addChangeIfDifferent(ChangeHistoryField.PERSON_PHONE_NUMBER, prevPerson.phoneNumber,
                person.phoneNumber, changes)
            addChangeIfDifferent(ChangeHistoryField.PERSON_DATE_OF_BIRTH, prevPerson.dateOfBirth,
                person.dateOfBirth, changes)

            // Only the eight fields compared above count as changes; roles are not recorded in the
            // history.
            if (changes.isNotEmpty()) {
                val changeHistoryEntry = ChangeHistoryEntry(
                    primaryKeyGenerator.nextId(31).toString(),
                    person.guid,
                    ChangeHistoryTable.PERSON,
                    timeNow,
                    authenticatedUser.guid,
                    changes
                )
                changeHistoryRepository.store(listOf(changeHistoryEntry))
            }
        }

        // The upsert happens after any history entry, for new and existing persons alike.
        upsertPerson(person)
    }

}
