package galrelia.io;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * A wrapper for an {@code InputStream}, which is extended only by a {@code byte[]} prefix preceding the wrapped
 * {@code InputStream}.
 * <p/>
 * Only {@link #read(byte[])} serves the prefix, which it finishes before reading from the underlying stream. All
 * other methods delegate to the underlying stream directly.
 */
public final class PrefixedInputStream
    extends InputStream
    {
    public final ByteBuffer prefixBuffer;
    public final InputStream delegate;

    /**
     * Set once read(byte[]) first reaches the delegate. Once true, the prefix is skipped even if
     * bytes remain.
     */
    public boolean prefixConsumed = false;


    /**
     * Constructs a new {@code PrefixedInputStream} wrapping another {@code InputStream}.
     *
     * @param prefixBytes
     *     The prefix; may be empty.
     *
     * @param delegate
     *     the underlying {@code InputStream} which this one is based on.
     */
    public PrefixedInputStream (final byte[] prefixBytes,
            final InputStream delegate)
        {
        super();

        // wrap does not copy, so changes to prefixBytes after construction show up in the served
        // prefix.
        this.prefixBuffer = ByteBuffer.wrap (prefixBytes);
        this.delegate = delegate;
        }


    @Override
    public final int available () throws IOException
        {
        // Does not count unread prefix bytes.
        return this.delegate.available();
        }

    @Override
    public final void close () throws IOException
        {
        this.delegate.close();
        }

    @Override
    public final boolean equals (final Object obj)
        {
        return this.delegate.equals (obj);
        }

    @Override
    public final int hashCode ()
        {
        return this.delegate.hashCode();
        }

    @Override
    public final synchronized void mark (final int readlimit)
        {
        this.delegate.mark (readlimit);
        }

    @Override
    public final boolean markSupported ()
        {
        return this.delegate.markSupported();
        }

    @Override
    public final int read () throws IOException
        {
        // Single-byte reads bypass the prefix and return the delegate's next byte even while
        // prefix bytes are pending.
        return this.delegate.read();
        }

    @Override
    public final int read (final byte[] b) throws IOException
        {
        final int n;
        if (!this.prefixConsumed && this.prefixBuffer.hasRemaining())
            {
            // A prefix read never adds delegate bytes. With 5 prefix bytes and an 8-byte array,
            // this returns 5 and the next call reads the delegate. An empty array returns 0 and
            // consumes nothing.
            n = Math.min (b.length, this.prefixBuffer.remaining());
            this.prefixBuffer.get (b, 0, n);
            }
        else
            {
            this.prefixConsumed = true;
            n = this.delegate.read (b);
            }

        return n;
        }

    @Override
    public final int read (final byte[] b, final int off, final int len) throws IOException
        {
        // Offset reads bypass the prefix as well.
        return this.delegate.read (b, off, len);
        }

    @Override
    public final synchronized void reset () throws IOException
        {
        this.delegate.reset();
        }

    @Override
    public final long skip (final long n) throws IOException
        {
        return this.delegate.skip (n);
        }

    @Override
    public final String toString ()
        {
        return this.delegate.toString();
        }
    }
