/*
 * Builds an ASiC ZIP container in three steps: a stored mimetype entry, then each input document,
 * then signature files whose names depend on the signature type. specificValidateOptions stores
 * the options in generatorOptions, and every later step reads that field, so it must run before
 * entry validation and packing. specificPreProcessEntries opens zipOut and the signature map. Each
 * specificPackEntry call adds one data entry and records its signature bytes or digest in that
 * map. specificPostProcessEntries writes the signature entries and closes the archive. In ASiC-S
 * each data file gets its own CAdES, XAdES or timestamp file; ASiC-E supports only CAdES and
 * timestamp, digesting each file and signing one manifest that lists the digests.
 */
package it.sellatec.ellips.capi.asic.generator;

import zalmeno.dts.TimeStampToken;

import it.sellatec.ellips.capi.asic.ASiCConst;
import it.sellatec.ellips.capi.asic.ASiCFormat;
import it.sellatec.ellips.capi.asic.ASiCSignatureType;
import it.sellatec.ellips.capi.asic.utils.ASiCCommonUtils;
import it.sellatec.ellips.capi.asic.utils.MetaInfSignatureInfo;
import it.sellatec.ellips.capi.asic.utils.xml.ASiCXMLUtils;
import it.sellatec.ellips.capi.cms.CadesSignatureGenerator;
import it.sellatec.ellips.capi.cms.CadesSignatureOptions;
import it.sellatec.ellips.capi.container.ContainerGenerator;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.datahandlers.builders.DataHandlerBuilder;
import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.datahandlers.outputs.OutputHandler;
import it.sellatec.ellips.capi.http.util.CacheOutputStream;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.signature.SignatureLevel;
import it.sellatec.ellips.capi.signature.SignatureMode;
import it.sellatec.ellips.capi.signature.SignatureOptions;
import it.sellatec.ellips.capi.util.ClonerInputStream;
import it.sellatec.ellips.capi.xades.XadesSignatureGenerator;
import it.sellatec.ellips.capi.xades.XadesSignatureOptions;
import it.sellatec.ellips.util.TmpFileUtils;
import it.sellatec.vol.utils.Constants;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.TransformerException;

import org.apache.commons.codec.digest.DigestUtils;
import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;
import org.xml.sax.SAXException;

/**
 * ASiC generator. Here you can specify the ASiC archive format.
 */
public class ASiCGenerator extends ContainerGenerator<ASiCGeneratorOptions, SignatureOptions> {

    private static final Logger LOG = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

    /**
     * Generates the signature filename depending on the specified signature type.
     *
     * @return the current signature filename.
     */
    private String getSignatureFilename() {
        // Validation rejects a null signature type, so this switch never receives null. Any type
        // not listed returns null. The name depends only on the type, so ASiC-S and ASiC-E both
        // use these constants for their signature entry.
        switch (generatorOptions.getAsicOpts().getSignatureType()) {
            case CADES:
                return ASiCConst.GENERATOR_ASIC_S_CADES_SIGNATURE_FILENAME;
            case XADES:
                return ASiCConst.GENERATOR_ASIC_S_XADES_SIGNATURE_FILENAME;
            case TIMESTAMP:
                return ASiCConst.GENERATOR_ASIC_S_TIMESTAMP_SIGNATURE_FILENAME;
            default:
                return null;
        }
    }

    /**
     * Opened in specificPreProcessEntries and shared by packing and post-processing, so entries
     * appear in the order these methods write them. Closing it also closes the caller's output
     * stream.
     */
    private ZipOutputStream zipOut;
    /**
     * META-INF signature and data objects info for the manifest.
     */
    private Map<byte[], MetaInfSignatureInfo> metaInfSignatures;

    /* Already received options */
    private ASiCGeneratorOptions generatorOptions;

    /* Entries pending to be packed and their state */
    private List<PendingEntry> entries;
    private File tempFile;
    private boolean inputConsumed;

