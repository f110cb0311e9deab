package it.sellatec.ellips.capi.asic.generator;

import it.sellatec.ellips.capi.asic.ASiCConst;
import it.sellatec.ellips.capi.asic.ASiCFormat;
import it.sellatec.ellips.capi.asic.utils.ASiCCommonUtils;
import it.sellatec.ellips.capi.cms.CadesSignatureGenerator;
import it.sellatec.ellips.capi.cms.CadesSignatureOptions;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.datahandlers.builders.DataHandlerBuilder;
import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.datahandlers.outputs.OutputHandler;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.signature.SignatureGenerator;
import it.sellatec.ellips.capi.signature.SignatureOptions;
import it.sellatec.ellips.capi.xades.XadesSignatureGenerator;
import it.sellatec.ellips.capi.xades.XadesSignatureOptions;
import it.sellatec.vol.utils.Constants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;

/**
 * Takes care of updating signed ASiC containers.
 */
public class ASiCUpdater {
	protected static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

	/**
	 * Updates the signature in an existing container. Can apply to both CAdES- and
	 * XAdES-signed containers.
	 * 
	 * @param options The options to use for updating the signature.
	 * @throws CapiException If an error occurs during the building of
	 *                       the zip or if compatibility issues occur
	 */
	public static void update(SignatureOptions options) throws CapiException {
		try {
			ASiCSignData signData = extractSignData(options);
			// The updated signature is built in memory before the output zip is opened, so a
			// signing failure throws before any output is written.
			ByteArrayOutputStream updatedSignature = buildUpdatedSignature(signData, options);

			// ZipInputStream is forward-only, so each pass over the container reopens the input
			// with getInputAsNewStream.
			try (ZipInputStream zin = new ZipInputStream(options.getInput().getInputAsNewStream());
					ZipOutputStream zout = new ZipOutputStream(options.getOutput().getAsOutputStream());) {
				ZipEntry entry = null;

				while ((entry = zin.getNextEntry()) != null) {
					InputStream currentEntryContent = null;

					if (entry.getName().equals(signData.getSignatureEntryName())) {
						// in-place replace with updated signature
						entry = new ZipEntry(entry); // in order to keep the original metadata intact
						// The copied entry carries the old signature's sizes and CRC, so they are reset to
						// the new signature's; the writer counts the compressed size itself.
						entry.setSize(updatedSignature.size());
						entry.setCompressedSize(-1);
						CRC32 crc = new CRC32();
						crc.update(updatedSignature.toByteArray());
						entry.setCrc(crc.getValue());
						currentEntryContent = new ByteArrayInputStream(updatedSignature.toByteArray());
					} else {
						// Reading zin yields only the current entry's bytes, so every other entry
						// is copied unchanged.
						currentEntryContent = zin;
					}
					zout.putNextEntry(entry);
					Util.copyStream(currentEntryContent, zout);
				}
			}
		} catch (IOException | URISyntaxException | KeyManagementException | KeyStoreException
				| NoSuchAlgorithmException | UnrecoverableKeyException e) {
			logger.error(e.getMessage(), e);
			// Checked exceptions are wrapped with code 1003; a CapiException passes through
			// unchanged.
			throw new CapiException(e.getClass().getName() + " occurred.", 1003, e);
		}
	}

