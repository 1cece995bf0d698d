/*
 * Converts models to database entities under a uid number the caller supplies, and converts them
 * back. The wrappers hold the model itself, so a round trip returns the same instance.
 */
package mapping

import model.Clazz
import model.Person
import model.SchoolApp
import world.respect.datalayer.db.*

fun SchoolApp.asEntity(uidNum: Long) = SchoolAppEntity(uidNum, this)

fun SchoolAppEntity.asExternalModel() = schoolApp

fun Clazz.asEntity(uidNum: Long) = ClassEntity(uidNum, this)

fun ClassEntity.toEntities() = ClassEntities(this)

fun ClassEntities.toModel() = classEntity.clazz

fun Person.asEntity(uidNum: Long) = PersonEntity(uidNum, this)

fun PersonEntity.toEntities() = PersonEntities(this)

fun PersonEntities.toModel() = personEntity.person
