/*
 * Tests that ParserUtils.parseDoc reads inputs that carry no signature, a plain text file and a
 * zip with no ASiC mimetype, as unsigned documents whose id is the input's file name. All four
 * trailing arguments are null.
 */
package zalmeno.validator.parser.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import zalmeno.validator.bean.ParsedTransientDocument;

import it.sellatec.ellips.capi.asic.TestZips;
import it.sellatec.ellips.capi.datahandlers.inputs.ByteInputHandler;
import it.sellatec.ellips.capi.datahandlers.inputs.FileInputHandler;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ParserUtilsUnsignedTest {

    @Test
    void unsignedInputsGiveUnsignedDocuments(@TempDir Path dir) throws Exception {
        Path text = Files.write(dir.resolve("note.txt"), "just text".getBytes());
        // The id is taken from the file handler's name, note.txt, not from its full path.
        ParsedTransientDocument doc = ParserUtils.parseDoc(new FileInputHandler(text.toFile()), null, null, null, null);
        assertFalse(doc.isSigned());
        assertEquals("note.txt", doc.getId());

        // A zip with only a.txt and no mimetype entry, so it yields no signature and keeps
        // plain.zip, the byte handler's name, as its id.
        ByteInputHandler zip = new ByteInputHandler(TestZips.zip("a.txt", "a"), "plain.zip");
        ParsedTransientDocument zipDoc = ParserUtils.parseDoc(zip, null, null, null, null);
        assertFalse(zipDoc.isSigned());
        assertEquals("plain.zip", zipDoc.getId());
    }
}
