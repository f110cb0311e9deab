/*
 * Options that the factory edits through setters before building; both values start null until
 * set.
 */
package it.sellatec.ellips.capi.asic;

public class MutableASiCOptions extends ASiCOptions {

    public void setFormat(ASiCFormat format) {
        this.format = format;
    }

    public void setSignatureType(ASiCSignatureType signatureType) {
        this.signatureType = signatureType;
    }
}
