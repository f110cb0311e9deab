/*
 * Declares a single constant that marks a step for every signature format.
 */
package zalmeno.validator.constants;

/**
 * The signature formats a step applies to.
 */
public enum ValidationSignatureFormats {
    ALL_SIGNATURE_FORMATS
}
