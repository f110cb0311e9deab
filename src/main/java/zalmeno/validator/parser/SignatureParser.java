/*
 * Base of the per-format parsers that a builder hands out after accepting an input; each parser
 * keeps the builder that made it. Subclasses implement the five-argument parse, and the
 * four-argument form passes a null trust store to it.
 */
package zalmeno.validator.parser;

import zalmeno.validator.bean.ParsedTransientDocument;
import zalmeno.validator.parser.utils.EventHandlerSelector;

import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.vol.exception.ParsingException;

import java.io.File;
import java.util.TimeZone;

/**
 * Reads a signed document; the selector gives the content of detached signatures.
 */
public abstract class SignatureParser {

    protected final SignatureParserBuilder builder;

    public SignatureParser(SignatureParserBuilder builder) {
        this.builder = builder;
    }

    public abstract ParsedTransientDocument parse(InputHandler input, EventHandlerSelector handlers, NetworkConfig config,
            TimeZone timeZone, File trustStore) throws ParsingException;

    public ParsedTransientDocument parse(InputHandler input, EventHandlerSelector handlers, NetworkConfig config,
            TimeZone timeZone) throws ParsingException {
        // A null trust store reaches the subclass, which has to accept it.
        return parse(input, handlers, config, timeZone, null);
    }
}
