/*
 * Calls ResourceLoader, AliasFileSystem and other small helpers directly, the way a host would.
 * archive writes a three-byte file as the plugin archive. The tests check that the alias key
 * follows the archive's contents and the configuration, that resources load from the archive, that
 * a mixed set falls back to a second Resources, and that the archive handle is built. The
 * file-system checks cover directories, listing, locks and deletion. The utilities test checks
 * suppressed close failures, the reflective allocator, log-file name matching and a stream read
 * behind a prefix.
 */
package plugin

import android.content.res.Configuration
import android.content.res.Resources
import android.os.Looper

import com.CakaYuka.R

import galrelia.io.PrefixedInputStream

import handleimpl.DefaultArchiveHandle

import logging.LogFileFilter

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import plugin.resources.ResourceLoader

import posix.alias.impl.AliasFileSystem

import ralvonix.alloc.ReflectiveUnsafeAllocator

import streams.Closeables

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile

/** Plugin resources and files, and the small utilities, called as a host calls them. */
@RunWith(RobolectricTestRunner::class)
class PluginFilesTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Rewritten on every call, so each test starts from the same three bytes.
     */
    private fun archive() = File(app.filesDir, "plugin.apk").apply { writeBytes(byteArrayOf(1, 2, 3)) }

    @Test
    fun aliasKeyFollowsArchiveAndConfig() {
        val path = archive().path
        val portrait = Configuration().apply { orientation = Configuration.ORIENTATION_PORTRAIT }
        val key = ResourceLoader.computeAliasKeyStatic(app, portrait, path)
        // The same archive and configuration always give the same key.
        assertArrayEquals(key, ResourceLoader.computeAliasKeyStatic(app, portrait, path))
        val landscape = Configuration().apply { orientation = Configuration.ORIENTATION_LANDSCAPE }
        assertFalse(key.contentEquals(ResourceLoader.computeAliasKeyStatic(app, landscape, path)))
        File(path).appendBytes(byteArrayOf(4))
        // Appending one byte to the archive changes the key, so the key depends on the file's
        // contents.
        assertFalse(key.contentEquals(ResourceLoader.computeAliasKeyStatic(app, portrait, path)))

        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).use {
            ResourceLoader.writeNullableStringStatic(it, null)
            ResourceLoader.writeNullableStringStatic(it, "é")
        }
        // null is written as the int -1, four 0xFF bytes. "é" is written as the length 2 and then
        // its UTF-8 bytes C3 A9, so the length counts bytes, not characters.
        assertArrayEquals(byteArrayOf(-1, -1, -1, -1, 0, 0, 0, 2, 0xC3.toByte(), 0xA9.toByte()), bytes.toByteArray())
    }

    @Test
    fun pluginResourcesLoad() {
        val path = archive().path
        var loaded: Resources? = null
        // loadArchive runs on a worker while this thread keeps running the main looper, so any
        // work it passes to the main thread can finish; join(10) limits each wait.
        val worker = Thread { loaded = ResourceLoader.loadArchive(path, app) }.apply { start() }
        while (worker.isAlive) {
            shadowOf(Looper.getMainLooper()).idle()
            worker.join(10)
        }
        // The loaded resources answer the app's own string id.
        assertEquals("CakaYuka", loaded!!.getString(R.string.app_name))
        assertNotNull(ResourceLoader.loadPluginResourcesStatic(path, app, null, path))
        val config = Configuration(app.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE }
        assertEquals(Configuration.ORIENTATION_LANDSCAPE,
            ResourceLoader.loadPluginResourcesStatic(path, app, config, path).configuration.orientation)

        // The system's resources stand for an archive that lacks the app's ids.
        val mixed = ResourceLoader.createMixedResourcesStatic(path, path, app, null, Resources.getSystem())
        assertEquals("CakaYuka", mixed.getString(R.string.app_name))
        // An id missing from the archive falls back to the second Resources.
        assertEquals(Resources.getSystem().getString(android.R.string.ok), mixed.getString(android.R.string.ok))

        val handle = ResourceLoader.createArchiveHandle(path) as DefaultArchiveHandle
        assertEquals(path, handle.archiveFilePath)
        assertEquals(File(path), handle.source.archive)
        // The handle's file operations go through the shared AliasFileSystem instance.
        assertSame(AliasFileSystem.INSTANCE, handle.source.files)
    }

    @Test
    fun aliasFileSystemWorksOnFiles() {
        val files = AliasFileSystem.INSTANCE
        val nested = File(app.filesDir, "a/b")
        // Missing parents are created as well.
        files.createDirectories(nested)
        assertTrue(nested.isDirectory)
        val plain = File(nested, "plain").apply { writeText("x") }
        try {
            // Creating directories where a plain file already exists throws IOException.
            files.createDirectories(plain)
            fail()
        } catch (expected: IOException) {
        }
        assertEquals(listOf(plain), files.listFiles(nested).toList())
        try {
            // Listing a directory that does not exist throws IOException rather than returning
            // null or an empty list.
            files.listFiles(File(nested, "missing"))
            fail()
        } catch (expected: IOException) {
        }

        // Robolectric's android.system.Os cannot tell a link: its lstat follows the link (and it
        // has no symlink or readlink), so only the plain-file side is checked here.
        assertFalse(files.isSymlink(plain))

        val lockFile = File(nested, "lock")
        // The lock is taken and at once released by close.
        files.lockFile(lockFile).close()
        // A lock this JVM still held would make tryLock on an overlapping region throw, so getting
        // a lock here proves close released it.
        RandomAccessFile(lockFile, "rw").use { assertNotNull(it.channel.tryLock()) }

        assertTrue(files.deleteFile(plain))
        assertFalse(plain.exists())
    }

    @Test
    fun utilities() {
        val cause = IllegalStateException("cause")
        val failure = IOException("close")
        val failing = Closeable { throw failure }
        // The close failure is added to the cause's suppressed list and not thrown.
        Closeables.closeWithSuppressed(failing, cause)
        assertSame(failure, cause.suppressed.single())
        try {
            // With no cause, the close failure is thrown.
            Closeables.closeWithSuppressed(failing, null)
            fail()
        } catch (expected: IOException) {
        }

        // The allocator is given a static method that takes a Class and an int, plus the int 7;
        // newInstance passes the class and 7 to it and returns what it returns.
        val allocator = ReflectiveUnsafeAllocator(PluginFilesTest::class.java.getMethod("make", Class::class.java, Int::class.java), 7)
        assertEquals("java.lang.StringBuilder#7", allocator.newInstance(StringBuilder::class.java))
        // An interface and an abstract class are both rejected with an AssertionError whose
        // message ends with the class name.
        for (type in listOf(Runnable::class.java, AbstractList::class.java)) {
            try {
                allocator.newInstance(type)
                fail()
            } catch (expected: AssertionError) {
                assertTrue(expected.message!!.endsWith(type.name))
            }
        }

        val names = arrayOf("host.log", "host.log.1", "host.log.12", "notes.txt", "host.logs")
        val dir = File(app.filesDir, "logs")
        // With 0 only the base name matches; with 1 only names with a numeric suffix of any length
        // match. "notes.txt" and "host.logs" never match.
        assertEquals(listOf("host.log"), names.filter { LogFileFilter(0).accept(dir, it) })
        assertEquals(listOf("host.log.1", "host.log.12"), names.filter { LogFileFilter(1).accept(dir, it) })

        val prefixed = PrefixedInputStream(byteArrayOf(1, 2), ByteArrayInputStream(byteArrayOf(3, 4, 5)))
        val buffer = ByteArray(8)
        // The first read returns only the two prefix bytes even though the buffer holds 8; the
        // next read returns the stream's three bytes.
        assertEquals(2, prefixed.read(buffer))
        assertEquals(3, prefixed.read(buffer))
        assertArrayEquals(byteArrayOf(3, 4, 5), buffer.copyOf(3))
    }

    /**
     * make returns the class name and tag joined by "#", so the allocator's result shows exactly
     * which arguments it passed.
     */
    companion object {
        /** A static (Class, int) factory, as ReflectiveUnsafeAllocator calls one. */
        @JvmStatic
        fun make(type: Class<*>, tag: Int): Any = "${type.name}#$tag"
    }
}
