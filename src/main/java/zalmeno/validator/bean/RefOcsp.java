/*
 * Keeps an OCSP response in encoded form; the array passed in is the one stored and returned,
 * without copying.
 */
package zalmeno.validator.bean;

/**
 * An encoded OCSP response found in a signature.
 */
public class RefOcsp {

    private final byte[] encoded;

    public RefOcsp(byte[] encoded) {
        this.encoded = encoded;
    }

    public byte[] getEncoded() {
        return encoded;
    }
}
