/*
 * Adapts the step interface for checks that produce at most one message: subclasses return it from
 * innerCheck, and check appends it to the shared list.
 */
package zalmeno.validator.steps;

import zalmeno.validator.constants.ValidationType;

import it.sellatec.ellips.capi.core.msg.ValidatorMessage;

import java.util.LinkedList;

/**
 * A step that yields at most one message.
 */
public abstract class SingleValidationStepImpl implements ValidationStep {

    private final ValidationType type;

    protected SingleValidationStepImpl(ValidationType type) {
        this.type = type;
    }

    @Override
    public ValidationType getType() {
        return type;
    }

    /**
     * Adds the message of {@link #innerCheck}, when there is one.
     */
    @Override
    public void check(LinkedList<ValidatorMessage> messages, ValidationContextParameters context) {
        // The same list goes in as previousMessages, so innerCheck sees what earlier steps
        // reported; a null result adds nothing.
        ValidatorMessage message = innerCheck(messages, context);
        if (message != null) {
            messages.add(message);
        }
    }

    protected abstract ValidatorMessage innerCheck(LinkedList<ValidatorMessage> previousMessages,
            ValidationContextParameters context);
}
