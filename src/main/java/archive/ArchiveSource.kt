package archive

import java.io.File

import links.alias.api.AliasOperations

/**
 * An archive file and the file operations used on it.
 */
class ArchiveSource(val archive: File, val files: AliasOperations)
