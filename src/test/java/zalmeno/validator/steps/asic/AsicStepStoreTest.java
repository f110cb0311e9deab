/*
 * Tests that AsicStepStore supplies exactly one validation step, an AsicStepDocumentSignedCheck,
 * and that running it on empty ValidationContextParameters adds nothing to the message list it is
 * given.
 */
package zalmeno.validator.steps.asic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import zalmeno.validator.steps.ValidationContextParameters;
import zalmeno.validator.steps.ValidationStep;

import it.sellatec.ellips.capi.core.msg.ValidatorMessage;

import java.util.LinkedList;

import org.junit.jupiter.api.Test;

class AsicStepStoreTest {

    @Test
    void storeFindsTheDocumentSignedCheckWhichAddsNoMessage() {
        LinkedList<ValidationStep> steps = new AsicStepStore().getSteps();
        assertEquals(1, steps.size());
        assertTrue(steps.get(0) instanceof AsicStepDocumentSignedCheck);

        LinkedList<ValidatorMessage> messages = new LinkedList<>();
        // check receives the list to append its messages to; with an empty context the list must
        // stay empty.
        steps.get(0).check(messages, new ValidationContextParameters());
        assertTrue(messages.isEmpty());
    }
}
