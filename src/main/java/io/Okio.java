/*
 * Static facade that only forwards calls: blackhole and the two buffer overloads go to RealOkio,
 * and every file, stream and socket factory, plus isAndroidGetsocknameError, goes to JvmOkio with
 * its arguments unchanged. Passing a raw Source or Sink to buffer yields the BufferedSource or
 * BufferedSink variant.
 */
package io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public abstract class Okio {
    public static final Sink blackhole() {
        return RealOkio.blackhole();
    }

    public static final BufferedSource buffer(Source source) {
        return RealOkio.buffer(source);
    }

    public static final BufferedSink buffer(Sink sink) {
        return RealOkio.buffer(sink);
    }

    public static final Sink sink(File file) {
        return JvmOkio.sink(file);
    }

    public static final boolean isAndroidGetsocknameError(AssertionError e) {
        return JvmOkio.isAndroidGetsocknameError(e);
    }

    public static final Sink sink(OutputStream outputStream) {
        return JvmOkio.sink(outputStream);
    }

    /**
     * Only the socket factories and the append-mode file sinks declare checked exceptions;
     * source(File) and sink(File) declare none.
     */
    public static final Sink sink(Socket socket) throws IOException {
        return JvmOkio.sink(socket);
    }

    public static final Sink sink(File file, boolean append) throws FileNotFoundException {
        return JvmOkio.sink(file, append);
    }

    /**
     * Unlike its neighbours this overload is not final; defaultsMask and extra are passed straight
     * through to JvmOkio.
     */
    public static Sink sink(File file, boolean append, int defaultsMask, Object extra) throws FileNotFoundException {
        return JvmOkio.sink(file, append, defaultsMask, extra);
    }

    public static final Source source(File file) {
        return JvmOkio.source(file);
    }

    public static final Source source(InputStream inputStream) {
        return JvmOkio.source(inputStream);
    }

    public static final Source source(Socket socket) throws IOException {
        return JvmOkio.source(socket);
    }
}
