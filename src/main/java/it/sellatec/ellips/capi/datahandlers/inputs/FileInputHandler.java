/*
 * An InputHandler that rereads a file from disk on each request and takes its name from the file.
 */
package it.sellatec.ellips.capi.datahandlers.inputs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input read from a file, named after the file.
 */
public class FileInputHandler implements InputHandler {

    private final File file;

    public FileInputHandler(File file) {
        this.file = file;
    }

    @Override
    public InputStream getInputAsNewStream() throws IOException {
        // Each call opens the file anew; the caller must close the returned stream.
        return new FileInputStream(file);
    }

    @Override
    public String getName() {
        // Only the last path element, for example "a.pdf" for "docs/a.pdf"; CadesParserBuilder
        // matches on this name and CadesParser records it as a reference id.
        return file.getName();
    }

    @Override
    public void close() {
    }
}
