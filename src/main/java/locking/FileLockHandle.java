package locking;

import java.io.Closeable;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileLock;

/**
 * Holds a file lock and the stream it was taken on; closing releases the lock, then the stream.
 */
public final class FileLockHandle implements Closeable {
  public final FileLock lock;
  public final FileOutputStream output;

  public FileLockHandle(FileLock lock, FileOutputStream output) {
    this.lock = lock;
    this.output = output;
  }

  @Override
  public void close() throws IOException {
    try {
      lock.release();
    } finally {
      output.close();
    }
  }
}
