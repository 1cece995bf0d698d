/*
 * Models for school apps, classes, persons and change history. As data classes they compare by all
 * their fields and copy with changes, which the change diff and the tests rely on.
 */
package model

import permissions.Role

enum class Status { ACTIVE, DELETED }

/**
 * status defaults to ACTIVE, and DELETED apps are left out of list queries unless includeDeleted
 * is set.
 */
data class SchoolApp(val id: String, val status: Status = Status.ACTIVE)

data class Clazz(val guid: String, val title: String, val description: String? = null, val status: Status = Status.ACTIVE)

/**
 * roles has no default, so callers must pass it by name. An empty list leaves the person without
 * any role.
 */
data class Person(
    val guid: String, val givenName: String, val familyName: String, val middleName: String? = null,
    val username: String? = null, val gender: String? = null, val email: String? = null,
    val phoneNumber: String? = null, val dateOfBirth: String? = null, val roles: List<Role>,
)

enum class ChangeHistoryTable { CLASS, PERSON }

enum class ChangeHistoryField {
    CLASS_TITLE, CLASS_DESCRIPTION, CLASS_STATUS, PERSON_GIVEN_NAME, PERSON_FAMILY_NAME, PERSON_MIDDLE_NAME,
    PERSON_USERNAME, PERSON_GENDER, PERSON_EMAIL, PERSON_PHONE_NUMBER, PERSON_DATE_OF_BIRTH,
}

data class ChangeHistoryChange(val field: ChangeHistoryField, val oldValue: String?, val newValue: String?)

/**
 * entityGuid names the changed row and whoGuid the user who changed it; changes holds one entry
 * per field.
 */
data class ChangeHistoryEntry(
    val guid: String, val entityGuid: String, val table: ChangeHistoryTable, val timestamp: Long,
    val whoGuid: String, val changes: List<ChangeHistoryChange>,
)
