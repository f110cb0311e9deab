/*
 * Tests XAdES signatures inside ASiC containers: generating a simple container, reading extended
 * containers assembled by hand, and adding a signature time stamp to an existing container. One
 * key store made before all tests holds the signing key. signed produces a standalone XAdES
 * signatures file through XadesSignatureGenerator and ASiCXMLUtils.augmentXadesSignature, and
 * TestZips.zip places such files next to their content. Containers are read back both by
 * ASiCInternalParser (parseE) and by ParserUtils.parseDoc (signer), and tampered copies check that
 * hash and signature checks fail only for the changed entry. The last test pins two rejections: a
 * signatures file with an unknown element, and generation of an extended XAdES container.
 */
package it.sellatec.ellips.capi.asic.generator;

import static it.sellatec.ellips.capi.asic.TestZips.entries;
import static it.sellatec.ellips.capi.asic.TestZips.generate;
import static it.sellatec.ellips.capi.signature.TestKeys.entry;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import zalmeno.validator.bean.ParsedTransientDocument;
import zalmeno.validator.bean.SignatureInformation;
import zalmeno.validator.constants.ContainerFormat;
import zalmeno.validator.parser.utils.ParserUtils;

import it.sellatec.ellips.capi.asic.ASiCConst;
import it.sellatec.ellips.capi.asic.ASiCFormat;
import it.sellatec.ellips.capi.asic.ASiCSignatureType;
import it.sellatec.ellips.capi.asic.TestZips;
import it.sellatec.ellips.capi.asic.envelope.ASiCEContainer;
import it.sellatec.ellips.capi.asic.parser.ASiCInternalParser;
import it.sellatec.ellips.capi.asic.utils.xml.ASiCXMLUtils;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.datahandlers.builders.DataHandlerBuilder;
import it.sellatec.ellips.capi.datahandlers.inputs.ByteInputHandler;
import it.sellatec.ellips.capi.signature.InProcessTSAClient;
import it.sellatec.ellips.capi.signature.SignatureOptions;
import it.sellatec.ellips.capi.signature.TestKeys;
import it.sellatec.ellips.capi.signature.TimeStampOptions;
import it.sellatec.ellips.capi.xades.XadesSignatureGenerator;
import it.sellatec.ellips.capi.xades.XadesSignatureOptions;

