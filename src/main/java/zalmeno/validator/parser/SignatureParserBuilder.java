package zalmeno.validator.parser;

import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;

/**
 * Decides whether an input is of its format; each subclass carries a {@code ParserBuilderOrder}.
 */
public abstract class SignatureParserBuilder {

    /**
     * @return a parser for the input, or null when the input is not of this builder's format
     */
    public abstract SignatureParser build(InputHandler input);
}
