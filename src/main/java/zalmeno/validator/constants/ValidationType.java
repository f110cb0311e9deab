/*
 * Declares a single constant, DOCUMENT, returned by a step's getType.
 */
package zalmeno.validator.constants;

/**
 * What a validation step checks.
 */
public enum ValidationType {
    DOCUMENT
}
