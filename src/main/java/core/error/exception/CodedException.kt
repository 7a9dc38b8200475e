package core.error.exception

/**
 * A failure that carries a code naming the step that failed.
 */
class CodedException(val code: String, cause: Throwable) : RuntimeException(code, cause)
