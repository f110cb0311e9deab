package it.sellatec.ellips.capi.core.msg;

/**
 * A message that a validation step adds to the validation outcome.
 */
public class ValidatorMessage {
}
