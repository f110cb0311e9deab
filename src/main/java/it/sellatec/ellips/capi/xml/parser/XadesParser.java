package it.sellatec.ellips.capi.xml.parser;

import zalmeno.validator.bean.ParsedTransientDocument;
import zalmeno.validator.parser.SignatureParser;
import zalmeno.validator.parser.SignatureParserBuilder;
import zalmeno.validator.parser.utils.EventHandlerSelector;

import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.vol.exception.ParsingException;

import java.io.File;
import java.util.TimeZone;

public class XadesParser extends SignatureParser {

    public XadesParser(SignatureParserBuilder builder) {
        super(builder);
    }

    @Override
    public ParsedTransientDocument parse(InputHandler input, EventHandlerSelector handlers, NetworkConfig config,
            TimeZone timeZone, File trustStore) throws ParsingException {
        throw new UnsupportedOperationException("Delivered by the XAdES issue.");
    }
}