	/**
	 * Extracts the signature and the data from an existing ASiC zip
	 * 
	 * @param options The container from which the signature and raw data is to be
	 *                extracted
	 * @return An {@link ASiCSignData} containing the extracted signature and data
	 * @throws CapiException If there is not a valid signature and valid data in the
	 *                       zip
	 * @throws IOException   If an I/O exception occurs when reading the container
	 */
	private static ASiCSignData extractSignData(SignatureOptions options) throws CapiException, IOException {
		ASiCFormat format = ASiCCommonUtils.getFormatFromMime(options.getInput());
		ASiCSignData signatureData = new ASiCSignData();

		try (ZipInputStream zipIn = new ZipInputStream(options.getInput().getInputAsNewStream());) {
			ZipEntry entry = null;
			// An empty container gets its own code (50023), separate from the not-found code
			// (50040) used below.
			if ((entry = zipIn.getNextEntry()) == null) {
				throw new CapiException("Container is empty.", 50023);
			}

			// The scan stops once both values are set. In SIMPLE format, each qualifying entry
			// overwrites the signed data name, so the last one read before the stop is kept.
			while (entry != null && (signatureData.getSignature() == null || signatureData.getSignedDataEntryName() == null)) {
				if (entry.isDirectory()) {
					entry = zipIn.getNextEntry();
					continue;
				}

				boolean signaturePath = entry.getName().startsWith(ASiCConst.META_INF_NAME + "/");

				boolean applyManifest = ASiCCommonUtils.isValidManifestFilename(entry.getName());
				boolean applySignature = ASiCCommonUtils.isValidSignatureFilename(entry.getName(), format);

				// True for every entry except "mimetype", so mimetype never becomes signed data.
				boolean notMimeType = !entry.getName().equals(ASiCConst.MIMETYPE_FILENAME);

				// META-INF/ entries count only as signature or manifest. For formats other than
				// SIMPLE, the signed data name is the manifest's own entry name.
				if (signaturePath) {
					if (applySignature) {
						signatureData.setSignatureEntryName(entry.getName());
						signatureData.setSignature(readEntryBytes(zipIn));
					} else if (applyManifest) {
						signatureData.setSignedDataEntryName(entry.getName());
					}
				} else if ((!signaturePath && notMimeType) && ASiCFormat.SIMPLE.equals(format)) {
					signatureData.setSignedDataEntryName(entry.getName());
				}

				entry = zipIn.getNextEntry();
			}

			if (signatureData.getSignature() == null) {
				throw new CapiException("Signature not found", 50040);
			}

			if (signatureData.getSignedDataEntryName() == null) {
				throw new CapiException("Signed data not found", 50040);
			}

			return signatureData;
		}
	}

	/**
	 * Takes care to update the signature using the updateSign method of the
	 * SignatureGenerator class
	 * 
	 * @param signData The {@link ASiCSignData} used by the updateSign method
	 * @param options  The options relating to the updateSign method
	 * @return A ByteArrayOutputStream containing a byte array with the updated
	 *         signature
	 * @throws CapiException         If vol gives back an error
	 * @throws FileNotFoundException
	 * @throws IOException           If vol gives an IOException
	 * @throws KeyManagementException
	 * @throws UnrecoverableKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws KeyStoreException
	 * @throws MalformedURLException
	 * @throws URISyntaxException
	 */
	private static ByteArrayOutputStream buildUpdatedSignature(ASiCSignData signData, SignatureOptions options)
			throws CapiException, IOException, FileNotFoundException, MalformedURLException, KeyStoreException,
			NoSuchAlgorithmException, UnrecoverableKeyException, KeyManagementException, URISyntaxException {
		ByteArrayOutputStream updatedSignature = null;
		String sigType = null;

		String signatureEntryName = signData.getSignatureEntryName();
		// The type comes from the whole entry name: "META-INF/signature001.p7s" gives CADES and
		// "META-INF/signatures.xml" gives XADES. Any other name fails with 50023.
		if (signatureEntryName.equals(ASiCConst.PARSER_ASIC_S_CADES_SIGNATURE_FILENAME) || signatureEntryName.matches(ASiCConst.PARSER_ASIC_E_CADES_SIGNATURE_FILENAME_REGEX)) {
			sigType = "CADES";
		} else if (signatureEntryName.equals(ASiCConst.PARSER_ASIC_S_XADES_SIGNATURE_FILENAME) || signatureEntryName.matches(ASiCConst.PARSER_ASIC_E_XADES_SIGNATURE_FILENAME_REGEX)) {
			sigType = "XADES";
		} else {
			throw new CapiException("Asic signature type not supported", 50023);
		}

		SignatureOptions sigOpts;
		SignatureGenerator sigGen;

		if ("CADES".equals(sigType)) {
			sigOpts = new CadesSignatureOptions();
			sigGen = new CadesSignatureGenerator();
		} else {
			sigOpts = new XadesSignatureOptions();
			sigGen = new XadesSignatureGenerator();
		}

		updatedSignature = new ByteArrayOutputStream();
		// A separate stream, so findEntryHandler scans from the first entry. findEntryHandler
		// returns null when no entry matches; try-with-resources skips closing a null resource.
		try (ZipInputStream input = new ZipInputStream(options.getInput().getInputAsNewStream());
				InputHandler sigIn = DataHandlerBuilder.get().setBytes(signData.getSignature()).buildInput();
				InputHandler contentIn = findEntryHandler(input, signData.getSignedDataEntryName());
				OutputHandler sigOut = DataHandlerBuilder.get().setOutputStream(updatedSignature).buildOutput()) {
			sigOpts.setDetachedContent(contentIn);
			sigOpts.setInput(sigIn);
			sigOpts.setOutput(sigOut);

			// Only the general settings are copied. Input, output and detached content stay as set
			// above, and the rest keep the new object's defaults.
			copyGeneralOpts(sigOpts, options);

			sigGen.updateSign(sigOpts);
		}

		return updatedSignature;
	}

