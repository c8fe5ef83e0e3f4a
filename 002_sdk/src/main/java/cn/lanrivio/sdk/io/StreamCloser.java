/*
 * Closes a stream and ignores the IOException of close, for finally-style cleanup.
 */
package cn.lanrivio.sdk.io;

import java.io.Closeable;
import java.io.IOException;

public final class StreamCloser {
    private StreamCloser() {}

    public static void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
