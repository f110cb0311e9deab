/*
 * A fluent builder that turns a file, a byte array or an input stream into an InputHandler, and an
 * output stream into an OutputHandler. Each get() call returns a fresh builder, and the setters
 * only record values until buildInput or buildOutput runs. A file input is read lazily from disk,
 * while bytes and streams end up held in memory.
 */
package it.sellatec.ellips.capi.datahandlers.builders;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.datahandlers.inputs.ByteInputHandler;
import it.sellatec.ellips.capi.datahandlers.inputs.FileInputHandler;
import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.datahandlers.outputs.OutputHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

/**
 * Fluent builder of input and output handlers. A file gives a file-backed input; bytes or a
 * stream give an input in memory, the stream being read to its end when the input is built.
 */
public class DataHandlerBuilder {

    private InputStream inputStream;
    private byte[] bytes;
    private File file;
    private String name;
    private OutputStream outputStream;

    public static DataHandlerBuilder get() {
        return new DataHandlerBuilder();
    }

    public DataHandlerBuilder setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
        return this;
    }

    public DataHandlerBuilder setBytes(byte[] bytes) {
        this.bytes = bytes;
        return this;
    }

    public DataHandlerBuilder setFile(File file) {
        this.file = file;
        return this;
    }

    public DataHandlerBuilder setName(String name) {
        this.name = name;
        return this;
    }

    public DataHandlerBuilder setOutputStream(OutputStream outputStream) {
        this.outputStream = outputStream;
        return this;
    }

    public InputHandler buildInput() throws IOException, CapiException, URISyntaxException, KeyManagementException,
            KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        // Sources are tried in a fixed order (file, then bytes, then stream), so when several are
        // set the first one wins. The name is used only for bytes and stream inputs, because a
        // file input is named after its file.
        if (file != null) {
            // A missing file fails here at build time rather than on the first read.
            if (!file.exists()) {
                throw new FileNotFoundException(file.getPath());
            }
            return new FileInputHandler(file);
        }
        if (bytes != null) {
            return new ByteInputHandler(bytes, name);
        }
        if (inputStream != null) {
            // The stream is read to its end now but not closed; whoever opened it closes it.
            return new ByteInputHandler(inputStream.readAllBytes(), name);
        }
        // Code 1002 means no source was set.
        throw new CapiException("No input has been set.", 1002);
    }

    public OutputHandler buildOutput() {
        // The stream is captured at build time, so a later setOutputStream call does not affect
        // this handler.
        final OutputStream out = outputStream;
        return new OutputHandler() {
            @Override
            public OutputStream getAsOutputStream() {
                return out;
            }

            // Closing the handler only flushes and leaves the stream open; its creator closes it,
            // as SignFiles does with try-with-resources.
            @Override
            public void close() throws IOException {
                out.flush();
            }
        };
    }
}
