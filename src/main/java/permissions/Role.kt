/*
 * Each role holds a bit mask, and grants is true when any requested bit is set: TEACHER grants 1,
 * STUDENT nothing.
 */
package permissions

/** The roles, highest first, with the permission bits each grants; bit 2 is the class permission. */
enum class Role(private val permissions: Long) {
    ADMIN(3L), TEACHER(3L), STUDENT(0L);

    fun grants(permission: Long) = permissions and permission != 0L

    companion object {
        const val PERMISSION_PERSON_TO = 1L
    }
}
