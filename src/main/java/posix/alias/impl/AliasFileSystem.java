/*
 * Singleton that performs alias operations on the local file system through Android's Os calls:
 * making and reading symbolic links, deleting files, creating and listing directories, and taking
 * exclusive file locks. Each method first checks its arguments for null. Errors from lstat and
 * readlink become false or null, while other failures surface as ErrnoException or IOException.
 */
package posix.alias.impl;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import links.alias.api.AliasOperations;

import checks.Checks;

import locking.FileLockHandle;

import java.io.Closeable;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileLock;

public final class AliasFileSystem implements AliasOperations {
  public static final AliasFileSystem INSTANCE = new AliasFileSystem();

  private AliasFileSystem() {}

  @Override
  public void createSymlink(File alias, File target) throws ErrnoException, IOException {
    Checks.checkNotNull("alias", alias);
    Checks.checkNotNull("target", target);
    // The target is canonicalized, so the link stores a resolved absolute path, while the alias
    // path is only made absolute and is not resolved.
    Os.symlink(target.getCanonicalPath(), alias.getAbsolutePath());
  }

  @Override
  public boolean deleteFile(File file) {
    Checks.checkNotNull("file", file);
    return file.delete();
  }

  @Override
  public Closeable lockFile(File lockFile) throws ErrnoException, IOException {
    Checks.checkNotNull("lockFile", lockFile);

    // O_NOFOLLOW makes open fail when the lock path is a symbolic link. A missing file is created
    // with owner-only read and write.
    FileDescriptor fd =
        Os.open(
            lockFile.getAbsolutePath(),
            OsConstants.O_CREAT | OsConstants.O_RDWR | OsConstants.O_NOFOLLOW,
            0600);
    FileOutputStream output = new FileOutputStream(fd);
    try {
      // lock() blocks until it holds an exclusive lock on the whole file. On failure the stream is
      // closed, which also closes the descriptor, before the error is rethrown.
      FileLock lock = output.getChannel().lock();
      return new FileLockHandle(lock, output);
    } catch (Exception e) {
      output.close();
      throw e;
    }
  }

  @Override
  public boolean isSymlink(File file) {
    Checks.checkNotNull("file", file);
    try {
      // lstat reads the link itself rather than its target, so any errno, including a missing
      // file, gives false.
      return OsConstants.S_ISLNK(Os.lstat(file.getAbsolutePath()).st_mode);
    } catch (ErrnoException e) {
      return false;
    }
  }

  @Override
  public void createDirectories(File directory) throws IOException {
    Checks.checkNotNull("directory", directory);
    // An existing path skips mkdirs, so the second check catches a plain file that already holds
    // the name.
    if (!directory.exists() && !directory.mkdirs()) {
      throw new IOException(
          Checks.concat("Unable to create alias directory: ", directory.getAbsolutePath()));
    }
    if (!directory.isDirectory()) {
      throw new IOException(
          Checks.concat("Unable to create alias directory: ", directory.getAbsolutePath()));
    }
  }

  @Override
  public File[] listFiles(File directory) throws IOException {
    Checks.checkNotNull("directory", directory);
    // File.listFiles returns null instead of throwing when the path is not a readable directory.
    File[] children = directory.listFiles();
    if (children == null) {
      throw new IOException(
          Checks.concat("Unable to list alias directory: ", directory.getAbsolutePath()));
    }
    return children;
  }

  @Override
  public File readSymlink(File link) {
    Checks.checkNotNull("alias", link);
    try {
      return new File(Os.readlink(link.getAbsolutePath()));
    } catch (ErrnoException e) {
      return null;
    }
  }
}
