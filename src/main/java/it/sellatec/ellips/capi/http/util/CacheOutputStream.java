/*
 * A ByteArrayOutputStream whose written bytes can be read back as an input stream.
 */
package it.sellatec.ellips.capi.http.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Keeps in memory what is written, to read it back.
 */
public class CacheOutputStream extends ByteArrayOutputStream {

    public CacheOutputStream() {
        super();
    }

    public CacheOutputStream(int initialSize) {
        super(initialSize);
    }

    /**
     * @param close whether to close this stream first
     * @return everything written so far
     */
    public InputStream getCache(boolean close) throws IOException {
        // Closing a ByteArrayOutputStream has no effect on its buffer, so the cache is the same
        // with or without closing.
        if (close) {
            close();
        }
        // toByteArray copies the buffer, so the returned stream is a snapshot; bytes written later
        // do not appear in it.
        return new ByteArrayInputStream(toByteArray());
    }

    public InputStream getCache() throws IOException {
        return getCache(true);
    }
}
