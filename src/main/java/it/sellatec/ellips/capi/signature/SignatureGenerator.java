package it.sellatec.ellips.capi.signature;

import it.sellatec.ellips.capi.core.CapiException;

import java.io.IOException;

/**
 * Makes a signature of one format, or raises an existing one to the options' level.
 */
public abstract class SignatureGenerator<O extends SignatureOptions> {

    /**
     * Signs the options' input and writes the signature to their output.
     */
    public abstract void sign(O options) throws CapiException, IOException;

    /**
     * Reads a signature from the options' input, raises it to their level and writes it to their
     * output.
     */
    public abstract void updateSign(O options) throws CapiException, IOException;
}
