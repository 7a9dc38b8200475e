package config.archive

/**
 * Options for opening an archive.
 */
class ArchiveOptions
