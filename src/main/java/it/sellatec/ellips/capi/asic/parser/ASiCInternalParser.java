/*
 * Parses an ASiC container, which is a ZIP archive, into an ASiCContainer built by a reused
 * ASiCContainerFactory. parse resets the per-call state and fixes the ASiC-S or ASiC-E format from
 * the file extension, the container MIME type or the stored mimetype entry. It then streams the
 * entries one by one to readMimetype, readMetaInfEntry or readDataEntry, which fill maps keyed by
 * entry name. validateContainer then checks the structure, picks the CAdES, XAdES or timestamp
 * engine from the signature file names, parses each signature, checks ASiC-E digests and registers
 * signed and unsigned files with the factory. All this state lives in instance fields, so an
 * instance must not run two parses at once.
 */
package it.sellatec.ellips.capi.asic.parser;

import com.ctc.wstx.stax.WstxInputFactory;
import com.ctc.wstx.stax.WstxOutputFactory;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.dataformat.xml.JacksonXmlModule;
import com.fasterxml.jackson.dataformat.xml.XmlFactory;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.fasterxml.jackson.module.jaxb.JaxbAnnotationModule;

import zalmeno.validator.bean.ParsedTransientDocument;
import zalmeno.validator.bean.ReferenceDoc;
import zalmeno.validator.bean.TransientDocument;
import zalmeno.validator.parser.tsa.TSRParserBuilder;
import zalmeno.validator.parser.utils.EventHandlerMultiSelector;
import zalmeno.validator.parser.utils.EventHandlerSelector;

import it.sellatec.ellips.capi.asic.ASiCConst;
import it.sellatec.ellips.capi.asic.ASiCFormat;
import it.sellatec.ellips.capi.asic.ASiCSignatureType;
import it.sellatec.ellips.capi.asic.envelope.ASiCContainer;
import it.sellatec.ellips.capi.asic.envelope.ASiCContainerFactory;
import it.sellatec.ellips.capi.asic.parser.util.ASiCContentData;
import it.sellatec.ellips.capi.asic.utils.ASiCCommonUtils;
import it.sellatec.ellips.capi.asic.utils.MetaInfDocInfo;
import it.sellatec.ellips.capi.asic.utils.MetaInfSignatureInfo;
import it.sellatec.ellips.capi.asic.utils.xml.ASiCXMLUtils;
import it.sellatec.ellips.capi.cms.parser.CadesParserBuilder;
import it.sellatec.ellips.capi.container.ContainerParser;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.datahandlers.builders.DataHandlerBuilder;
import it.sellatec.ellips.capi.datahandlers.inputs.ByteInputHandler;
import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.http.util.CacheOutputStream;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.signature.DigestAlgorithm;
import it.sellatec.ellips.capi.util.XMLCommonUtils;
import it.sellatec.ellips.capi.utils.xml.ASiCManifestType;
import it.sellatec.ellips.capi.utils.xml.DataObjectReferenceType;
import it.sellatec.ellips.capi.utils.xml.ReferenceType;
import it.sellatec.ellips.capi.utils.xml.SignatureType;
import it.sellatec.ellips.capi.utils.xml.XAdESSignaturesType;
import it.sellatec.ellips.capi.xml.parser.XadesParserBuilder;
import it.sellatec.vol.utils.Constants;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.naming.OperationNotSupportedException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Parser for ASiC containers: it is a unique parser for ASiC-S and ASiC-E
 * structures, regardless of the signature type.
 * 
 */
public class ASiCInternalParser extends ContainerParser<ASiCContainer> {
	private static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

	/**
	 * Shared by parse and the read methods: each reader consumes zipInput until read returns -1,
	 * which ZipInputStream reports at the end of the current entry, so the next getNextEntry call
	 * moves to the following entry.
	 */
	private ZipInputStream zipInput;
	private InputStream bufferedInput;
	/**
	 * Entry being processed; the readers take its name and method from here, so parse must set it
	 * before calling any of them.
	 */
	private ZipEntry currentEntry;

	/**
	 * Content of every non-signature file, keyed by full ZIP entry name; its keys also seed the
	 * list of unsigned files in validateContainer.
	 */
	private Map<String,ASiCContentData> contentEntries;
	/**
	 * One info per signature, keyed by the signature entry name or, for a CAdES manifest, by its
	 * SigReference URI; the two merge only when those strings are equal.
	 */
	private Map<String,MetaInfSignatureInfo> signatureInfos;
	/**
	 * Decoded reference URIs of each XAdES signature file, keyed by that file's entry name and
	 * appended in document order across all its Signature elements.
	 */
	private Map<String,List<String>> signatureReferences;

	/**
	 * Created once in the constructor and reset at the start of each parse, so data from an
	 * earlier container does not carry into the next.
	 */
	private final ASiCContainerFactory containerFactory;
	private final NetworkConfig networkConfig;
	private final TimeZone timeZone;

	/**
	 * Engine chosen for the signature file being processed in validateContainer; the factory keeps
	 * the first one seen so that mixed containers are rejected.
	 */
	private ASiCSignatureType signatureType = null;

