/*
 * Parses an ASiC zip container into a single ParsedTransientDocument. ASiCInternalParser opens the
 * container. The container's format (simple or extended) and its signature type (CAdES, timestamp
 * or XAdES) then choose which already-parsed signature documents are merged into the result:
 * certificates, signer info, CRLs, OCSP responses and referenced documents. Entry contents are
 * parsed again through ParserUtils and added as referenced documents, with duplicates skipped by
 * id. The opened container is kept in a field that the merge methods read, so parse must set it
 * before any merge runs. Failures mark the result unsigned instead of throwing.
 */
package it.sellatec.ellips.capi.asic.parser;

import zalmeno.validator.bean.ParsedTransientDocument;
import zalmeno.validator.bean.RefCRL;
import zalmeno.validator.bean.RefCertificate;
import zalmeno.validator.bean.RefOcsp;
import zalmeno.validator.bean.SignatureInformation;
import zalmeno.validator.bean.TransientDocument;
import zalmeno.validator.constants.ContainerFormat;
import zalmeno.validator.parser.SignatureParser;
import zalmeno.validator.parser.SignatureParserBuilder;
import zalmeno.validator.parser.utils.EventHandlerSelector;
import zalmeno.validator.parser.utils.ParserUtils;

import it.sellatec.ellips.capi.asic.ASiCFormat;
import it.sellatec.ellips.capi.asic.ASiCSignatureType;
import it.sellatec.ellips.capi.asic.envelope.ASiCContainer;
import it.sellatec.ellips.capi.asic.envelope.ASiCEContainer;
import it.sellatec.ellips.capi.asic.envelope.ASiCSContainer;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.datahandlers.builders.DataHandlerBuilder;
import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.exception.ParsingException;
import it.sellatec.vol.utils.Constants;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import javax.naming.OperationNotSupportedException;

import org.slf4j.Logger;

public class ASiCParser extends SignatureParser {

	private static final Logger LOGGER = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

	/**
	 * Only its time zone is read in this class: parseEntry passes it to ParserUtils.parseDoc, so
	 * this field carries the time zone used for every entry.
	 */
	private DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss zzz");

	/**
	 * Set by each parse call; mergeCadesDocument and mergeTimestampDocument read its format.
	 */
	private ASiCContainer container;

	public ASiCParser(SignatureParserBuilder builder) {
		super(builder);
		// This default applies until a parse call supplies a non-null time zone.
		dateFormat.setTimeZone(Constants.DEFAULT_TIMEZONE);
		this.container = null;
	}

	@Override
	public ParsedTransientDocument parse(InputHandler inputDoc, EventHandlerSelector handlers, NetworkConfig config,
			TimeZone timeZone, File tempTrustStore) throws ParsingException {
		ASiCInternalParser containerParser = new ASiCInternalParser(config, timeZone);
		ParsedTransientDocument parsedContainer = new ParsedTransientDocument(inputDoc);
		// A null argument keeps whatever zone is already set, so a zone given to an earlier parse
		// call stays in force on this instance.
		if (timeZone != null) {
			this.dateFormat.setTimeZone(timeZone);
		}
		try {
			this.container = containerParser.parse(inputDoc);

		} catch (CapiException e) {
			// No container of an earlier call is merged into this result.
			this.container = null;
			parsedContainer.setSigned(false);
		}
		if (this.container != null) {
			// An unparsed container skips this switch, which leaves the result with no merged
			// signatures.
			switch (container.getOpts().getFormat()) {
				case SIMPLE:
					// The cast assumes a SIMPLE format always comes with an ASiCSContainer.
					ASiCSContainer aSiCSContainer = (ASiCSContainer) container;
					ASiCSignatureType signatureType = aSiCSContainer.getOpts().getSignatureType();
					try {
						// Each case reads the one transient document that matches the signature
						// type, plus the container's single content stream under the container's
						// filename.
						switch (signatureType) {
							case CADES:
								mergeCadesDocument(parsedContainer, aSiCSContainer.getFilename(),
										aSiCSContainer.getCadesTransientDocument(), aSiCSContainer.getContentStream(),
										handlers, config, tempTrustStore);
								break;
							case TIMESTAMP:
								mergeTimestampDocument(parsedContainer, aSiCSContainer.getFilename(),
										aSiCSContainer.getTimestampTransientDocument(), aSiCSContainer.getContentStream(),
										 handlers, config, tempTrustStore);
								break;
							case XADES:
								mergeXadesDocument(parsedContainer, aSiCSContainer.getFilename(),
										aSiCSContainer.getXadesTransientDocument(), aSiCSContainer.getContentStream(),
										handlers, config, tempTrustStore);
								break;
							default:
								LOGGER.error("Unrecognized sign type: [" + signatureType + "]");
								parsedContainer.setSigned(false);
								break;
						}
					} catch (OperationNotSupportedException operationNotSupportedException) {
						parsedContainer.setSigned(false);
					} catch (IOException ioException) {
						parsedContainer.setSigned(false);
					}
					break;
				case EXTENDED:
					ASiCEContainer aSiCEContainer = (ASiCEContainer) container;
					processExtendedContainer(parsedContainer, aSiCEContainer, handlers, config, timeZone,
							tempTrustStore);
					break;
				default:
					parsedContainer.setSigned(false);
					break;
			}
		}
		// Every signer info merged from any entry is tagged as coming from an ASiC container,
		// after all merging is done.
		for (int i = 0; i < parsedContainer.getSignerInfo().size(); i++) {
			parsedContainer.getSignerInfo().get(i).setContainerFormat(ContainerFormat.ASIC);
		}
		return parsedContainer;
	}

