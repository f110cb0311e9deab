/*
 * Builds an ASiCParser for inputs that ZipParserUtils recognises as zip archives and returns null
 * for anything else. The ParserBuilderOrder annotation gives this builder order 7.
 */
package it.sellatec.ellips.capi.asic.parser;

import zalmeno.validator.parser.SignatureParser;
import zalmeno.validator.parser.SignatureParserBuilder;
import zalmeno.validator.parser.annotations.ParserBuilderOrder;
import zalmeno.validator.parser.utils.ZipParserUtils;

import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

@ParserBuilderOrder(order=7)
public class ASiCParserBuilder extends SignatureParserBuilder {

	// Initializes the CAPI logger when the class is loaded
	static {
		EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
	}

	public SignatureParser build(InputHandler inputDoc) {
		// Only the zip check runs here; if the archive is not a readable ASiC container,
		// ASiCParser.parse marks its result unsigned.
		if (ZipParserUtils.isZip(inputDoc)) {
			return new ASiCParser(this);
		} else {
			return null;
		}
	}

}
