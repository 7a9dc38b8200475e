/*
 * Declares the symlink, deletion, locking and directory calls used for alias links. Calls that
 * reach the system report failure as ErrnoException or IOException, the others through their
 * return values.
 */
package links.alias.api;

import android.system.ErrnoException;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

/**
 * The file operations used to keep alias links to plugin files.
 */
public interface AliasOperations {
  void createSymlink(File alias, File target) throws ErrnoException, IOException;

  boolean deleteFile(File file);

  Closeable lockFile(File lockFile) throws ErrnoException, IOException;

  boolean isSymlink(File file);

  void createDirectories(File directory) throws IOException;

  File[] listFiles(File directory) throws IOException;

  File readSymlink(File link);
}
