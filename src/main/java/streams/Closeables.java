/*
 * Closes a resource while an earlier failure is pending, attaching any close error to that failure
 * as suppressed.
 */
package streams;

import java.io.Closeable;
import java.io.IOException;

import errors.suppress.SuppressionHooks;

public final class Closeables {
  public static final void closeWithSuppressed(Closeable closeable, Throwable cause) throws IOException {
    if (closeable == null) {
      return;
    } else if (cause == null) {
      closeable.close();
    } else {
      // With a cause, a close error is never thrown, and the same throwable is not attached to
      // itself.
      try {
        closeable.close();
      } catch (Throwable throwable) {
        if(cause != throwable) {
          SuppressionHooks.INSTANCE.addSuppressed(cause, throwable);
        }
      }
    }
  }
}
