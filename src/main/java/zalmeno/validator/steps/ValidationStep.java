/*
 * A step reports by appending to the list it is handed, so steps run in sequence share one list
 * and later steps can read earlier findings.
 */
package zalmeno.validator.steps;

import zalmeno.validator.constants.ValidationType;

import it.sellatec.ellips.capi.core.msg.ValidatorMessage;

import java.util.LinkedList;

/**
 * One check of a validation; it adds its findings to the messages.
 */
public interface ValidationStep {

    ValidationType getType();

    void check(LinkedList<ValidatorMessage> messages, ValidationContextParameters context);
}
