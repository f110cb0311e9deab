package it.sellatec.ellips.capi.signature;

import it.sellatec.ellips.capi.core.CapiException;

import java.io.IOException;
import java.io.InputStream;

/**
 * A time-stamping authority, handed in by the library's caller.
 */
public interface TSAClient {

    /**
     * Reads the data to its end and time-stamps it.
     *
     * @return the encoded RFC 3161 time-stamp token over the SHA-256 digest of the data
     */
    byte[] stamp(InputStream data, TimeStampOptions options) throws CapiException, IOException;
}
