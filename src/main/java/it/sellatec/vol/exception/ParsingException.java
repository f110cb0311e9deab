/*
 * Signature-parsing error that carries a message, a numeric code and optionally a cause, all
 * passed up to CapiException.
 */
package it.sellatec.vol.exception;

import it.sellatec.ellips.capi.core.CapiException;

/**
 * Thrown by a signature parser when a signature cannot be read.
 */
public class ParsingException extends CapiException {

    private static final long serialVersionUID = 1L;

    public ParsingException(String msg, int code) {
        super(msg, code);
    }

    public ParsingException(String msg, int code, Throwable cause) {
        super(msg, code, cause);
    }
}