    /**
     * Validates the generator options and keeps them for the following steps.
     *
     * @param options generator options
     * @throws CapiException
     */
    @Override
    protected void specificValidateOptions(ASiCGeneratorOptions options) throws CapiException {
        // Codes in this class follow one scheme: 1001 for a missing value, 1002 for inconsistent
        // settings, and 1003 for wrapped exceptions.
        if (options.getAsicOpts().getFormat() == null) {
            throw new CapiException("ASiC options: desired ASiC format is null.", 1001);
        }
        if (options.getAsicOpts().getSignatureType() == null) {
            throw new CapiException("ASiC options: desired signature type is null.", 1001);
        }
        // The size must equal exactly 1, so an empty list fails here as well as a list of two or
        // more signing entries.
        if (options.getAsicOpts().getFormat() == ASiCFormat.SIMPLE && options.getSignEntriesOptions().size() != 1) {
            throw new CapiException("ASiC options: ASiC-S format detected, but more than one signing entry is specified.",
                    1002);
        }
        // Stored only after all checks pass. Entry validation, getSignatureFilename and every
        // packing step read this field, so they depend on this call having succeeded first.
        generatorOptions = options;
    }

    /**
     * Validates each entry signature options among the given ASiC options.
     *
     * @param options entry options
     * @throws CapiException
     */
    protected void specificValidateEntryOptions(SignatureOptions options) throws CapiException {
        // A null mode is replaced, so callers may leave it unset. After this only DETACHED passes
        // the next check, because every signature is stored as a separate container entry, apart
        // from the data it covers.
        if (options.getSignatureMode() == null) {
            options.setSignatureMode(SignatureMode.DETACHED);
        }
        if (options.getSignatureMode() != SignatureMode.DETACHED) {
            throw new CapiException("ASiC options: signing entry signature mode is not detached! In ASiC, only detached is "
                    + "supported. If you want you can pass null as signature mode "
                    + "and the container generator will handle the rest for you.",
                    1002);
        }
        // Only CAdES and XAdES types need a key alias for signing; the timestamp type needs a TSA
        // client instead, checked below.
        if (generatorOptions.getAsicOpts().getSignatureType() != ASiCSignatureType.TIMESTAMP) {
            if (options.getAlias() == null) {
                throw new CapiException("ASiC options: signing entry alias is null.", 1001);
            }
            if (options.getSignatureMode() == null) {
                options.setSignatureMode(SignatureMode.DETACHED);
            }
        }

        // For TIMESTAMP, both the options and their TSA client must be present, because packing
        // and post-processing call getTSAClient().stamp(...) on them without further null checks.
        if (generatorOptions.getAsicOpts().getSignatureType() == ASiCSignatureType.TIMESTAMP) {
            if (options.getTimeStampOptions() == null) {
                throw new CapiException("ASiC options: signature type is timestamp, but no timestamp options are specified.",
                        1002);
            }
            if (options.getTimeStampOptions().getTSAClient() == null) {
                throw new CapiException("ASiC options: signature type is timestamp, but no timestamp client is specified.",
                        1002);
            }
        }
    }

    /**
     * Creates the output ZIP archive and fills the mimetype entry with the proper value, that is,
     * "application/vnd.etsi.asic-s+zip" for ASiC-S containers and "application/vnd.etsi.asic-e+zip" for ASiC-E
     * containers. This entry is written first and uncompressed. Additionally, this method initializes the support
     * map for the manifest signatures processing.
     *
     * @param options generator options
     * @throws CapiException
     */
    @Override
    protected void specificPreProcessEntries(ASiCGeneratorOptions options) throws CapiException {
        try {
            OutputHandler out = generatorOptions.getOutDoc();

            // The container streams directly into the caller's output; only the signature bytes
            // are held in memory until post-processing.
            zipOut = new ZipOutputStream(out.getAsOutputStream());

            // The archive comment is a key constant followed by the mimetype. The ASiC-S value is
            // chosen only for SIMPLE; any other format gets the ASiC-E value.
            String mimetypeComment = ASiCConst.ASIC_MYMETYPE_COMMENT_KEY
                    + (generatorOptions.getAsicOpts().getFormat() == ASiCFormat.SIMPLE
                    ? ASiCConst.ASIC_S_MIMETYPE : ASiCConst.ASIC_E_MIMETYPE);
            zipOut.setComment(mimetypeComment);

            // The CRC and sizes below are computed from this same array that is written, which a
            // STORED entry requires. getBytes() uses the platform default charset.
            byte[] asicMime = ASiCCommonUtils.getMimeTypeForFormat(options.getAsicOpts().getFormat()).getBytes();
            CRC32 crc = new CRC32();
            crc.update(asicMime);

            // STORED. Size and checksum of the uncompressed data must be set on the entry beforehand.
            zipOut.setMethod(ZipOutputStream.STORED);

            ZipEntry mimetype = new ZipEntry(ASiCConst.MIMETYPE_FILENAME);

            // For a STORED entry, ZipOutputStream needs size, compressed size and CRC before
            // putNextEntry and throws ZipException otherwise. Stored data is not compressed, so
            // both sizes equal the byte count.
            mimetype.setSize(asicMime.length);
            mimetype.setCompressedSize(asicMime.length);
            mimetype.setCrc(crc.getValue());
            // As the first putNextEntry on the stream, this makes mimetype the first entry of the
            // archive, the position ASiC readers check.
            zipOut.putNextEntry(mimetype);
            // The method switch that follows applies only to entries opened later, so the mimetype
            // stays stored while data and signature entries are deflated.
            zipOut.write(asicMime);
            // DEFLATED as default method.
            zipOut.setMethod(ZipOutputStream.DEFLATED);
            // Filled with one pair per packed entry, keyed by that entry's signature bytes. Arrays
            // hash by identity, so equal byte contents never merge. HashMap iteration order is
            // unspecified, so later loops may not see pairs in packing order.
            metaInfSignatures = new HashMap<byte[], MetaInfSignatureInfo>();
        } catch (IOException ex) {
            // On failure the partially written archive is closed before the error is rethrown with
            // code 1003.
            try {
                zipOut.close();
            } catch (IOException ex1) {
                LOG.error("Unable to close ZIP output stream.", ex1);
            }
            throw new CapiException("IOException occurred: ", 1003, ex);
        }
    }

