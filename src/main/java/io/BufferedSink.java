/*
 * Combines Sink with WritableByteChannel and adds getBuffer plus typed writers. Each writer
 * returns a BufferedSink, so calls can chain. writeAll instead takes a whole Source and returns a
 * long.
 */
package io;

import java.nio.channels.WritableByteChannel;

public interface BufferedSink extends Sink, WritableByteChannel {
    Buffer getBuffer();

    BufferedSink emit();

    BufferedSink emitCompleteSegments();

    BufferedSink write(ByteString byteString);

    BufferedSink write(byte[] source);

    BufferedSink write(byte[] source, int offset, int byteCount);

    BufferedSink writeUtf8(String string);

    BufferedSink writeByte(int b);

    BufferedSink writeShort(int s);

    BufferedSink writeInt(int i);

    BufferedSink writeHexadecimalUnsignedLong(long v);

    BufferedSink writeDecimalLong(long v);

    @Override
    void flush();

    long writeAll(Source source);
}