	private void processExtendedContainer(ParsedTransientDocument parsedContainer, ASiCEContainer container,
			EventHandlerSelector handlers, NetworkConfig config, TimeZone timeZone, File tempTrustStore) {
		// For each signature entry of the matching type, this merges its parsed document, then
		// parses every unsigned and signed data entry so that each appears as a referenced
		// document.
		ASiCSignatureType signatureType = container.getOpts().getSignatureType();
		try {
			switch (signatureType) {
				case CADES:
					// Each key names a signature entry; the same name fetches its content stream
					// from the container.
					for (String cadesDocSigName : container.getCadesTransientDocuments().keySet()) {
						ParsedTransientDocument parsedDocument = container.getCadesTransientDocuments()
								.get(cadesDocSigName);
						InputStream contentStream = container.getContentStream(cadesDocSigName);
						container.getHashVerified(cadesDocSigName);
						mergeCadesDocument(parsedContainer, cadesDocSigName,
								parsedDocument, contentStream, handlers, config, tempTrustStore);
					}
					break;
				case TIMESTAMP:
					for (String timestampDocSigName : container.getTimestampTransientDocuments().keySet()) {
						ParsedTransientDocument parsedDocument = container.getTimestampTransientDocuments()
								.get(timestampDocSigName);
						InputStream contentStream = container.getContentStream(timestampDocSigName);
						container.getHashVerified(timestampDocSigName);
						mergeTimestampDocument(parsedContainer, timestampDocSigName,
								parsedDocument, contentStream, handlers, config, tempTrustStore);
					}
					break;
				case XADES:
					for (String xadesDocSigName : container.getXadesTransientDocuments().keySet()) {
						ParsedTransientDocument parsedDocument = container.getXadesTransientDocuments()
								.get(xadesDocSigName);
						InputStream contentStream = container.getContentStream(xadesDocSigName);
						container.getHashVerified(xadesDocSigName);
						mergeXadesDocument(parsedContainer, xadesDocSigName,
								parsedDocument, contentStream, handlers, config, tempTrustStore);
					}
					break;
				default:
					LOGGER.error("Unrecognized sign type: [" + signatureType + "]");
					parsedContainer.setSigned(false);
					break;
			}
			// Unsigned entries go first, then signed ones; parseEntry skips any whose parsed id is
			// already listed, so a document reached twice is added only once.
			for (String unsignedDocument : container.getUnsignedDocs()) {
				parseEntry(parsedContainer, unsignedDocument,
						container.getContentStream(unsignedDocument), handlers, config, tempTrustStore);
			}

			for (String signedDocument : container.getSignedDocs()) {
				parseEntry(parsedContainer, signedDocument,
						container.getContentStream(signedDocument), handlers, config, tempTrustStore);
			}

		} catch (OperationNotSupportedException operationNotSupportedException) {
			parsedContainer.setSigned(false);
		} catch (IOException ioException) {
			parsedContainer.setSigned(false);
		}
	}

	private void mergeCadesDocument(ParsedTransientDocument parentContainer, String docName,
			ParsedTransientDocument document, InputStream documentContentStream, EventHandlerSelector handlers,
			NetworkConfig config, File tempTrustStore) {
		
		// In EXTENDED format the data entries are parsed later in processExtendedContainer, so
		// only SIMPLE parses the content here.
		if (this.container.getOpts().getFormat() == ASiCFormat.SIMPLE) {
			parseEntry(parentContainer, docName,
					documentContentStream, handlers, config, tempTrustStore);
		} 
		try {
			// Certificates are copied even when the document is unsigned; signer info, CRLs and
			// OCSP responses are copied only when it is signed.
			for (RefCertificate refCertificate : document.getCerts()) {
				parentContainer.addCert(refCertificate);
			}

			if (document.isSigned()) {
				// This flag is only ever raised here, so a later unsigned document does not clear
				// it.
				parentContainer.setSigned(true);
				for (SignatureInformation signatureInformation : document.getSignerInfo()) {
					parentContainer.addSignerInfo(signatureInformation);
				}
				for (RefCRL refCRL : document.getCrls()) {
					parentContainer.addCrl(refCRL);
				}
				for (RefOcsp refOcsp : document.getOcspresps()) {
					parentContainer.addOcspresp(refOcsp);
				}
			}
			
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}
		
	}

