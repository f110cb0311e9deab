/*
 * Selects whether signing also adds a signature time stamp after the signature value.
 */
package it.sellatec.ellips.capi.signature;

/**
 * BES: basic signature; T: with a signature time stamp.
 */
public enum SignatureLevel {
    BES,
    T
}
