/*
 * Exception for refused operations, with Forbidden as the default message.
 */
package exceptions

class ForbiddenException(message: String = "Forbidden") : Exception(message)
