package handle.api

/**
 * An opened plugin archive.
 */
interface ArchiveHandle
