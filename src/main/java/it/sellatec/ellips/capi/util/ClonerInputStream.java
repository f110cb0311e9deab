/*
 * Tees a stream: each byte a caller reads is also written to the copy, in read order.
 */
package it.sellatec.ellips.capi.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes every byte read from the wrapped stream to a copy. Closing closes the wrapped stream
 * only.
 */
public class ClonerInputStream extends FilterInputStream {

    private final OutputStream copy;

    public ClonerInputStream(InputStream in, OutputStream copy) {
        super(in);
        this.copy = copy;
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        // A value of -1 marks the end of the stream and is not written to the copy.
        if (b >= 0) {
            copy.write(b);
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        // FilterInputStream's read(byte[]) ends here too, so those reads are copied as well; -1
        // and zero-length reads write nothing.
        int n = super.read(b, off, len);
        if (n > 0) {
            copy.write(b, off, n);
        }
        return n;
    }
}
