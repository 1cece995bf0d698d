/*
 * Identifies the authenticated user by guid alone.
 */
package shared

/** Passed along; nothing reads it yet. */
class DataLoadParams

class UserIdAndPassword(val guid: String)
