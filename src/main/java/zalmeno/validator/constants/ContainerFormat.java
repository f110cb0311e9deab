/*
 * Declares a single constant, ASIC, which the tests expect on container signers.
 */
package zalmeno.validator.constants;

/**
 * The container a signature was found in.
 */
public enum ContainerFormat {
    ASIC
}
