/*
 * Tests that AsicEventFileSelector returns an input handler that reads the file it was given, and
 * returns null when built with no file or with a path that does not exist.
 */
package it.sellatec.ellips.capi.asic.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AsicEventFileSelectorTest {

    @Test
    void handsTheManifestFileToTheParser(@TempDir Path dir) throws Exception {
        Path manifest = Files.write(dir.resolve("ASiCManifest1.xml"), "<m/>".getBytes());
        InputHandler handler = new AsicEventFileSelector(manifest.toFile()).selectHandler();
        // Try-with-resources closes the stream once its bytes have been read.
        try (InputStream in = handler.getInputAsNewStream()) {
            assertArrayEquals("<m/>".getBytes(), in.readAllBytes());
        }

        assertNull(new AsicEventFileSelector().selectHandler());
        // Nothing is written at missing.xml, so that file does not exist in the temporary
        // directory.
        assertNull(new AsicEventFileSelector(dir.resolve("missing.xml").toFile()).selectHandler());
    }
}