import java.io.ByteArrayOutputStream;
import java.security.KeyStore;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ASiCXadesTest {

    /**
     * Built once in keys and shared by all tests; TestKeys.keyStore(-1, 365) gives a certificate
     * valid from one day ago to 365 days ahead, so it is already valid when the tests sign.
     */
    private static KeyStore keyStore;

    @BeforeAll
    static void keys() throws Exception {
        keyStore = TestKeys.keyStore(-1, 365);
    }

    private static SignatureInformation signer(byte[] zip) throws Exception {
        // Always uses the name c.asics, also for containers produced by updateToT; the assertion
        // fails the test when the document is not seen as signed, so callers only ever receive the
        // first signer of a signed document.
        ParsedTransientDocument doc = ParserUtils.parseDoc(new ByteInputHandler(zip, "c.asics"), null, null, TimeZone.getDefault(), null);
        assertTrue(doc.isSigned());
        return doc.getSignerInfo().get(0);
    }

    private static String signaturesXml(byte[] zip) throws Exception {
        // Reads the fixed entry META-INF/signatures.xml, so this serves simple containers, whose
        // single signatures file has that name; the bytes are decoded as UTF-8 explicitly.
        return new String(entries(zip).get("META-INF/signatures.xml"), "UTF-8");
    }

    @Test
    void simpleXadesContainer() throws Exception {
        byte[] zip = generate(ASiCFormat.SIMPLE, ASiCSignatureType.XADES, entry(keyStore, "doc.txt", "hello"));
        assertEquals(List.of("mimetype", "doc.txt", "META-INF/signatures.xml"), List.copyOf(entries(zip).keySet()));
        // Allows an optional XML declaration and whitespace before the root, and (?s) lets .* span
        // the line breaks of the rest of the document; the root element must be
        // asic:XAdESSignatures.
        assertTrue(signaturesXml(zip).matches("(?s)(<\\?xml[^>]*>)?\\s*<asic:XAdESSignatures.*"));

        SignatureInformation signer = signer(zip);
        // The certificate the parser reports for the signer must equal the one stored under the
        // test alias.
        assertEquals(keyStore.getCertificate(TestKeys.ALIAS), signer.getSigner().getCertificate());
        assertTrue(signer.isSignatureValid());
        assertEquals(ContainerFormat.ASIC, signer.getContainerFormat());
    }

    /**
     * TestKeys.entry is used only for its input handler over the named content. The signature is
     * written to an in-memory stream, and augmentXadesSignature turns that output into the bytes
     * of a signatures file. oneSignaturesFileWithTwoSignaturesIsRead relies on the result
     * containing the asic:XAdESSignatures closing tag.
     */
    private static byte[] signed(String name, String content) throws Exception {
        SignatureOptions source = entry(keyStore, name, content);
        XadesSignatureOptions options = new XadesSignatureOptions();
        options.setKeyStore(keyStore);
        options.setKeyStorePassword(TestKeys.PASSWORD);
        options.setAlias(TestKeys.ALIAS);
        options.setInput(source.getInput());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        options.setOutput(DataHandlerBuilder.get().setOutputStream(out).buildOutput());
        new XadesSignatureGenerator().sign(options);
        return ASiCXMLUtils.augmentXadesSignature(out).toByteArray();
    }

    private static ASiCEContainer parseE(byte[] zip) throws CapiException {
        return (ASiCEContainer) new ASiCInternalParser(null, TimeZone.getDefault()).parse(new ByteInputHandler(zip, "c.asice"));
    }

    @Test
    void extendedXadesContainerIsRead() throws Exception {
        // Each content file gets its own signatures file, numbered 1 and 2, and the content bytes
        // written here are exactly those that were signed, so both references verify.
        byte[] zip = TestZips.zip("mimetype", ASiCConst.ASIC_E_MIMETYPE, "a.txt", "A", "b.txt", "B",
                "META-INF/signatures1.xml", signed("a.txt", "A"), "META-INF/signatures2.xml", signed("b.txt", "B"));
        ASiCEContainer container = parseE(zip);
        // XAdES documents are keyed by the signed content file's name, not by the signatures
        // file's name.
        assertTrue(container.getXadesTransientDocuments().keySet().containsAll(List.of("a.txt", "b.txt")));
        assertTrue(container.getHashVerified("a.txt") && container.getHashVerified("b.txt"));
        for (ParsedTransientDocument doc : container.getXadesTransientDocuments().values()) {
            assertTrue(doc.getSignerInfo().get(0).isSignatureValid());
        }

        // Changing a.txt must break both its hash check and its signature, while b.txt, signed in
        // a separate file, stays verified.
        ASiCEContainer tampered = parseE(TestZips.replace(zip, "a.txt", "changed"));
        assertFalse(tampered.getHashVerified("a.txt"));
        assertFalse(tampered.getXadesTransientDocuments().get("a.txt").getSignerInfo().get(0).isSignatureValid());
        assertTrue(tampered.getHashVerified("b.txt"));
    }

    @Test
    void oneSignaturesFileWithTwoSignaturesIsRead() throws Exception {
        // names with '+' and with a letter outside ASCII, signed in a JVM whose default charset is not UTF-8
        String end = "</asic:XAdESSignatures>";
        // Decoded as UTF-8 explicitly, so the è in the second name survives whatever the JVM's
        // default charset is.
        String first = new String(signed("a+b.txt", "A"), "UTF-8");
        String second = new String(signed("è.txt", "B"), "UTF-8");
        // Cuts the second file's ds:Signature element, from its start tag up to the closing root
        // tag, and inserts it before the first file's closing root tag, giving one
        // asic:XAdESSignatures root that holds two signatures.
        String both = first.replace(end, second.substring(second.indexOf("<ds:Signature"), second.indexOf(end)) + end);
        ASiCEContainer container = parseE(TestZips.zip("mimetype", ASiCConst.ASIC_E_MIMETYPE, "a+b.txt", "A", "è.txt", "B",
                "META-INF/signatures.xml", both));
        // Sorting makes the comparison independent of the order the parser lists documents in;
        // "a+b.txt" sorts first because 'a' is below 'è' in char order.
        assertEquals(List.of("a+b.txt", "è.txt"), container.getSignedDocs().stream().sorted().collect(Collectors.toList()));
        assertTrue(container.getHashVerified("a+b.txt") && container.getHashVerified("è.txt"));
        for (ParsedTransientDocument doc : container.getXadesTransientDocuments().values()) {
            // Both signatures sit in one file, so each content document is expected to carry both
            // signers, two each, all valid.
            assertEquals(2, doc.getSignerInfo().size());
            assertTrue(doc.getSignerInfo().stream().allMatch(SignatureInformation::isSignatureValid));
        }
    }

    @Test
    void updateAddsTheSignatureTimeStamp() throws Exception {
        byte[] zip = generate(ASiCFormat.SIMPLE, ASiCSignatureType.XADES, entry(keyStore, "doc.txt", "hello"));
        TimeStampOptions tsa = new TimeStampOptions();
        tsa.setTSAClient(new InProcessTSAClient());
        // Returns the bytes of the updated container, which must now hold a SignatureTimeStamp
        // element while its signature still verifies.
        byte[] updated = TestZips.updateToT(zip, tsa);

        String xml = signaturesXml(updated);
        assertTrue(xml.contains("XAdESSignatures") && xml.contains("SignatureTimeStamp"));
        assertTrue(signer(updated).isSignatureValid());
    }

    @Test
    void refusedXadesContainers() throws Exception {
        // A root in the ASiC namespace with an unknown child element; parsing must fail with code
        // 3010 instead of being read as a signed container.
        String invalid = "<asic:XAdESSignatures xmlns:asic=\"" + ASiCConst.XML_ASIC_NS + "\"><foo/></asic:XAdESSignatures>";
        byte[] zip = TestZips.zip("mimetype", ASiCConst.ASIC_E_MIMETYPE, "a.txt", "A", "META-INF/signatures.xml", invalid);
        assertEquals(3010, assertThrows(CapiException.class, () -> parseE(zip)).getCode());

        // Generating an extended container with XAdES signatures must throw
        // UnsupportedOperationException, not CapiException.
        assertThrows(UnsupportedOperationException.class,
                () -> generate(ASiCFormat.EXTENDED, ASiCSignatureType.XADES, entry(keyStore, "a.txt", "A")));
    }
}
