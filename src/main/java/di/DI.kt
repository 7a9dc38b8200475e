package di

/**
 * The object every plugin delegate is built with.
 */
open class DI
