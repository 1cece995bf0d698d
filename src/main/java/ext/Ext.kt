/*
 * Helpers for the repositories: a transaction wrapper over the database mutex, change-diff
 * recording, and a person's role. A Mutex is not reentrant, so a nested withDoorTransactionAsync
 * call would suspend forever.
 */
package ext

import kotlinx.coroutines.sync.withLock
import model.ChangeHistoryChange
import model.ChangeHistoryField
import model.Person
import world.respect.datalayer.db.RespectSchoolDatabase

/** Runs block holding the transaction mutex, so transactions never interleave. */
suspend fun <R> RespectSchoolDatabase.withDoorTransactionAsync(block: suspend () -> R): R =
    transactionMutex.withLock { block() }

/** Adds the change, values as text, when they differ. */
fun addChangeIfDifferent(field: ChangeHistoryField, old: Any?, new: Any?, changes: MutableList<ChangeHistoryChange>) {
    // Compares with equals, so old null and new "x" adds a change from null to "x", while equal
    // values add nothing.
    if (old != new) changes += ChangeHistoryChange(field, old?.toString(), new?.toString())
}

/**
 * Only the first role counts, and a person with no roles gets null.
 */
fun Person.roleAsPerson() = roles.firstOrNull()
