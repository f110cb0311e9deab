/*
 * A helper for copying one stream into another.
 */
package it.sellatec.ellips.capi.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers.
 */
public class Util {

    /**
     * Copies the input to its end into the output; neither stream is closed.
     */
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        // Reads until end of stream and writes everything it reads; both streams stay open, and
        // the caller closes them.
        in.transferTo(out);
    }
}
