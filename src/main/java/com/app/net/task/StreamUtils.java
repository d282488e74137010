package com.app.net.task;

import java.io.Closeable;
import java.io.IOException;

public class StreamUtils {

    /**
     * Closes the stream if there is one and ignores any error on closing.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
        }
    }
}
