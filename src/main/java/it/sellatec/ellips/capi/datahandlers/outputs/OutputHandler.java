/*
 * The destination of generated output, exposed as a stream; what closing the handler does is left
 * to each implementation.
 */
package it.sellatec.ellips.capi.datahandlers.outputs;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Where a result is written.
 */
public interface OutputHandler extends Closeable {

    OutputStream getAsOutputStream() throws IOException;
}