	private void mergeTimestampDocument(ParsedTransientDocument parentContainer, String docName,
			ParsedTransientDocument document, InputStream documentContentStream, EventHandlerSelector handlers,
			NetworkConfig config, File tempTrustStore) {
		
		// Same merge as for CAdES: in SIMPLE format the content entry is parsed here, and
		// certificates are copied whatever the signed state.
		if (this.container.getOpts().getFormat() == ASiCFormat.SIMPLE) {
			parseEntry(parentContainer, docName,
					documentContentStream, handlers, config, tempTrustStore);
		} 
		try {
			for (RefCertificate refCertificate : document.getCerts()) {
				parentContainer.addCert(refCertificate);
			}

			if (document.isSigned()) {
				parentContainer.setSigned(true);
				for (SignatureInformation signatureInformation : document.getSignerInfo()) {
					parentContainer.addSignerInfo(signatureInformation);
				}
				for (RefCRL refCRL : document.getCrls()) {
					parentContainer.addCrl(refCRL);
				}
				for (RefOcsp refOcsp : document.getOcspresps()) {
					parentContainer.addOcspresp(refOcsp);
				}
			}
			
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}
		
	}

	private TransientDocument mergeXadesDocument(ParsedTransientDocument parentContainer, String docName,
			ParsedTransientDocument document, InputStream documentContentStream, EventHandlerSelector handlers,
			NetworkConfig config, File tempTrustStore) {
		
		boolean found;


		// Unlike the CAdES and timestamp merges, the entry is parsed whatever the container format
		// is.
		TransientDocument parsedRefDocument = parseEntry(parentContainer, docName,
				documentContentStream, handlers, config, tempTrustStore);

		try {
			if (document.isSigned()) {
				parentContainer.setSigned(true);
				// Referenced documents from the signature are added only when no document in the
				// parent already has the same id.
				for (TransientDocument refDocument : document.getRefsDocs()) {
					found = false;
					for (TransientDocument parentRefDocument : parentContainer.getRefsDocs()) {
						if (parentRefDocument.getId().equals(refDocument.getId())) {
							found = true;
							break;
						}
					}
					if (!found) {
						parentContainer.addRefDoc(refDocument);
					}
				}
				// Here certificates are copied only for a signed document, unlike the CAdES and
				// timestamp merges.
				for (RefCertificate refCertificate : document.getCerts()) {
					parentContainer.addCert(refCertificate);
				}

				for (SignatureInformation signatureInformation : document.getSignerInfo()) {
					parentContainer.addSignerInfo(signatureInformation);
				}
				for (RefCRL refCRL : document.getCrls()) {
					parentContainer.addCrl(refCRL);
				}
				for (RefOcsp refOcsp : document.getOcspresps()) {
					parentContainer.addOcspresp(refOcsp);
				}
			}

			// Returns the document produced by parseEntry, or null when the merge throws.
			return parsedRefDocument;
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return null;
		}
	}

	private TransientDocument parseEntry(ParsedTransientDocument parentContainer, String entryName,
			InputStream entryContent, EventHandlerSelector handlers, NetworkConfig config, File tempTrustStore) {

		boolean found;
		TransientDocument parsedRefDocument;
		try {
			// The entry name becomes the input's name, so the parsed document can be matched back
			// to its container entry.
			InputHandler inputDocument = DataHandlerBuilder.get().setInputStream(entryContent).setName(entryName).buildInput();
			parsedRefDocument = ParserUtils.parseDoc(inputDocument, handlers, config, this.dateFormat.getTimeZone(), tempTrustStore);
			found = false;
			for (TransientDocument doc : parentContainer.getRefsDocs()) {
				// Ids are compared with equals, so an entry whose parsed id matches a document
				// already present is not added again.
				if (doc.getId().equals(parsedRefDocument.getId())) {
					found = true;
					break;
				}
			}
			if (!found) {
				parentContainer.addRefDoc(parsedRefDocument);
			}

			
		} catch (Exception e) {
			// On any failure a placeholder stands in for the entry; for example, a failing entry
			// "a.pdf" yields a document whose id and short name are both "a.pdf".
			LOGGER.error("Errore parsing entry {}", entryName);
			parsedRefDocument = new TransientDocument();
			parsedRefDocument.setShortName(entryName);
			parsedRefDocument.setId(entryName);
			// The placeholder is added without the id check used on success.
			parentContainer.addRefDoc(parsedRefDocument);
		}
		return parsedRefDocument;
	}

	/**
	 * Null before the first parse, or when the last parse failed.
	 */
	public ASiCContainer getASiCContainer() {
		return this.container;
	}
}
