/*
 * Only DETACHED, or no mode at all, is accepted by XAdES signing.
 */
package it.sellatec.ellips.capi.signature;

/**
 * Whether the signed content travels inside the signature.
 */
public enum SignatureMode {
    DETACHED,
    ATTACHED
}
