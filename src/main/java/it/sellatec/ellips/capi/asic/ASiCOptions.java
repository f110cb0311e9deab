/*
 * Base holder for an ASiC format and signature type; subclasses decide whether the pair may
 * change.
 */
package it.sellatec.ellips.capi.asic;

public abstract class ASiCOptions {

    protected ASiCFormat format;
    protected ASiCSignatureType signatureType;

    public ASiCFormat getFormat() {
        return format;
    }

    public ASiCSignatureType getSignatureType() {
        return signatureType;
    }
}
