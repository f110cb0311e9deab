/*
 * Signature kinds; a built container keeps documents of the chosen kind only.
 */
package it.sellatec.ellips.capi.asic;

public enum ASiCSignatureType {
    CADES,
    XADES,
    TIMESTAMP
}
