/*
 * An InputHandler over a byte array and an optional name, readable any number of times.
 */
package it.sellatec.ellips.capi.datahandlers.inputs;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * An input held in memory.
 */
public class ByteInputHandler implements InputHandler {

    private final byte[] data;
    private final String name;

    public ByteInputHandler(byte[] data, String name) {
        // The array is kept as given, so later changes the caller makes to it show up in streams
        // opened afterwards.
        this.data = data;
        this.name = name;
    }

    @Override
    public InputStream getInputAsNewStream() {
        // Each call returns a new stream starting at the first byte.
        return new ByteArrayInputStream(data);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void close() {
    }
}