	/**
	 * Copies the general signature settings from the source options to the target
	 * options
	 * 
	 * @param target The options receiving the settings
	 * @param source The options providing the settings
	 */
	private static void copyGeneralOpts(SignatureOptions target, SignatureOptions source) {
		target.setCertdb(source.getCertdb());
		target.setNetworkConfig(source.getNetworkConfig());
		target.setSignatureLevel(source.getSignatureLevel());
		target.setSignatureMode(source.getSignatureMode());
		target.setSignaturePath(source.getSignaturePath());
		target.setSignatureProfile(source.getSignatureProfile());
		target.setSignatureType(source.getSignatureType());
		target.setTimeStampOptions(source.getTimeStampOptions());
	}

	/**
	 * Finds and extracts an entry in a zip file
	 * 
	 * @param input     The {@link ZipInputStream} of the zip containing said entry
	 * @param entryName The name of the entry that is to be extracted
	 * @return An {@link InputHandler} for the entry specified in entryName
	 * @throws IOException
	 * @throws FileNotFoundException
	 * @throws CapiException
	 * @throws MalformedURLException
	 * @throws KeyManagementException
	 * @throws UnrecoverableKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws KeyStoreException
	 * @throws URISyntaxException
	 */
	private static InputHandler findEntryHandler(ZipInputStream input, String entryName) throws IOException,
			CapiException, FileNotFoundException, MalformedURLException, KeyStoreException, NoSuchAlgorithmException,
			UnrecoverableKeyException, KeyManagementException, URISyntaxException {
		ZipEntry currentEntry = null;
		// The first entry whose name matches exactly is used.
		while ((currentEntry = input.getNextEntry()) != null) {
			if (currentEntry.getName().equals(entryName)) {
				// The handler reads the stream positioned at the matching entry, so it yields only
				// that entry's bytes.
				return DataHandlerBuilder.get().setInputStream(input).buildInput();
			}
		}
		return null;
	}

	/**
	 * Reads entry data in bytes
	 * 
	 * @param entryStream {@link ZipInputStream} for given entry
	 * @return The byte array read from the entry
	 * @throws CapiException
	 * @throws IOException
	 */
	private static byte[] readEntryBytes(ZipInputStream entryStream) throws CapiException, IOException {
		try (ByteArrayOutputStream os = new ByteArrayOutputStream();) {
			int read;
			// read() returns -1 at the end of the current entry, not at the end of the archive.
			while ((read = entryStream.read()) >= 0) {
				os.write(read);
			}
			return os.toByteArray();
		}
	}

}
