/*
 * Tests CAdES signatures in ASiC containers end to end. It covers generating simple and extended
 * containers, reading them back through the parser chain or the internal parser, tampering with
 * entries, adding a second signature by hand and raising a signature to level T. It also covers
 * reusing one parser across containers and the error codes for refused options and broken
 * containers. Keys and time-stamp options are built once for all tests.
 */
package it.sellatec.ellips.capi.asic.generator;

import static it.sellatec.ellips.capi.asic.TestZips.entries;
import static it.sellatec.ellips.capi.asic.TestZips.generate;
import static it.sellatec.ellips.capi.signature.TestKeys.entry;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import zalmeno.validator.bean.ParsedTransientDocument;
import zalmeno.validator.bean.ReferenceDoc;
import zalmeno.validator.bean.SignatureInformation;
import zalmeno.validator.bean.TransientDocument;
import zalmeno.validator.constants.ContainerFormat;
import zalmeno.validator.parser.SignatureParser;
import zalmeno.validator.parser.utils.ParserUtils;

import it.sellatec.ellips.capi.asic.ASiCConst;
import it.sellatec.ellips.capi.asic.ASiCFormat;
import it.sellatec.ellips.capi.asic.ASiCSignatureType;
import it.sellatec.ellips.capi.asic.TestZips;
import it.sellatec.ellips.capi.asic.envelope.ASiCEContainer;
import it.sellatec.ellips.capi.asic.parser.ASiCInternalParser;
import it.sellatec.ellips.capi.asic.parser.ASiCParserBuilder;
import it.sellatec.ellips.capi.asic.utils.xml.ASiCXMLUtils;
import it.sellatec.ellips.capi.cms.CadesSignatureGenerator;
import it.sellatec.ellips.capi.cms.CadesSignatureOptions;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.datahandlers.builders.DataHandlerBuilder;
import it.sellatec.ellips.capi.datahandlers.inputs.ByteInputHandler;
import it.sellatec.ellips.capi.signature.DigestAlgorithm;
import it.sellatec.ellips.capi.signature.InProcessTSAClient;
import it.sellatec.ellips.capi.signature.SignatureLevel;
import it.sellatec.ellips.capi.signature.SignatureMode;
import it.sellatec.ellips.capi.signature.SignatureOptions;
import it.sellatec.ellips.capi.signature.TestKeys;
import it.sellatec.ellips.capi.signature.TimeStampOptions;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.codec.digest.DigestUtils;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ASiCCadesTest {

    private static KeyStore keyStore;
    private static TimeStampOptions tsa;

    @BeforeAll
    static void keys() throws Exception {
        // Arguments to TestKeys are passed as they stand; the refused-options test uses another
        // pair to get a key store the generator turns down.
        keyStore = TestKeys.keyStore(-1, 365);
        // The same time-stamp options serve every level-T signature and update.
        tsa = new TimeStampOptions();
        tsa.setTSAClient(new InProcessTSAClient());
    }

    private static ParsedTransientDocument parseDoc(byte[] zip) throws Exception {
        // Runs the whole builder chain under the name c.zip, with no selector, network
        // configuration or trust store.
        return ParserUtils.parseDoc(new ByteInputHandler(zip, "c.zip"), null, null, TimeZone.getDefault(), null);
    }

    private static ASiCEContainer parseE(byte[] zip) throws CapiException {
        // The cast fails unless the internal parser returns an extended container, so the tests
        // that use it also check the container kind.
        return (ASiCEContainer) new ASiCInternalParser(null, TimeZone.getDefault()).parse(new ByteInputHandler(zip, "c.asice"));
    }

    private static SignerInformation cmsSigner(byte[] zip) throws Exception {
        // Reads the signature entry as CMS and returns only its first signer.
        return new CMSSignedData(entries(zip).get("META-INF/signature.p7s")).getSignerInfos().iterator().next();
    }

    @Test
    void simpleCadesContainer(@TempDir Path dir) throws Exception {
        byte[] zip = generate(ASiCFormat.SIMPLE, ASiCSignatureType.CADES, entry(keyStore, "doc.txt", "hello"));
        // Entry order matters here: mimetype first, then the document, then the signature, because
        // entries keeps archive order.
        assertEquals(List.of("mimetype", "doc.txt", "META-INF/signature.p7s"), List.copyOf(entries(zip).keySet()));
        // The archive is written to a temporary file because ZipFile is needed to read the archive
        // comment, which carries the mimetype.
        try (ZipFile file = new ZipFile(Files.write(dir.resolve("c.asics"), zip).toFile())) {
            assertEquals("mimetype=" + ASiCConst.ASIC_S_MIMETYPE, file.getComment());
        }

        ParsedTransientDocument doc = parseDoc(zip);
        assertTrue(doc.isSigned());
        SignatureInformation signer = doc.getSignerInfo().get(0);
        assertEquals(keyStore.getCertificate(TestKeys.ALIAS), signer.getSigner().getCertificate());
        assertTrue(signer.isSignatureValid());
        assertEquals(ContainerFormat.ASIC, signer.getContainerFormat());
        assertTrue(doc.getRefsDocs().stream().map(TransientDocument::getId).anyMatch("doc.txt"::equals));
        // A plain signature carries no unsigned attributes, whereas the level-T signature below
        // must carry a signature time-stamp token among them.
        assertNull(cmsSigner(zip).getUnsignedAttributes());

        SignatureOptions levelT = entry(keyStore, "doc.txt", "hello");
        levelT.setSignatureLevel(SignatureLevel.T);
        levelT.setTimeStampOptions(tsa);
        byte[] zipT = generate(ASiCFormat.SIMPLE, ASiCSignatureType.CADES, levelT);
        assertNotNull(cmsSigner(zipT).getUnsignedAttributes().get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken));
    }

    @Test
    void extendedCadesContainer() throws Exception {
        byte[] zip = generate(ASiCFormat.EXTENDED, ASiCSignatureType.CADES, entry(keyStore, "a.txt", "A"), entry(keyStore, "b.txt", "B"));
        // containsAll leaves room for other entries; only the manifest and the signature entry are
        // required.
        assertTrue(entries(zip).keySet().containsAll(List.of("META-INF/ASiCManifest1.xml", "META-INF/signature.p7s")));

        ASiCEContainer container = parseE(zip);
        assertEquals(ASiCConst.ASIC_E_MIMETYPE, container.getMimetypeRootComment());
        // Sorted before comparing, so the order in which the container lists its signed documents
        // doesn't matter.
        assertEquals(List.of("a.txt", "b.txt"), container.getSignedDocs().stream().sorted().collect(Collectors.toList()));
        assertTrue(container.getHashVerified("a.txt") && container.getHashVerified("b.txt"));
        // CAdES documents are keyed by manifest file name without the META-INF prefix, as this
        // lookup shows.
        SignatureInformation signer = container.getCadesTransientDocuments().get("ASiCManifest1.xml").getSignerInfo().get(0);
        assertTrue(signer.isSignatureValid());
        assertEquals(List.of("a.txt", "b.txt"), signer.getRefDocs().stream().map(ReferenceDoc::getId).sorted().collect(Collectors.toList()));

        // Changing a.txt must fail only its own digest, while b.txt still matches.
        ASiCEContainer tampered = parseE(TestZips.replace(zip, "a.txt", "changed"));
        assertFalse(tampered.getHashVerified("a.txt"));
        assertTrue(tampered.getHashVerified("b.txt"));

        // a second signature, with its own manifest, over a.txt
        ByteArrayOutputStream manifest = new ByteArrayOutputStream();
        // The hand-built manifest points to signature2.p7s and lists a.txt with the base64 SHA-256
        // of its original content A, so it matches the untouched entry.
        XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(manifest, "UTF-8");
        ASiCXMLUtils.startManifest(writer);
        ASiCXMLUtils.completeSigRef(writer, "META-INF/signature2.p7s", ASiCSignatureType.CADES);
        ASiCXMLUtils.completeDataObjRef(writer, "a.txt", DigestAlgorithm.SHA256, Base64.getEncoder().encodeToString(DigestUtils.sha256("A")));
        ASiCXMLUtils.endManifest(writer);
        writer.close();
        CadesSignatureOptions options = new CadesSignatureOptions();
        options.setKeyStore(keyStore);
        options.setKeyStorePassword(TestKeys.PASSWORD);
        options.setAlias(TestKeys.ALIAS);
        // Detached mode over the manifest bytes, which go into the container as a separate entry.
        options.setSignatureMode(SignatureMode.DETACHED);
        options.setInput(new ByteInputHandler(manifest.toByteArray(), "ASiCManifest2.xml"));
        ByteArrayOutputStream signature = new ByteArrayOutputStream();
        options.setOutput(DataHandlerBuilder.get().setOutputStream(signature).buildOutput());
        new CadesSignatureGenerator().sign(options);
        // entries returns a modifiable LinkedHashMap, so the new manifest and signature are
        // appended after the existing entries and mimetype stays first.
        Map<String, byte[]> twoSignatures = entries(zip);
        twoSignatures.put("META-INF/ASiCManifest2.xml", manifest.toByteArray());
        twoSignatures.put("META-INF/signature2.p7s", signature.toByteArray());
        // Flattened into name and content pairs, the layout that TestZips.zip expects.
        Object[] namesAndContents = twoSignatures.entrySet().stream().flatMap(e -> java.util.stream.Stream.of(e.getKey(), e.getValue())).toArray();

        // The rebuilt archive has no comment because zip sets none; the parse must still succeed,
        // and the container reports the comment as absent.
        ASiCEContainer twice = parseE(TestZips.zip(namesAndContents));
        // One parsed CAdES document per manifest: the generated one and the hand-built one.
        assertEquals(2, twice.getCadesTransientDocuments().size());
        assertFalse(twice.isMimetypeRootCommentPresent());
        for (ParsedTransientDocument doc : twice.getCadesTransientDocuments().values()) {
            assertTrue(doc.getSignerInfo().get(0).isSignatureValid());
            assertFalse(doc.getSignerInfo().get(0).getRefDocs().isEmpty());
        }
    }

    @Test
    void updateRaisesTheSignatureToLevelT() throws Exception {
        byte[] zip = generate(ASiCFormat.SIMPLE, ASiCSignatureType.CADES, entry(keyStore, "doc.txt", "hello"));
        byte[] updated = TestZips.updateToT(zip, tsa);
        // Only the signature may change: the same entry names remain and doc.txt still holds
        // hello.
        assertEquals(entries(zip).keySet(), entries(updated).keySet());
        assertEquals("hello", new String(entries(updated).get("doc.txt")));
        assertNotNull(cmsSigner(updated).getUnsignedAttributes().get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken));
        // The time-stamp added by the update must leave the original signature valid.
        assertTrue(parseDoc(updated).getSignerInfo().get(0).isSignatureValid());

        // entries whose sizes and CRC stand in their local headers
        byte[] storedUpdated = TestZips.updateToT(TestZips.stored(zip), tsa);
        assertNotNull(cmsSigner(storedUpdated).getUnsignedAttributes().get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken));
        assertTrue(parseDoc(storedUpdated).getSignerInfo().get(0).isSignatureValid());
    }

    @Test
    void aParserKeepsNothingOfAnEarlierContainer() throws Exception {
        byte[] zip = generate(ASiCFormat.SIMPLE, ASiCSignatureType.CADES, entry(keyStore, "doc.txt", "hello"));
        // The same parser instance is reused below on a second container.
        ByteInputHandler signed = new ByteInputHandler(zip, "c.asics");
        SignatureParser parser = new ASiCParserBuilder().build(signed);
        assertTrue(parser.parse(signed, null, null, TimeZone.getDefault()).isSigned());

        // replace with null content removes signature.p7s, leaving a container with no signature;
        // a parser that kept state from the first call would report it as signed.
        ParsedTransientDocument unsigned = parser.parse(new ByteInputHandler(TestZips.replace(zip, "META-INF/signature.p7s", null), "d.asics"),
                null, null, TimeZone.getDefault());
        assertFalse(unsigned.isSigned());
        assertTrue(unsigned.getSignerInfo().isEmpty());
    }

    private static void assertCode(int code, ASiCFormat format, ASiCSignatureType type, SignatureOptions... entries) {
        // Passes only if generate throws a CapiException with the expected code; any other
        // exception, or a normal return, fails the test.
        assertEquals(code, assertThrows(CapiException.class, () -> generate(format, type, entries)).getCode());
    }

    @Test
    void refusedOptionsAndContainers() throws Exception {
        SignatureOptions ok = entry(keyStore, "doc.txt", "x");
        // A missing format or signature type is refused with code 1001.
        assertCode(1001, null, ASiCSignatureType.CADES, ok);
        assertCode(1001, ASiCFormat.SIMPLE, null, ok);
        // A simple container takes one detached entry, so two entries, or attached mode, give code
        // 1002.
        assertCode(1002, ASiCFormat.SIMPLE, ASiCSignatureType.CADES, ok, entry(keyStore, "b.txt", "y"));
        SignatureOptions attached = entry(keyStore, "doc.txt", "x");
        attached.setSignatureMode(SignatureMode.ATTACHED);
        assertCode(1002, ASiCFormat.SIMPLE, ASiCSignatureType.CADES, attached);
        SignatureOptions noAlias = entry(keyStore, "doc.txt", "x");
        noAlias.setAlias(null);
        // A missing alias also gives 1001, like the other missing options.
        assertCode(1001, ASiCFormat.SIMPLE, ASiCSignatureType.CADES, noAlias);
        // A key store built with other arguments is refused by the generator with code 1004.
        assertCode(1004, ASiCFormat.SIMPLE, ASiCSignatureType.CADES, entry(TestKeys.keyStore(-30, -1), "doc.txt", "x"));

        byte[] zip = generate(ASiCFormat.EXTENDED, ASiCSignatureType.CADES, entry(keyStore, "a.txt", "A"), entry(keyStore, "b.txt", "B"));
        // Parsing fails outright, with code 50023, when a document listed in the manifest is
        // missing.
        CapiException missing = assertThrows(CapiException.class, () -> parseE(TestZips.replace(zip, "b.txt", null)));
        assertEquals(50023, missing.getCode());

        SignatureOptions update = new SignatureOptions();
        // A container with a mimetype and a document but no signature can't be updated, and the
        // update reports code 50040.
        update.setInput(new ByteInputHandler(TestZips.zip("mimetype", ASiCConst.ASIC_S_MIMETYPE, "doc.txt", "x"), "c.asics"));
        update.setOutput(DataHandlerBuilder.get().setOutputStream(new ByteArrayOutputStream()).buildOutput());
        assertEquals(50040, assertThrows(CapiException.class, () -> new ASiCGenerator().update(update)).getCode());
    }
}
