/*
 * A named document whose content can be streamed again from the start as many times as needed.
 */
package it.sellatec.ellips.capi.datahandlers.inputs;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * A named document that can be read any number of times.
 */
public interface InputHandler extends Closeable {

    /**
     * @return a fresh stream over the whole content, on every call
     */
    InputStream getInputAsNewStream() throws IOException;

    /**
     * Used to identify the document, for example as a reference id; it may be null for in-memory
     * inputs built without a name.
     */
    String getName();
}
