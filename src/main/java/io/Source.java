/*
 * Declares a byte origin reading into a Buffer; only close declares IOException.
 */
package io;

import java.io.Closeable;
import java.io.IOException;

public interface Source extends Closeable {
    long read(Buffer sink, long byteCount);

    Timeout timeout();

    @Override
    void close() throws IOException;
}
