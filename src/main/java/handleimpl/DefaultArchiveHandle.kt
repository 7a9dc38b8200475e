/*
 * Holds an opened archive's options, which may be null, its path and its file source.
 */
package handleimpl

import archive.ArchiveSource

import config.archive.ArchiveOptions

import handle.api.ArchiveHandle

class DefaultArchiveHandle(
    val options: ArchiveOptions?,
    val archiveFilePath: String,
    val source: ArchiveSource,
) : ArchiveHandle