	/**
	 * Reads the ZIP archive comment from the end-of-central-directory record at the end of the
	 * container, which ZipInputStream does not expose.
	 * 
	 * @return the type of a comment of the form "mimetype=&lt;type&gt;"; null for any other comment or none
	 * @throws IOException
	 */
	private static String readMimetypeRootComment(InputHandler container) throws IOException {
		// Reads a fresh stream of the whole container, so zipInput's position is not affected.
		byte[] zip;
		try (InputStream in = container.getInputAsNewStream()) {
			zip = in.readAllBytes();
		}
		// the record is 22 bytes, then the comment, whose length ends the record
		for (int i = zip.length - 22; i >= 0 && i >= zip.length - 22 - 0xFFFF; i--) {
			// The comment length is little-endian in bytes 20 and 21 of the record: bytes 0x0A,
			// 0x00 give 10.
			int length = (zip[i + 20] & 0xFF) | (zip[i + 21] & 0xFF) << 8;
			// Needs both the PK\5\6 end-of-central-directory signature and a length that ends
			// exactly at the last byte, so that signature bytes inside entry data are passed over.
			// Example: a record at 968 with a 10-byte comment gives 968 + 22 + 10 = 1000.
			if (zip[i] == 0x50 && zip[i + 1] == 0x4B && zip[i + 2] == 5 && zip[i + 3] == 6 && i + 22 + length == zip.length) {
				String comment = new String(zip, i + 22, length, StandardCharsets.UTF_8);
				// The comment is decoded as UTF-8; a matching record whose comment lacks the key
				// ends the scan with null instead of searching further back.
				return comment.startsWith(ASiCConst.ASIC_MYMETYPE_COMMENT_KEY)
						? comment.substring(ASiCConst.ASIC_MYMETYPE_COMMENT_KEY.length()) : null;
			}
		}
		return null;
	}

	/**
	 * Reads the MIME type from the "mimetype" stored entry
	 * 
	 * @return {@code true} when successful; {@code false} when the current entry is not the "mimetype" one
	 * @throws CapiException
	 * @throws IOException
	 */
	private boolean readMimetype() throws CapiException, IOException {
		// parse calls this on the first entry. When that entry is not mimetype, the format must
		// already be known from the extension or the container MIME type, or 50023 is thrown.
		// Returning false leaves currentEntry for the main loop to process.
		if (!(ASiCConst.MIMETYPE_FILENAME.equals(currentEntry.getName()))) {
			if (containerFactory.getFormat() == null)
				throw new CapiException("ASiC format should be specified in mimetype or file extension.", 50023);

			return false;
		}
		
		// The mimetype entry must be stored uncompressed; any other ZIP method is rejected,
		// whatever its text.
		if (currentEntry.getMethod() != ZipEntry.STORED)
			throw new CapiException("MIME type file inside ASiC has incorrect format: ZIP method is not STORE.", 50023);

		// load mimetype
		final ByteArrayOutputStream bout = new ByteArrayOutputStream();
		try {
			int ch;
			while ((ch = zipInput.read()) >= 0)
				bout.write(ch);
			bout.flush();

			// Decoded with the platform default charset and compared exactly, so a trailing
			// newline or space makes the type unrecognised.
			final String mimeType = new String(bout.toByteArray());
			containerFactory.setMimetypeContent(mimeType);
			ASiCFormat formatFromMime = null;
			if (ASiCConst.ASIC_S_MIMETYPE.equals(mimeType)) {
				formatFromMime = ASiCFormat.SIMPLE;
			} else if (ASiCConst.ASIC_E_MIMETYPE.equals(mimeType)) {
				formatFromMime = ASiCFormat.EXTENDED;
			}
			// Three outcomes. With no format yet, the format comes from the MIME type, or parsing
			// fails. A known format that disagrees with a recognised MIME type fails. An
			// unrecognised MIME type with a format already set is accepted, and its text is still
			// stored in the factory.
			if (containerFactory.getFormat() == null) {
				if (formatFromMime == null)
					throw new CapiException("MIME type inside file is not an ASiC one and MIME type could not be inferred from file extension.", 50023);
				containerFactory.setFormat(formatFromMime);
			} else if (formatFromMime != null && formatFromMime != containerFactory.getFormat()) {
				throw new CapiException("MIME type inside file is not conformant with file extension.", 50023);
			}
		} finally {
			try {
				bout.close();
			} catch (IOException e) {
				logger.error("Unable to close byte array output stream.", e);
			}
		}
		// true tells parse to step past this entry before its main loop.
		return true;
	}

	/**
	 * Reads a generic data entry
	 * 
	 * @throws CapiException
	 * @throws IOException
	 */
	private void readDataEntry() throws CapiException, IOException {
		// Every file not recognised as a META-INF manifest or signature comes here, including
		// other META-INF files, and is buffered in full before a handler is built over the cache.
		int ch;
		final CacheOutputStream bos = new CacheOutputStream(8192);
		try {
			while ((ch = zipInput.read()) >= 0)
				bos.write(ch);
			bos.flush();

			final ASiCContentData contentEntry = new ASiCContentData();
			contentEntry.setContentData(DataHandlerBuilder.get().setInputStream(bos.getCache(false)).setName(currentEntry.getName()).buildInput());
			contentEntries.put(currentEntry.getName(), contentEntry);
			// For ASiC-S, links this file to a signature read earlier by putting its name on the
			// first info found. HashMap order is unspecified, but validateContainer rejects ASiC-S
			// with more than one signature file. readMetaInfEntry makes the reverse link, so
			// either entry order works.
			if (containerFactory.getFormat() != null && containerFactory.getFormat().equals(ASiCFormat.SIMPLE)) {
				if(!signatureInfos.isEmpty()) {
					MetaInfSignatureInfo sigInfo = signatureInfos.entrySet().iterator().next().getValue();
					sigInfo.setDataFilename(currentEntry.getName());
				}
			}
		} catch (GeneralSecurityException e) {
			// Handler-building failures surface as IOException, which parse turns into
			// CapiException 1003.
			throw new IOException(e);
		} catch (URISyntaxException e) {
			throw new IOException(e);
		} finally {
			bos.close();
		}
	}

