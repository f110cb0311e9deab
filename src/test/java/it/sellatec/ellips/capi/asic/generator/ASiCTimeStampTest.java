/*
 * Tests that ASiC containers whose signature type is a time stamp are generated with the expected
 * entries and read back as signed. One in-process time-stamping client is built once before all
 * tests and shared through the static tsa field, which entry places in each file's options.
 * TestZips.generate writes the zip bytes, and both ASiCInternalParser (through parse) and
 * ParserUtils.parseDoc read them back. The tests cover a simple container, an extended one whose
 * per-file digests are checked again after one entry is tampered with, and the error raised when
 * no time stamp client is available.
 */
package it.sellatec.ellips.capi.asic.generator;

import static it.sellatec.ellips.capi.asic.TestZips.entries;
import static it.sellatec.ellips.capi.asic.TestZips.generate;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import zalmeno.validator.bean.ParsedTransientDocument;
import zalmeno.validator.constants.ContainerFormat;
import zalmeno.validator.parser.utils.ParserUtils;

import it.sellatec.ellips.capi.asic.ASiCFormat;
import it.sellatec.ellips.capi.asic.ASiCSignatureType;
import it.sellatec.ellips.capi.asic.TestZips;
import it.sellatec.ellips.capi.asic.envelope.ASiCEContainer;
import it.sellatec.ellips.capi.asic.envelope.ASiCSContainer;
import it.sellatec.ellips.capi.asic.parser.ASiCInternalParser;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.datahandlers.inputs.ByteInputHandler;
import it.sellatec.ellips.capi.signature.DigestAlgorithm;
import it.sellatec.ellips.capi.signature.InProcessTSAClient;
import it.sellatec.ellips.capi.signature.SignatureOptions;
import it.sellatec.ellips.capi.signature.TimeStampOptions;

import java.util.List;
import java.util.TimeZone;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ASiCTimeStampTest {

    /**
     * Set once in authority before any test runs; every test that stamps passes this same options
     * object to its entries.
     */
    private static TimeStampOptions tsa;

    @BeforeAll
    static void authority() throws Exception {
        tsa = new TimeStampOptions();
        // Without a client set here, generation fails with code 1002, as the last test asserts.
        tsa.setTSAClient(new InProcessTSAClient());
    }

    /**
     * Builds options for one entry whose bytes are "content of " plus the name, for example
     * "content of doc.txt" for doc.txt; the name also becomes the entry's name in the zip, as the
     * entry lists asserted below show. Passing null for timeStamp gives options with no time stamp
     * settings, which the last test relies on.
     */
    private static SignatureOptions entry(String name, TimeStampOptions timeStamp) {
        SignatureOptions options = new SignatureOptions();
        options.setInput(new ByteInputHandler(("content of " + name).getBytes(), name));
        options.setTimeStampOptions(timeStamp);
        return options;
    }

    /**
     * The parser gets null as its first argument and the default time zone; the name's extension
     * (.asics or .asice) travels with the bytes, and callers cast the result to the container
     * class that matches it.
     */
    private static Object parse(byte[] zip, String name) throws CapiException {
        return new ASiCInternalParser(null, TimeZone.getDefault()).parse(new ByteInputHandler(zip, name));
    }

    @Test
    void simpleTimeStampedContainer() throws Exception {
        byte[] zip = generate(ASiCFormat.SIMPLE, ASiCSignatureType.TIMESTAMP, entry("doc.txt", tsa));
        // List.copyOf keeps the key set's iteration order, and List equality is ordered, so this
        // checks the exact order: mimetype first, then the content file, then the token.
        assertEquals(List.of("mimetype", "doc.txt", "META-INF/timestamp.tst"), List.copyOf(entries(zip).keySet()));

        ASiCSContainer container = (ASiCSContainer) parse(zip, "c.asics");
        assertTrue(container.getTimestampTransientDocument().isSigned());
        assertTrue(container.getTimestampTransientDocument().getSignerInfo().get(0).isSignatureValid());

        // A second reading path through the generic document parser, which must also see the
        // container as signed and report ASIC as its first signer's container format.
        ParsedTransientDocument doc = ParserUtils.parseDoc(new ByteInputHandler(zip, "c.asics"), null, null, null, null);
        assertTrue(doc.isSigned());
        assertEquals(ContainerFormat.ASIC, doc.getSignerInfo().get(0).getContainerFormat());
    }

    @Test
    void extendedTimeStampedContainerChecksEachDigest() throws Exception {
        SignatureOptions a = entry("a.txt", tsa);
        // Only a.txt is switched to SHA-512 while b.txt keeps its options' default, so the two
        // manifest references can use different digests and each must verify on its own.
        a.setDigestAlgorithm(DigestAlgorithm.SHA512);
        byte[] zip = generate(ASiCFormat.EXTENDED, ASiCSignatureType.TIMESTAMP, a, entry("b.txt", tsa));
        // containsAll instead of an exact list, so mimetype, the content files and any other
        // entries are not constrained here.
        assertTrue(entries(zip).keySet().containsAll(List.of("META-INF/ASiCManifest1.xml", "META-INF/timestamp.tst")));

        ASiCEContainer container = (ASiCEContainer) parse(zip, "c.asice");
        assertTrue(container.getSignedDocs().containsAll(List.of("a.txt", "b.txt")));
        assertTrue(container.getHashVerified("a.txt"));
        assertTrue(container.getHashVerified("b.txt"));
        // Time stamp documents are keyed by the manifest's file name without its META-INF/ prefix.
        assertTrue(container.getTimestampTransientDocuments().get("ASiCManifest1.xml").getSignerInfo().get(0).isSignatureValid());

        // Only b.txt's bytes change, so the hash check must fail for b.txt alone while a.txt still
        // verifies.
        ASiCEContainer tampered = (ASiCEContainer) parse(TestZips.replace(zip, "b.txt", "changed"), "c.asice");
        assertTrue(tampered.getHashVerified("a.txt"));
        assertFalse(tampered.getHashVerified("b.txt"));
    }

    @Test
    void timeStampEntriesNeedATimeStampClient() {
        // A null TimeStampOptions and options with no client set must both fail with the same code
        // 1002; only the second case has its message checked.
        CapiException noOptions = assertThrows(CapiException.class,
                () -> generate(ASiCFormat.SIMPLE, ASiCSignatureType.TIMESTAMP, entry("doc.txt", null)));
        assertEquals(1002, noOptions.getCode());
        CapiException noClient = assertThrows(CapiException.class,
                () -> generate(ASiCFormat.SIMPLE, ASiCSignatureType.TIMESTAMP, entry("doc.txt", new TimeStampOptions())));
        assertEquals(1002, noClient.getCode());
        assertTrue(noClient.getMessage().contains("no timestamp client"));
    }
}
