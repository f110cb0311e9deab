/*
 * Tests that the ASiC parser rejects malformed containers with a fixed code and exact message, and
 * that manifest schema validation accepts a manifest written by ASiCXMLUtils but not one with a
 * foreign element. assertRejected runs the parser on zip bytes built by TestZips.zip. manifest
 * writes a CAdES manifest by calling the start, reference and end helpers in that order. One more
 * check gives a container with a corrupt CMS signature to ParserUtils.parseDoc, which must report
 * it as unsigned instead of throwing.
 */
package it.sellatec.ellips.capi.asic.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import zalmeno.validator.parser.utils.ParserUtils;

import it.sellatec.ellips.capi.asic.ASiCConst;
import it.sellatec.ellips.capi.asic.ASiCSignatureType;
import it.sellatec.ellips.capi.asic.TestZips;
import it.sellatec.ellips.capi.asic.utils.xml.ASiCXMLUtils;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.datahandlers.inputs.ByteInputHandler;
import it.sellatec.ellips.capi.signature.DigestAlgorithm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.TimeZone;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;

class ASiCInternalParserStructureTest {

    /**
     * S and E are the simple and extended mimetype values, written as the content of the mimetype
     * entry.
     */
    private static final String S = ASiCConst.ASIC_S_MIMETYPE;
    private static final String E = ASiCConst.ASIC_E_MIMETYPE;

    /**
     * The message is compared exactly, so rewording any of these parser messages breaks the test.
     */
    private static void assertRejected(int code, String message, String name, byte[] zip) {
        CapiException e = assertThrows(CapiException.class,
                () -> new ASiCInternalParser(null, TimeZone.getDefault()).parse(new ByteInputHandler(zip, name)));
        assertEquals(code, e.getCode());
        assertEquals(message, e.getMessage());
    }

    @Test
    void badContainersAreRejectedWithTheirCode() throws Exception {
        assertRejected(50023, "Container is empty.", "empty.asics", TestZips.zip());
        // The mimetype entry holds the simple type while the name ends in .asice.
        assertRejected(50023, "MIME type inside file is not conformant with file extension.", "c.asice",
                TestZips.zip("mimetype", S, "a.txt", "a", "META-INF/signature.p7s", "x"));
        // A content file, but no file under META-INF.
        assertRejected(50023, "META-INF has no signature file.", "c.asics", TestZips.zip("mimetype", S, "a.txt", "a"));
        // A simple container must hold a single content file; two are rejected even though a
        // signature file is present.
        assertRejected(50023, "ASiC-S with more than one content file.", "c.asics",
                TestZips.zip("mimetype", S, "a.txt", "a", "b.txt", "b", "META-INF/signature.p7s", "x"));
        String foreign = "<asic:ASiCManifest xmlns:asic=\"" + ASiCConst.XML_ASIC_NS + "\"><asic:Foo/></asic:ASiCManifest>";
        // A manifest that fails schema validation gives code 3010, not 50023.
        assertRejected(3010, "XML file is not a valid ASiC manifest.", "c.asice",
                TestZips.zip("mimetype", E, "a.txt", "a", "META-INF/ASiCManifest1.xml", foreign,
                        "META-INF/signature1.p7s", "x"));
    }

    /**
     * Writes through a StAX writer in UTF-8. startManifest comes first and endManifest last, with
     * the signature reference and then the data object reference for a.txt between them. The
     * writer is closed before the stream is returned.
     */
    private static ByteArrayOutputStream manifest(String signature, String digest) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
        ASiCXMLUtils.startManifest(writer);
        ASiCXMLUtils.completeSigRef(writer, signature, ASiCSignatureType.CADES);
        ASiCXMLUtils.completeDataObjRef(writer, "a.txt", DigestAlgorithm.SHA256, digest);
        ASiCXMLUtils.endManifest(writer);
        writer.close();
        return out;
    }

    @Test
    void corruptSignatureFilesAreRejectedWithTheirCode() throws Exception {
        // The manifest names signature.p7s and carries the correct Base64 SHA-256 of "a", so only
        // the signature file's bytes are at fault.
        byte[] cades = TestZips.zip("mimetype", E, "a.txt", "a", "META-INF/ASiCManifest.xml",
                manifest("META-INF/signature.p7s", Base64.getEncoder().encodeToString(DigestUtils.sha256("a"))).toByteArray(),
                "META-INF/signature.p7s", "not a cms");
        // The message names the file without its META-INF/ prefix.
        assertRejected(1003, "Malformed CAdES signature: signature.p7s", "c.asice", cades);
        assertRejected(1003, "Malformed time-stamp token: timestamp.tst", "c.asics",
                TestZips.zip("mimetype", S, "a.txt", "a", "META-INF/timestamp.tst", "not a token"));

        // The same corrupt container that the internal parser rejects is reported as unsigned by
        // ParserUtils.parseDoc, with no exception.
        assertFalse(ParserUtils.parseDoc(new ByteInputHandler(cades, "c.asice"), null, null, TimeZone.getDefault(), null).isSigned());
    }

    @Test
    void manifestValidationLoadsBothSchemas() throws Exception {
        // AAAA is not the digest of any content, yet validation passes, since isValidManifest is
        // given only the manifest bytes.
        ByteArrayOutputStream out = manifest("META-INF/signature1.p7s", "AAAA");
        assertTrue(ASiCXMLUtils.isValidManifest(new ByteArrayInputStream(out.toByteArray())));

        // One extra asic:Foo child before the closing root tag must make the manifest invalid.
        String foreign = out.toString("UTF-8").replace("</asic:ASiCManifest>", "<asic:Foo/></asic:ASiCManifest>");
        assertFalse(ASiCXMLUtils.isValidManifest(new ByteArrayInputStream(foreign.getBytes("UTF-8"))));
    }
}