	/**
	 * Reads a stored MetaInf entry
	 * 
	 * @throws CapiException
	 * @throws IOException
	 */
	private void readMetaInfEntry() throws CapiException, IOException {
		// The whole entry is kept in memory, since the bytes are reused as signed content,
		// manifest content or XML input.
		final ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] signedByte;
		try {
			int b;
			while ((b = zipInput.read()) >= 0)
				bos.write(b);
			bos.flush();
			signedByte = bos.toByteArray();

		} finally {
			try {
				bos.close();
			} catch (IOException e) {
				logger.error("Unable to close byte output stream.", e);
			}
		}
		// CAdES manifests go to parseManifest. Other recognised signature names are stored as
		// signed content, except the XAdES manifest name, which is not stored here.
		if (currentEntry.getName().matches(ASiCConst.PARSER_ASIC_E_CADES_MANIFEST_FILENAME_REGEX)) {
			parseManifest(currentEntry.getName(), signedByte);
		} else if (ASiCCommonUtils.isValidSignatureFilename(currentEntry.getName(), containerFactory.getFormat())) {
			if (!currentEntry.getName().equals(ASiCConst.PARSER_ASIC_E_XADES_MANIFEST_FILENAME)) {
				// An info can already exist under this name when parseManifest created it from a
				// matching SigReference URI; then only the signed bytes are added and the manifest
				// data stays.
				if (signatureInfos.containsKey(currentEntry.getName())) {
					signatureInfos.get(currentEntry.getName()).setSignedContent(signedByte);
				} else {
					final MetaInfSignatureInfo signatureInfo = new MetaInfSignatureInfo();
					if (containerFactory.getFormat() != null && containerFactory.getFormat().equals(ASiCFormat.EXTENDED)) {
						// we will put the data filename when parse the manifest if exists
					} else if (containerFactory.getFormat() != null && containerFactory.getFormat().equals(ASiCFormat.SIMPLE)) {
						// For ASiC-S, pairs the signature with a data file read earlier;
						// readDataEntry covers the opposite order.
						if(!contentEntries.isEmpty()) {
							final String key = contentEntries.keySet().iterator().next();
							signatureInfo.setDataFilename(key);
						}
						signatureInfo.setSignatureFilename(currentEntry.getName());
					}
					signatureInfo.setSignedContent(signedByte);
					signatureInfos.put(currentEntry.getName(), signatureInfo);
				}
				// ASiC-E XAdES files carry their own references, so they are parsed here into
				// document entries rather than through a separate manifest.
				if (containerFactory.getFormat() == ASiCFormat.EXTENDED && currentEntry.getName().matches(ASiCConst.PARSER_ASIC_E_XADES_SIGNATURE_FILENAME_REGEX)) {
					parseXadesSignatures(signedByte);
				}
			}
		}
	}

	/**
	 * Generic method to parse an XML reading its value using the given
	 * {@link Class} type
	 * 
	 * @param <T>         the class to read the document as
	 * @param xmlDocument the XML raw form
	 * @param valueType   the {@link Class} to read the document as
	 * @return an instance of the given {@link Class} containing the read document
	 * @throws CapiException
	 */
	private static <T> T readXmlValue(byte[] xmlDocument, Class<T> valueType) throws CapiException {
		final ByteArrayInputStream bIn = new ByteArrayInputStream(xmlDocument);
		if (!ASiCXMLUtils.isValidManifest(bIn))
			throw new CapiException("XML file is not a valid ASiC manifest.", 3010);
		// reset() returns to position 0, the default mark of a ByteArrayInputStream, after the
		// validity check consumed the stream.
		bIn.reset();
		T object = null;
		try {
			// Unwrapped lists match repeated elements such as several DataObjectReference, JAXB
			// annotations on the target types give the element names, and unknown elements are
			// ignored rather than failing.
			final JacksonXmlModule jacksonModule = new JacksonXmlModule();
			jacksonModule.setDefaultUseWrapper(false);

			final WstxInputFactory wstXInputFactory = new WstxInputFactory();
			final WstxOutputFactory wstxOutputFactory = new WstxOutputFactory();
			final XmlFactory xmlFactory = new XmlFactory(wstXInputFactory, wstxOutputFactory);
			final XmlMapper xmlMapper = new XmlMapper(xmlFactory, jacksonModule);
			xmlMapper.registerModule(new JaxbAnnotationModule());
			xmlMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
			object = xmlMapper.readValue(xmlDocument, valueType);
		} catch (IOException ioException) {
			logger.error(ioException.getMessage(), ioException);
		} catch (Throwable exception) {
			logger.error(exception.getMessage(), exception);
		}

		// Every exception above is only logged, so a null result turns any mapping failure into
		// the same CapiException 3010.
		if (object == null) {
			final CapiException e = new CapiException("Unable to parse ASiC manifest.", 3010);
			logger.error("Unable to parse ASiC manifest: ", e);
			throw e;
		}
		return object;
	}

	/**
	 * Parses the ASiC manifest XML
	 * 
	 * @param currentEntryName the entry name
	 * @param manifestByte     the manifest content
	 * @throws CapiException
	 */
	private void parseManifest(String currentEntryName, byte[] manifestByte) throws CapiException {
		// The SigReference URI names the signature this manifest belongs to and becomes the key;
		// it merges with the info from readMetaInfEntry only when it equals that signature's ZIP
		// entry name.
		final ASiCManifestType manifest = readXmlValue(manifestByte, ASiCManifestType.class);
		final String asigReferenceUri = manifest.getSigReference().getURI();
		MetaInfSignatureInfo asicSignatureInfo;
		if (signatureInfos.containsKey(asigReferenceUri)) {
			asicSignatureInfo = signatureInfos.get(asigReferenceUri);
		} else {
			asicSignatureInfo = new MetaInfSignatureInfo();
			signatureInfos.put(asigReferenceUri, asicSignatureInfo);
		}
		// The data filename is the manifest itself, because in ASiC-E the CAdES signature covers
		// the manifest; validateContainer feeds the manifest bytes to the CAdES parser under this
		// name.
		asicSignatureInfo.setDataFilename(currentEntryName);
		asicSignatureInfo.setSignatureFilename(asigReferenceUri);
		asicSignatureInfo.setManifestContent(manifestByte);
		final HashMap<String, MetaInfDocInfo> docInfos = new HashMap<>();
		// Each DataObjectReference gives one expected file with its digest; a repeated URI keeps
		// the last one. validateContainer recomputes these digests and compares them.
		for (DataObjectReferenceType ref : manifest.getDataObjectReference()) {
			final String documentUri = ref.getURI();
			final MetaInfDocInfo docInfo = new MetaInfDocInfo();
			docInfo.setDataFilename(documentUri);
			docInfo.setManifestFilename(currentEntryName);
			docInfo.setDigestMethod(DigestAlgorithm.valueFromXadesId(ref.getDigestMethod().getAlgorithm()));
			docInfo.setDigestValue(ref.getDigestValue());
			docInfos.put(documentUri, docInfo);
		}
		asicSignatureInfo.setDocsInfo(docInfos);
	}

	/**
	 * Parses the XADES signatures XML
	 * 
	 * @param signatureByte the signatures XML content
	 * @throws CapiException
	 */
	private void parseXadesSignatures(byte[] signatureByte) throws CapiException {
		// The stream is checked for conformance first, then rewound and passed to extractSignedXml
		// for the DOM parse.
		final ByteArrayInputStream bIn = new ByteArrayInputStream(signatureByte);
		if (!ASiCXMLUtils.isValidASiCXADESSignature(bIn))
			throw new CapiException("XML file is not conformant to XADES-E ASiC specifications.", 3010);
		bIn.reset();
		if (!currentEntry.getName().matches(ASiCConst.PARSER_ASIC_E_XADES_SIGNATURE_FILENAME_REGEX))
			return;

		XAdESSignaturesType signature = null;
		try {
			final JacksonXmlModule jacksonModule = new JacksonXmlModule();
			jacksonModule.setDefaultUseWrapper(false);

			final WstxInputFactory wstXInputFactory = new WstxInputFactory();
			final WstxOutputFactory wstxOutputFactory = new WstxOutputFactory();
			final XmlFactory xmlFactory = new XmlFactory(wstXInputFactory, wstxOutputFactory);
			final XmlMapper xmlMapper = new XmlMapper(xmlFactory, jacksonModule);
			xmlMapper.registerModule(new JaxbAnnotationModule());
			xmlMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
			signature = xmlMapper.readValue(signatureByte, XAdESSignaturesType.class);
		} catch (IOException ioException) {
			logger.error(ioException.getMessage(), ioException);
		}
		if (signature == null) {
			final CapiException e = new CapiException("Unable to parse XADES ASiC-E signatures.", 3010);
			logger.error("Unable to parse XADES ASiC-E signatures: ", e);
			throw e;
		}
		// All Signature elements in one file share the info entry keyed by that file's name, and
		// its document map gathers the references of them all.
		final HashMap<String, MetaInfDocInfo> docInfos = new HashMap<>();
		// Every Signature element of the file looks up the same info, keyed by the file's entry
		// name.
		for(SignatureType signatureType : signature.getSignature()) {
			MetaInfSignatureInfo asicSignatureInfo;
			final List<ReferenceType> refs = signatureType.getSignedInfo().getReference();
			if (signatureInfos.containsKey(currentEntry.getName())) {
				asicSignatureInfo = signatureInfos.get(currentEntry.getName());
			} else {
				asicSignatureInfo = new MetaInfSignatureInfo();
				signatureInfos.put(currentEntry.getName(), asicSignatureInfo);
			}
			// Signed content is only the matching ds:Signature element, serialized on its own; with
			// several Signature elements it is the whole file, so that each of them is verified.
			asicSignatureInfo.setSignedContent(signature.getSignature().size() > 1 ? signatureByte : extractSignedXml(bIn, signatureType.getId()));
			asicSignatureInfo.setDataFilename(currentEntry.getName());
			asicSignatureInfo.setSignatureFilename(currentEntry.getName());
			// A non-null manifest content makes validateContainer take the signed files from the
			// document entries instead of the data filename.
			asicSignatureInfo.setManifestContent(signatureByte);
			for (ReferenceType ref : refs) {
				String refUri;
				try {
				 // Percent-decoding lets URIs match ZIP entry names. For example, "my%20file.txt"
				 // becomes "my file.txt"; a '+' stays, as URLDecoder would turn it into a space.
				 refUri = URLDecoder.decode(ref.getURI().replace("+", "%2B"), "UTF-8");
				} catch (UnsupportedEncodingException e) {
					refUri = ref.getURI();
				}
				// Every reference is recorded here, including typed ones that get no document
				// entry below.
				if(signatureReferences.containsKey(currentEntry.getName())) {
					signatureReferences.get(currentEntry.getName()).add(refUri);
				} else {
					List<String> refListUri = new ArrayList<>();
					refListUri.add(refUri);
					signatureReferences.put(currentEntry.getName(), refListUri);
				}
				// Only references without a Type become expected documents. Typed ones stay in
				// signatureReferences alone, so validateContainer neither looks them up as files
				// nor checks their digests.
				if (ref.getType() == null || ref.getType().equals("")) {
					final MetaInfDocInfo docInfo = new MetaInfDocInfo();
					docInfo.setDataFilename(refUri);
					docInfo.setManifestFilename(currentEntry.getName());
					docInfo.setDigestMethod(DigestAlgorithm.valueFromXadesId(ref.getDigestMethod().getAlgorithm()));
					docInfo.setDigestValue(ref.getDigestValue());
					docInfos.put(refUri, docInfo);
					// The shared map is stored again on each pass, so the info ends up with the
					// entries of all Signature elements.
					asicSignatureInfo.setDocsInfo(docInfos);
				}
			}
		}
	}

	/**
	 * Extracts the signature with the given id, carrying over the namespace
	 * declarations of the root element
	 */
	private byte[] extractSignedXml(ByteArrayInputStream bIn, String signatureId) {
		try {
			// Rewinds the stream already read in parseXadesSignatures, so the DOM parse starts at
			// the first byte.
			bIn.reset();
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			// External general and parameter entities and external DTDs are not loaded.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(bIn);

			final ByteArrayOutputStream bout = new ByteArrayOutputStream();
			final StreamResult streamResult = new StreamResult(bout);

			// Tries the root by prefixed name, then by namespace, then by two fixed names, and
			// takes the first match; it is used only for its namespace declarations.
			NodeList rootNodeList = document.getElementsByTagName(ASiCConst.XML_ASIC_PREFIX + ":" + ASiCConst.XML_ASIC_XADES_SIGNATURES_ELEM);
			if(rootNodeList.getLength() == 0) rootNodeList = document.getElementsByTagNameNS(ASiCConst.XML_ASIC_NS, ASiCConst.XML_ASIC_XADES_SIGNATURES_ELEM);
			if(rootNodeList.getLength() == 0) rootNodeList = document.getElementsByTagName("ns:document-signatures");
			if(rootNodeList.getLength() == 0) rootNodeList = document.getElementsByTagName("signatures");
			Node rootNode = rootNodeList.item(0);
			// Signature elements are found by the ds prefix first, and by the XML Signature
			// namespace only when no element uses that prefix.
			NodeList signatureNodeList = document.getElementsByTagName("ds:Signature");
			Node signatureNode = null;
			if(signatureNodeList.getLength() == 0) signatureNodeList = document.getElementsByTagNameNS(XMLCommonUtils.XMLDSIG_NS, "Signature");
			boolean found = false;
			int j = 0;
			// Stops at the first Signature whose Id equals signatureId; when none matches, the
			// loop ends holding the last Signature in the list.
			while (!found && j < signatureNodeList.getLength()) {
				signatureNode = signatureNodeList.item(j);
				if (signatureNode.getAttributes().getNamedItem("Id").getNodeValue().equals(signatureId)) {
					found = true;
				}
				j++;
			}
			// Copies the root's xmlns declarations onto the signature, so prefixes bound only on
			// the root still resolve when the element is serialized alone; setAttribute overwrites
			// a declaration of the same name.
			ArrayList<Node> rootNodeAttributes = collectXmlnsAttributes(rootNode);
			ArrayList<Node> signatureNodeAttributes = collectXmlnsAttributes(signatureNode);
			rootNodeAttributes.removeAll(signatureNodeAttributes);
			for (Node node : rootNodeAttributes) {
				((Element)signatureNode).setAttribute(node.getNodeName(), node.getNodeValue());
			}
			// A default Transformer writes the element, and these bytes become the signed content.
			final DOMSource source = new DOMSource(signatureNode);
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.transform(source, streamResult);
			return bout.toByteArray();

		} catch (Exception e) {
			// On any failure it logs and returns null, which leaves the signature without signed
			// content; validateContainer then reports it as not present.
			logger.error(e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Matches any attribute name starting with "xmlns", so both the default declaration and
	 * prefixed ones such as xmlns:ds are kept.
	 */
	private static ArrayList<Node> collectXmlnsAttributes(Node node) {
		NamedNodeMap attrs = node.getAttributes();
		ArrayList<Node> result = new ArrayList<>();
		for (int i = 0; i < attrs.getLength(); i++) {
			Node attr = attrs.item(i);
			if (attr.getNodeName().startsWith("xmlns")) {
				result.add(attr);
			}
		}
		return result;
	}
	
	private void validateContainer() throws CapiException {
		// Check META-INF content
		if (signatureInfos.isEmpty())
			throw new CapiException("META-INF has no signature file.", 50023);

		// check container content
		if (contentEntries.isEmpty())
			throw new CapiException("No data in the container.", 50023);

		// Any entry name without a slash counts as a root file: {"a.txt", "dir/b.txt"} passes on
		// "a.txt", while {"dir/b.txt"} fails.
		boolean rootFileExists = false;
		for (final String fileName : contentEntries.keySet()) {
			if (!fileName.contains("/")) {
				// it is in container root
				rootFileExists = true;
				break;
			}
		}
		if (!rootFileExists)
			throw new CapiException("No data in the container root.", 50023);

		// is ASiC-S conformant?
		if (containerFactory.getFormat() == ASiCFormat.SIMPLE) {
			// ASiC-S allows exactly one signature file and one content file, and the content must
			// not sit under META-INF.
			if (signatureInfos.size() > 1)
				throw new CapiException("ASiC-S with more than one signature file.", 50023);
			if (contentEntries.size() > 1)
				throw new CapiException("ASiC-S with more than one content file.", 50023);
			final String fileName = contentEntries.keySet().iterator().next();
			if (fileName.startsWith(ASiCConst.META_INF_NAME))
				throw new CapiException("ASiC-S with content not placed in container root.", 50023);
		}

		// get unsigned files
		final List<String> unsignedEntries = new ArrayList<>(contentEntries.keySet());

		// process signatures
		for(String signatureFile : signatureInfos.keySet()) {
			// Signature files are processed in HashMap iteration order, not ZIP order.
			MetaInfSignatureInfo signatureInfo = signatureInfos.get(signatureFile);
			if (signatureInfo == null) {
				throw new CapiException("Signature file '" + signatureFile + "' is present in ASiC manifest but not in META-INF folder.", 50023);
			}
			// A signature needs signed bytes, and one that has manifest content must list at least
			// one document; otherwise it is not tied to any content.
			if (signatureInfo.getSignedContent() == null || ((signatureInfo.getManifestContent() != null) && (signatureInfo.getDocsInfo() == null || signatureInfo.getDocsInfo().isEmpty())))
				throw new CapiException("Signature " + signatureFile + " not present or not associated with content.", 50023);
	
			// extract signed files
			final List<String> signatureEntries = new ArrayList<>();
			// With a manifest, the signed files are its document entries; without one, the signed
			// file is the single data filename, which for ASiC-S is the one content file.
			if (signatureInfo.getManifestContent() != null)
				signatureEntries.addAll(signatureInfo.getDocsInfo().keySet());
			else 
				signatureEntries.add(signatureInfo.getDataFilename());
			byte[] signatureBytes = signatureInfo.getSignedContent();
			// define engine to use
			if (ASiCConst.PARSER_ASIC_S_CADES_SIGNATURE_FILENAME.equals(signatureFile) || signatureFile.matches(ASiCConst.PARSER_ASIC_E_CADES_SIGNATURE_FILENAME_REGEX)) {
				signatureType = ASiCSignatureType.CADES;
			} else if (ASiCConst.PARSER_ASIC_S_XADES_SIGNATURE_FILENAME.equals(signatureFile) || signatureFile.matches(ASiCConst.PARSER_ASIC_E_XADES_SIGNATURE_FILENAME_REGEX)) {
				signatureType = ASiCSignatureType.XADES;
			} else if (ASiCConst.PARSER_ASIC_S_TIMESTAMP_SIGNATURE_FILENAME.equals(signatureFile) || signatureFile.matches(ASiCConst.PARSER_ASIC_E_TIMESTAMP_SIGNATURE_FILENAME_REGEX)) {
				signatureType = ASiCSignatureType.TIMESTAMP;
			} else {
				throw new CapiException("META-INF has no valid signature file.", 50023);
			}
			if(containerFactory.getSignatureType() == null) {
				containerFactory.setSignatureType(signatureType);
			} else if(containerFactory.getSignatureType() != signatureType) {
				throw new CapiException("Signatures of different types inside the same ASiC container.", 50023);
			}
	
			ParsedTransientDocument sigTD = null;
			try {
				switch(signatureType) {
				case CADES:
				case TIMESTAMP:
					// Names are cut to their last path segment: "META-INF/x.p7s" gives "x.p7s". A
					// name without a slash stays whole, because lastIndexOf gives -1.
					String signatureFileName = signatureInfo.getSignatureFilename().substring(signatureInfo.getSignatureFilename().lastIndexOf("/") + 1);
					String dataFilename = signatureInfo.getDataFilename().substring(signatureInfo.getDataFilename().lastIndexOf("/") + 1);
					InputStream dataIs = null;
					// ASiC-S passes the content file itself as the signed data; ASiC-E passes the
					// manifest bytes, which the signature covers.
					if(containerFactory.getFormat() == ASiCFormat.SIMPLE) {
						dataIs = this.contentEntries.get(signatureInfo.getDataFilename()).getContentData();
					} else if (containerFactory.getFormat() == ASiCFormat.EXTENDED) {
						dataIs = new ByteArrayInputStream(signatureInfo.getManifestContent());
					}
					final InputHandler dataIh = DataHandlerBuilder.get().setInputStream(dataIs).setName(dataFilename).buildInput();
					final SingleHandlerSelector handlerSelector = new SingleHandlerSelector(dataIh);
					final ByteInputHandler signatureIh = new ByteInputHandler(signatureBytes, signatureFileName);
					switch(signatureType) {
					case CADES:
						sigTD = new CadesParserBuilder().build(signatureIh).parse(signatureIh, handlerSelector, networkConfig, timeZone);
						break;
					case TIMESTAMP:
						sigTD = new TSRParserBuilder().build(signatureIh).parse(signatureIh, handlerSelector, networkConfig, timeZone);
						break;
					default:
						break;
					}
					// In ASiC-E the parser's reference list names the manifest, so it is emptied
					// here and rebuilt below from the manifest's document entries and their digest
					// results.
					if (containerFactory.getFormat() == ASiCFormat.EXTENDED) {
						sigTD.getSignerInfo().get(0).getRefDocs().clear();
						sigTD.getRefsDocs().clear();
					}
					break;
				default:
					break;
				}
			} catch (IOException | URISyntaxException | KeyManagementException | KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException e) {
				logger.error(e.getMessage(), e);
				throw new CapiException("Unable to read signature " + signatureFile + ".", 1003, e);
			}
			
			// Holds handlers for each signed file present in the container, in signatureEntries
			// order; the first becomes the XAdES selector's default. Absent names are skipped
			// here, and the next loop rejects those not starting with "#".
			List<InputHandler> handlers = new ArrayList<>();
			for (String s : signatureEntries) {
				ASiCContentData data = this.contentEntries.get(s);
				if (data == null) {
					continue;
				}
				handlers.add(data.getContentDataHandler());
			}
			for (String s : signatureEntries) {
				if (s == null) {
					continue;
				}
				// A file named by any signature leaves the unsigned list; a name listed twice is
				// removed once and not found the second time.
				int foundPos = unsignedEntries.indexOf(s);
				if (foundPos >= 0)
					unsignedEntries.remove(foundPos);
				// In XAdES, a URI starting with "#" points inside the signature document rather
				// than to a ZIP entry, so it is not looked up as a file.
				if(signatureFile.matches(ASiCConst.PARSER_ASIC_E_XADES_SIGNATURE_FILENAME_REGEX) && s.startsWith("#")) {
					continue;
				}
				ASiCContentData data = this.contentEntries.get(s);
				if (data == null) {
					throw new CapiException("Manifest contains file that are not present.", 50023);
				}
				InputStream is = data.getContentData();
				// For ASiC-E the file is hashed with the manifest's algorithm and compared byte
				// for byte with the stored digest. Only a match sets the hash flag; a mismatch
				// neither sets it nor fails the parse.
				if (containerFactory.getFormat() == ASiCFormat.EXTENDED) {
					MetaInfDocInfo dataInfo = signatureInfo.getDocsInfo().get(s);
					MessageDigest messageDigest = DigestUtils.getDigest(dataInfo.getDigestMethod().toString());
					byte[] digest = null;
					try {
						messageDigest = DigestUtils.updateDigest(messageDigest, is);
						digest = messageDigest.digest();
						if (Arrays.equals(digest, dataInfo.getDigestValue())) {
							this.contentEntries.get(s).setHashValid(true);
						}
					} catch (IOException e) {
						throw new CapiException("Error when process ASiC-E File", 1003, e);
					}
				}
				try {
					switch(signatureType) {
					case CADES:
					case TIMESTAMP:
						// The rebuilt reference pairs each file's document id with its hash
						// result, and is added to the first signer only.
						if (containerFactory.getFormat() == ASiCFormat.EXTENDED) {
							TransientDocument td = new ParsedTransientDocument(DataHandlerBuilder.get().setInputStream(this.contentEntries.get(s).getContentData()).setName(s).buildInput());
							sigTD.getSignerInfo().get(0).addRefDoc(new ReferenceDoc(td.getId(), this.contentEntries.get(s).isHashValid()));
						}
						break;
					case XADES:
						// XAdES re-parses the whole signature file for each signed entry, with a
						// selector over all signed files, and stores the result under that entry's
						// name.
						ByteInputHandler signatureHandler = new ByteInputHandler(signatureBytes, signatureInfo.getSignatureFilename().substring(signatureInfo.getSignatureFilename().lastIndexOf("/") + 1));
						sigTD = null;
						switch(signatureType) {
						case XADES:
							sigTD = new XadesParserBuilder().build(signatureHandler).parse(signatureHandler, new MultiHandlerSelector(handlers), networkConfig, timeZone);
							break;
						default:
							break;
						}
						this.containerFactory.addXadesTransientDocument(s, sigTD);
						break;
					default:
						break;
					}
				} catch (IOException | URISyntaxException | KeyManagementException | KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException e) {
					logger.error(e.getMessage(), e);
					throw new CapiException("Unable to read signature " + signatureFile + ".", 1003, e);
				}
				// Each signed file is registered both as object data and as a signed file.
				containerFactory.addObjectData(s, data);
				containerFactory.addSignedFile(s, data);
			}
		
			// CAdES and timestamp results are stored once per signature, under the last segment of
			// its data filename: the content file for ASiC-S, the manifest for ASiC-E.
			switch(signatureType) {
			case CADES:
				containerFactory.addCadesTransientDocument(signatureInfo.getDataFilename().substring(signatureInfo.getDataFilename().lastIndexOf("/") + 1), sigTD);
				break;
			case TIMESTAMP:
				containerFactory.addTimestampTransientDocument(signatureInfo.getDataFilename().substring(signatureInfo.getDataFilename().lastIndexOf("/") + 1), sigTD);
				break;
			default:
				break;
			}
		}

		// process unsigned files
		if (!unsignedEntries.isEmpty()) {
			// Every content file that no signature referenced is registered as unsigned.
			for (final String fileName : unsignedEntries) {
				ASiCContentData data = this.contentEntries.get(fileName);
				containerFactory.addUnsignedFile(fileName, data);
			}
		}
	}

	/**
	 * Constructor that sets the network configuration and the time zone
	 * 
	 * @param networkConfig
	 * @param timeZone
	 */
	public ASiCInternalParser(NetworkConfig networkConfig, TimeZone timeZone) {
		// The factory made here is the only one this parser uses; parse resets it on each call.
		super();
		this.containerFactory = new ASiCContainerFactory();
		this.networkConfig = networkConfig;
		this.timeZone = timeZone;
	}

	/**
	 * Hands the CAdES or timestamp parser its one detached data input, whichever document it asks
	 * for.
	 */
	private static final class SingleHandlerSelector implements EventHandlerSelector {
		private final InputHandler handler;

		public SingleHandlerSelector(InputHandler inputHandler) {
			handler = inputHandler;
		}

		@Override
		public final InputHandler selectHandler() {
			return handler;
		}
	}

	private static final class MultiHandlerSelector implements EventHandlerMultiSelector {
		private final InputHandler defaultHandler;
		private final HashMap<String, InputHandler> handlersByName;

		/**
		 * Indexes handlers by name, a later duplicate replacing an earlier one; the first list
		 * element is the default.
		 */
		public MultiHandlerSelector(List<InputHandler> handlers) {
			super();
			handlersByName = new HashMap<>();
			defaultHandler = handlers.get(0);
			for (InputHandler handler : handlers)
				handlersByName.put(handler.getName(), handler);
		}

		@Override
		public final InputHandler selectHandler(String docName) {
			// A name not in the map gives null, as HashMap.get does.
			return handlersByName.get(docName);
		}

		@Override
		public final List<InputHandler> selectAllHandler() {
			// Returns a new list on each call, in HashMap order.
			return new ArrayList<>(handlersByName.values());
		}

		@Override
		public final InputHandler selectHandler() {
			return defaultHandler;
		}
	}

	@Override
	public ASiCContainer parse(InputHandler signatureContainer) throws CapiException {
		// reset data
		zipInput = null;
		currentEntry = null;
		// Fresh maps on every call, so a reused parser starts empty.
		contentEntries = new HashMap<>();
		signatureInfos = new HashMap<>();
		signatureReferences = new HashMap<>();
		containerFactory.reset();
		String signName = signatureContainer.getName();
		// The extension is the text from the last dot: "a.b.c" gives ".c". A name without a dot
		// gives "", which leaves the format to the MIME-based steps below; comparison ignores
		// case.
		int posPoint = signName.lastIndexOf(".");
		String ext = "";
		if (posPoint >= 0)
			ext = signName.substring(posPoint);
		if (ext.equalsIgnoreCase(ASiCConst.ASIC_S_FILE_EXT_SHORT) || ext.equalsIgnoreCase(ASiCConst.ASIC_S_FILE_EXT)) {
			containerFactory.setFormat(ASiCFormat.SIMPLE);
		} else if (ext.equalsIgnoreCase(ASiCConst.ASIC_E_FILE_EXT_SHORT) || ext.equalsIgnoreCase(ASiCConst.ASIC_E_FILE_EXT)) {
			containerFactory.setFormat(ASiCFormat.EXTENDED);
		}
		InputStream inputAsNewStream = null;
		try {
			inputAsNewStream = signatureContainer.getInputAsNewStream();
		} catch (IOException e1) {
			throw new CapiException("IOException occurred: " + e1.getMessage(), 1003);
		}
		// A ZipInputStream is refused, since it would be wrapped a second time; any other stream
		// is buffered and opened as a ZIP.
		if (inputAsNewStream instanceof ZipInputStream) {
			throw new CapiException("The input stream to read should be passed as a simple input stream, not already as a ZipInputStream (e.g. FileInputStream is ok).", 1002);
		} else {
			bufferedInput = new BufferedInputStream(inputAsNewStream);
			zipInput = new ZipInputStream(bufferedInput);
		}
		try {
			// infer the format from the MIME type when the extension did not set it
			if (this.containerFactory.getFormat() == null)
				this.containerFactory.setFormat(ASiCCommonUtils.getFormatFromMime(signatureContainer));
			containerFactory.setMimetypeRootComment(readMimetypeRootComment(signatureContainer));
			// An archive without entries fails with 50023 before the mimetype check.
			currentEntry = zipInput.getNextEntry();
			if (currentEntry == null)
				throw new CapiException("Container is empty.", 50023);

			// read mimetype
			if (readMimetype())
				currentEntry = zipInput.getNextEntry();

			while (currentEntry != null) {
				// Directory entries carry no data and are skipped.
				if (currentEntry.isDirectory()) {
					// could be the META-INF folder
				} else {
					// A META-INF entry goes to readMetaInfEntry only when its name is a recognised
					// manifest or signature; any other file, in META-INF or not, is treated as
					// content. A mimetype entry met later is read again and must agree with the
					// format.
					boolean isInMetaInf = currentEntry.getName().startsWith(ASiCConst.META_INF_NAME + "/");
					final boolean mustBeMetaInf = ASiCCommonUtils.isValidManifestFilename(currentEntry.getName())
							|| ASiCCommonUtils.isValidSignatureFilename(currentEntry.getName(), containerFactory.getFormat());

					if (ASiCConst.MIMETYPE_FILENAME.equals(currentEntry.getName())) {
						readMimetype();
					} else if (isInMetaInf && mustBeMetaInf) {
						readMetaInfEntry();
					} else {
						readDataEntry();
					}
				}
				currentEntry = zipInput.getNextEntry();
			}

			// perform some validations
			validateContainer();
		} catch (final IOException e) {
			// I/O failures become CapiException 1003. The ZIP stream is closed in every case, and
			// close failures are only logged.
			throw new CapiException("IOException occurred: " + e.getMessage(), 1003);
		} finally {
			try {
				zipInput.close();
			} catch (IOException e) {
				logger.error("Unable to close input ZIP stream.", e);
			}
		}
		try {
			// Reached only after validation passed; the factory builds the result from everything
			// registered above.
			return containerFactory.buildASiCContainer();
		} catch (OperationNotSupportedException e) {
			throw new CapiException("Error during ASiC container build, see inner exception.", 1003, e);
		}
	}
}