    /**
     * Packs each configured entry according to the desired signature type.
     *
     * @param options entry options
     * @throws CapiException
     */
    protected void specificPackEntry(SignatureOptions options) throws CapiException {
        try {
            File file;
            // Without an input name, a temporary file is created only to borrow its unique name
            // and is deleted at once. Only the name is kept, with no directory part.
            if (options.getInput().getName() == null) {
                File tmpFile = TmpFileUtils.createTempFile("asic_", "");
                file = new File(tmpFile.getName());
                tmpFile.delete();
            } else {
                // getName() later keeps only the last path element, so an input named dir/a.txt is
                // stored as a.txt at the archive root.
                file = new File(options.getInput().getName());
            }
            // These fields are reset on every call. The list always holds one pending entry, so
            // the loop below runs once and each call adds exactly one data entry.
            entries = new ArrayList<PendingEntry>();
            inputConsumed = false;
            tempFile = null;

            /* Support entry to guarantee a new/clone input stream. */
            entries.add(new PendingEntry(file, options.getInput().getInputAsNewStream()));

            for (PendingEntry entry : entries) {
                String entryName = entry.file.getName();
                ZipEntry zipEntry = new ZipEntry(entryName);

                // The data entry is opened before anything reads the input. The ClonerInputStream
                // below is built around zipOut while this entry is current; no other line here
                // writes the data bytes to zipOut.
                zipOut.putNextEntry(zipEntry);
                // Collects this entry's signature bytes. In ASiC-E nothing writes to it, so it
                // stays empty and only the digest matters.
                ByteArrayOutputStream metaInfOut = new ByteArrayOutputStream();
                ClonerInputStream in = new ClonerInputStream(new BufferedInputStream(entry.stream), zipOut);

                // Stays null for ASiC-S CAdES and XAdES, which need no manifest digest. It is set
                // for ASiC-S timestamps and for every ASiC-E entry.
                byte[] digestValue = null;
                try {
                    if (generatorOptions.getAsicOpts().getFormat().equals(ASiCFormat.SIMPLE)) {
                        switch (generatorOptions.getAsicOpts().getSignatureType()) {
                            case CADES:
                                // The signer reads the same wrapped stream that feeds the data
                                // entry, so reading and signing happen in a single pass. The
                                // resulting detached, DER-encoded CAdES goes to metaInfOut.
                                InputHandler cadesIn = DataHandlerBuilder.get()
                                        .setInputStream(in).buildInput();
                                CadesSignatureGenerator cades = new CadesSignatureGenerator();
                                CadesSignatureOptions cadesOpts = new CadesSignatureOptions();
                                cadesOpts.setKeyStore(options.getKeyStore());
                                cadesOpts.setKeyStorePassword(options.getKeyStorePassword());
                                cadesOpts.setAlias(options.getAlias());
                                cadesOpts.setSignatureMode(SignatureMode.DETACHED);
                                cadesOpts.setSignatureLevel(options.getSignatureLevel());
                                // Timestamp options and certdb are passed only for levels other
                                // than BES, so a BES signature is produced without them.
                                if (options.getSignatureLevel() != SignatureLevel.BES) {
                                    cadesOpts.setTimeStampOptions(options.getTimeStampOptions());
                                    cadesOpts.setCertdb(options.getCertdb());
                                }
                                cadesOpts.setInput(cadesIn);
                                cadesOpts.setOutput(DataHandlerBuilder.get().setOutputStream(metaInfOut).buildOutput());
                                cadesOpts.setDerEncoded(true);
                                cadesOpts.setDigestAlgorithm(options.getDigestAlgorithm());
                                cadesOpts.setSignWithExpiredCertificate(options.isSignWithExpiredCertificate());

                                cades.sign(cadesOpts);
                                break;
                            case XADES:
                                InputHandler xadesIn = DataHandlerBuilder.get()
                                        .setInputStream(in).buildInput();
                                XadesSignatureGenerator xades = new XadesSignatureGenerator();
                                XadesSignatureOptions xadesOpts = new XadesSignatureOptions();
                                xadesOpts.setKeyStore(options.getKeyStore());
                                xadesOpts.setKeyStorePassword(options.getKeyStorePassword());
                                xadesOpts.setAlias(options.getAlias());
                                xadesOpts.setSignatureMode(SignatureMode.DETACHED);
                                xadesOpts.setSignatureLevel(options.getSignatureLevel());
                                if (options.getSignatureLevel() != SignatureLevel.BES) {
                                    xadesOpts.setTimeStampOptions(options.getTimeStampOptions());
                                    xadesOpts.setCertdb(options.getCertdb());
                                }
                                xadesOpts.setInput(xadesIn);
                                xadesOpts.setOutput(DataHandlerBuilder.get().setOutputStream(metaInfOut).buildOutput());
                                xadesOpts.setDigestAlgorithm(options.getDigestAlgorithm());
                                xadesOpts.setSignWithExpiredCertificate(options.isSignWithExpiredCertificate());

                                xades.sign(xadesOpts);
                                // The returned stream replaces metaInfOut, so the finally block
                                // and the map key below use the augmented XAdES bytes, not the raw
                                // signature.
                                metaInfOut = ASiCXMLUtils.augmentXadesSignature(metaInfOut);
                                break;
                            case TIMESTAMP:
                                // The TSA client reads the data through in. The encoded token
                                // becomes the signature file, and the token's hashed message
                                // becomes the digest recorded for this entry.
                                byte[] tsToken = options.getTimeStampOptions().getTSAClient()
                                        .stamp(in, options.getTimeStampOptions());
                                TimeStampToken token = new TimeStampToken(tsToken);
                                metaInfOut.write(token.toByteArray(false, true));
                                digestValue = token.getHashedMessage();
                                break;
                            default:
                                throw new UnsupportedOperationException("Invalid signature type has been specified.");
                        }
                    } else if (generatorOptions.getAsicOpts().getFormat().equals(ASiCFormat.EXTENDED)) {
                        switch (generatorOptions.getAsicOpts().getSignatureType()) {
                            case CADES:
                                InputHandler cadesIn = DataHandlerBuilder.get()
                                        .setInputStream(in).buildInput();
                                // The digest algorithm's toString() must be a name MessageDigest
                                // recognizes; commons-codec getDigest throws
                                // IllegalArgumentException otherwise. Only the digest is kept
                                // here, because ASiC-E signs the manifest afterwards.
                                MessageDigest md = DigestUtils.getDigest(options.getDigestAlgorithm().toString());
                                digestValue = DigestUtils.updateDigest(md, cadesIn.getInputAsNewStream()).digest();
                                break;
                            case TIMESTAMP:
                                InputHandler tsIn = DataHandlerBuilder.get()
                                        .setInputStream(in).buildInput();
                                digestValue = DigestUtils.digest(DigestUtils.getDigest(options.getDigestAlgorithm().toString()), tsIn.getInputAsNewStream());
                                break;
                            // XADES with ASiC-E falls here and throws an unchecked exception
                            // rather than a CapiException, after the data entry has already been
                            // opened.
                            default:
                                throw new UnsupportedOperationException("Invalid signature type has been specified.");
                        }
                    }
                    metaInfOut.flush();
                } catch (XMLStreamException ex) {
                    // Checked exceptions from signing and XML processing are wrapped as
                    // CapiException 1003; only some kinds are logged first.
                    throw new CapiException("Inner exception: ", 1003, ex);
                } catch (ParserConfigurationException ex) {
                    throw new CapiException("Inner exception: ", 1003, ex);
                } catch (SAXException ex) {
                    throw new CapiException("Inner exception: ", 1003, ex);
                } catch (TransformerException ex) {
                    throw new CapiException("Inner exception: ", 1003, ex);
                } catch (FileNotFoundException ex) {
                    LOG.error(ex.getMessage(), ex);
                    throw new CapiException("Inner exception: ", 1003, ex);
                } catch (MalformedURLException ex) {
                    LOG.error(ex.getMessage(), ex);
                    throw new CapiException("Inner exception: ", 1003, ex);
                } catch (KeyStoreException ex) {
                    LOG.error(ex.getMessage(), ex);
                    throw new CapiException("Inner exception: ", 1003, ex);
                } catch (NoSuchAlgorithmException ex) {
                    LOG.error(ex.getMessage(), ex);
                    throw new CapiException("Inner exception: ", 1003, ex);
                } catch (UnrecoverableKeyException ex) {
                    LOG.error(ex.getMessage(), ex);
                    throw new CapiException("Inner exception: ", 1003, ex);
                } catch (KeyManagementException ex) {
                    LOG.error(ex.getMessage(), ex);
                    throw new CapiException("Inner exception: ", 1003, ex);
                } catch (URISyntaxException ex) {
                    LOG.error(ex.getMessage(), ex);
                    throw new CapiException("Inner exception: ", 1003, ex);
                } finally {
                    try {
                        // Both streams are closed whether or not signing succeeded. A close
                        // failure is only logged, so it cannot replace the original exception.
                        in.close();
                    } catch (IOException ex) {
                        LOG.error("Unable to close input cloner stream.", ex);
                    }
                    try {
                        metaInfOut.close();
                    } catch (IOException ex) {
                        LOG.error("Unable to close META-INF output stream.", ex);
                    }
                }
                MetaInfSignatureInfo signatureInfo = new MetaInfSignatureInfo();
                signatureInfo.setDataFilename(entryName);
                signatureInfo.setDigestValue(digestValue);
                signatureInfo.setDigestMethod(options.getDigestAlgorithm());
                // ByteArrayOutputStream ignores close(), so toByteArray() still returns the
                // collected bytes. In ASiC-E each key is a fresh empty array, so every entry still
                // adds its own pair.
                metaInfSignatures.put(metaInfOut.toByteArray(), signatureInfo);
                // ASiC-S keeps a single data object per call; the list already has only one
                // element.
                if (generatorOptions.getAsicOpts().getFormat() == ASiCFormat.SIMPLE) {
                    break;
                }
            }
        } catch (IOException ex) {
            // I/O failures, for example from putNextEntry, become code 1003 here. zipOut is not
            // closed on this path.
            throw new CapiException("IOException occurred.", 1003, ex);
        }
    }

