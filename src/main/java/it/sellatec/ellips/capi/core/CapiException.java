/*
 * The library's checked exception: a message and optional cause paired with a numeric code that is
 * fixed at construction.
 */
package it.sellatec.ellips.capi.core;

/**
 * Checked exception of the library, carrying a numeric error code.
 */
public class CapiException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * The code classifies the failure; the shown generators and builders use 1001 for a missing
     * key or settings, 1002 for no input, 1003 for signing or format failures, and 1004 for
     * certificate validity.
     */
    private final int code;

    public CapiException(String msg, int code) {
        super(msg);
        this.code = code;
    }

    public CapiException(String msg, int code, Throwable cause) {
        super(msg, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
