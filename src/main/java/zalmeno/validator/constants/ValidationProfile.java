/*
 * Declares a single constant that marks a step for every profile.
 */
package zalmeno.validator.constants;

/**
 * The validation profiles a step applies to.
 */
public enum ValidationProfile {
    ALL_PROFILES
}