    /**
     * Writes the META-INF signatures (and, for ASiC-E, the signed manifest) to the ZIP archive, then closes it.
     *
     * @param options generator options
     * @throws CapiException
     */
    @Override
    protected void specificPostProcessEntries(ASiCGeneratorOptions options) throws CapiException {
        try {
            String currentEntryName;
            if (generatorOptions.getAsicOpts().getFormat().equals(ASiCFormat.SIMPLE)) {
                int index = 0;
                // One pair exists per packed entry, and each pair is written under the same
                // getSignatureFilename() name. A second pair would therefore hit ZipOutputStream's
                // rejection of duplicate entry names.
                for (Map.Entry<byte[], MetaInfSignatureInfo> sigEntry : metaInfSignatures.entrySet()) {
                    ++index;
                    byte[] sigContent = sigEntry.getKey();
                    MetaInfSignatureInfo sigInfo = sigEntry.getValue();

                    currentEntryName = getSignatureFilename();
                    ZipEntry metaInfSigEntry = new ZipEntry(currentEntryName);
                    zipOut.putNextEntry(metaInfSigEntry);

                    InputStream in = new ByteArrayInputStream(sigContent);
                    try {
                        int inByte;
                        // Copies the signature one byte at a time into the newly opened entry.
                        // That entry is deflated, because the method was reset after the mimetype.
                        while ((inByte = in.read()) >= 0) {
                            zipOut.write(inByte);
                        }
                    } finally {
                        try {
                            in.close();
                        } catch (IOException ex) {
                            LOG.error("Unable to close META-INF input stream.", ex);
                        }
                    }

                    if (options.getAsicOpts().getFormat() != ASiCFormat.SIMPLE) {
                        sigInfo.setSignatureFilename(currentEntryName);
                        sigInfo.setIndex(index);
                    }
                }
            } else if (generatorOptions.getAsicOpts().getFormat().equals(ASiCFormat.EXTENDED)) {
                // Receives the signature or timestamp over the manifest. It is written later as
                // the single ASiC-E signature entry.
                ByteArrayOutputStream metaSigOut = new ByteArrayOutputStream();
                String signatureEntryName = getSignatureFilename();
                int manifestIndex = 1;

                // MessageFormat fills the pattern's {0} with manifestIndex, which is always 1
                // here, so each container gets one manifest.
                String manifestName = MessageFormat.format(ASiCConst.GENERATOR_ASIC_E_MANIFEST_MULTIPLE_FILENAME_PATTERN, manifestIndex);
                ZipEntry manifest = new ZipEntry(manifestName);
                // The manifest entry is opened before its XML exists. Its bytes reach zipOut only
                // through manifestIn further below.
                zipOut.putNextEntry(manifest);

                // The XML is built in memory first, so the same cached bytes can be both stored
                // and signed.
                CacheOutputStream output = new CacheOutputStream();
                XMLOutputFactory xof = XMLOutputFactory.newInstance();
                XMLStreamWriter writer = xof.createXMLStreamWriter(output, "UTF-8");
                ASiCXMLUtils.startManifest(writer);
                // The manifest first references the signature entry by name and signature type,
                // then lists one data object per map pair.
                ASiCXMLUtils.completeSigRef(writer, signatureEntryName, generatorOptions.getAsicOpts().getSignatureType());

                for (Map.Entry<byte[], MetaInfSignatureInfo> sigEntry : metaInfSignatures.entrySet()) {
                    MetaInfSignatureInfo sigInfo = sigEntry.getValue();

                    // Each reference carries the entry name, digest algorithm and Base64 digest
                    // recorded during packing. A pair with a null digest cannot be encoded here.
                    ASiCXMLUtils.completeDataObjRef(writer, sigInfo.getDataFilename(),
                            sigInfo.getDigestMethod(), Base64.toBase64String(sigInfo.getDigestValue()));
                }
                ASiCXMLUtils.endManifest(writer);
                // Flushing and closing the writer completes the XML in the cache before the cache
                // is read back.
                writer.flush();
                writer.close();
                // Built while the manifest entry is current, around the cached XML and zipOut,
                // like the data streams in packing.
                ClonerInputStream manifestIn = new ClonerInputStream(new BufferedInputStream(output.getCache()), this.zipOut);

                // The manifest is signed with the first signing entry's key, level and digest
                // settings. The list must not be empty, or get(0) throws.
                SignatureOptions signOptions = generatorOptions.getSignEntriesOptions().get(0);
                switch (generatorOptions.getAsicOpts().getSignatureType()) {
                    // Uses the same CAdES settings as ASiC-S packing, but the signed content is
                    // the manifest rather than a data file.
                    case CADES:
                        InputHandler cadesIn = DataHandlerBuilder.get()
                                .setInputStream(manifestIn).buildInput();
                        CadesSignatureGenerator cades = new CadesSignatureGenerator();
                        CadesSignatureOptions cadesOpts = new CadesSignatureOptions();
                        cadesOpts.setKeyStore(signOptions.getKeyStore());
                        cadesOpts.setKeyStorePassword(signOptions.getKeyStorePassword());
                        cadesOpts.setAlias(signOptions.getAlias());
                        cadesOpts.setSignatureMode(SignatureMode.DETACHED);
                        cadesOpts.setSignatureLevel(signOptions.getSignatureLevel());
                        if (signOptions.getSignatureLevel() != SignatureLevel.BES) {
                            cadesOpts.setTimeStampOptions(signOptions.getTimeStampOptions());
                            cadesOpts.setCertdb(signOptions.getCertdb());
                        }
                        cadesOpts.setInput(cadesIn);
                        cadesOpts.setOutput(DataHandlerBuilder.get().setOutputStream(metaSigOut).buildOutput());
                        cadesOpts.setDerEncoded(true);
                        cadesOpts.setDigestAlgorithm(signOptions.getDigestAlgorithm());
                        cadesOpts.setSignWithExpiredCertificate(signOptions.isSignWithExpiredCertificate());

                        cades.sign(cadesOpts);
                        break;
                    case TIMESTAMP:
                        byte[] tsToken = signOptions.getTimeStampOptions().getTSAClient()
                                .stamp(manifestIn, signOptions.getTimeStampOptions());
                        // Only the encoded token is stored. No digest is recorded, because the
                        // manifest does not list itself.
                        metaSigOut.write(new TimeStampToken(tsToken).toByteArray(false, true));
                        break;
                    // Any other type leaves metaSigOut empty, so the signature entry below is
                    // written with no content.
                    default:
                        break;
                }

                currentEntryName = signatureEntryName;
                ZipEntry metaInfSigEntry = new ZipEntry(currentEntryName);
                // Opening the signature entry ends the manifest entry, and bytes written to zipOut
                // afterwards belong to the signature. The signing call above therefore had to
                // finish reading manifestIn first.
                zipOut.putNextEntry(metaInfSigEntry);
                metaSigOut.flush();

                InputStream in = new ByteArrayInputStream(metaSigOut.toByteArray());
                try {
                    int inByte;
                    while ((inByte = in.read()) >= 0) {
                        zipOut.write(inByte);
                    }
                } finally {
                    try {
                        in.close();
                    } catch (IOException ex) {
                        LOG.error("Unable to close META-INF input stream.", ex);
                    }
                }
                manifestIn.close();
            }
        } catch (IOException ex) {
            // Errors here are logged through java.util.logging instead of LOG, then wrapped with
            // code 1003 and a message naming the exception type.
            java.util.logging.Logger.getLogger(ASiCGenerator.class.getName()).log(Level.SEVERE, null, ex);
            throw new CapiException("IOException occurred.", 1003, ex);
        } catch (XMLStreamException ex) {
            java.util.logging.Logger.getLogger(ASiCGenerator.class.getName()).log(Level.SEVERE, null, ex);
            throw new CapiException("XMLStreamException occurred: ", 1003, ex);
        } catch (KeyStoreException ex) {
            java.util.logging.Logger.getLogger(ASiCGenerator.class.getName()).log(Level.SEVERE, null, ex);
            throw new CapiException("KeyStoreException occurred: ", 1003, ex);
        } catch (NoSuchAlgorithmException ex) {
            java.util.logging.Logger.getLogger(ASiCGenerator.class.getName()).log(Level.SEVERE, null, ex);
            throw new CapiException("NoSuchAlgorithmException occurred: ", 1003, ex);
        } catch (UnrecoverableKeyException ex) {
            java.util.logging.Logger.getLogger(ASiCGenerator.class.getName()).log(Level.SEVERE, null, ex);
            throw new CapiException("UnrecoverableKeyException occurred: ", 1003, ex);
        } catch (KeyManagementException ex) {
            java.util.logging.Logger.getLogger(ASiCGenerator.class.getName()).log(Level.SEVERE, null, ex);
            throw new CapiException("KeyManagementException occurred: ", 1003, ex);
        } catch (URISyntaxException ex) {
            java.util.logging.Logger.getLogger(ASiCGenerator.class.getName()).log(Level.SEVERE, null, ex);
            throw new CapiException("URISyntaxException occurred: ", 1003, ex);
        } finally {
            try {
                // zipOut is closed on both success and failure. Closing writes the ZIP central
                // directory and closes the caller's stream, so no entry can be added afterwards.
                zipOut.close();
            } catch (IOException ex) {
                LOG.error("Unable to close ZIP output stream.", ex);
            }
        }
    }

    /**
     * All the update operations are done by the ASiCUpdater.
     *
     * @param options
     * @throws CapiException
     */
    protected void innerUpdate(SignatureOptions options) throws CapiException {
        // Updating an existing container is delegated entirely to the static ASiCUpdater.update;
        // none of this generator's fields are used.
        ASiCUpdater.update(options);
    }

    /**
     * Entry waiting to be packed: its file (used for the entry name) and its input stream.
     */
    private final class PendingEntry {

        /**
         * Only the last path element of this file is used, as the ZIP entry name.
         */
        private final File file;
        /**
         * Read once, through the ClonerInputStream wrapper, while the data entry is packed.
         */
        private final InputStream stream;

        private PendingEntry(File file, InputStream stream) {
            this.file = file;
            this.stream = stream;
        }

    }

}
