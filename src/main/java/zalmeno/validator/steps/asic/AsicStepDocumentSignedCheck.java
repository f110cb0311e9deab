/*
 * Document-type validation step, annotated for all signature formats and profiles with order 3 and
 * priority 0; its check looks at none of its inputs.
 */
package zalmeno.validator.steps.asic;

import zalmeno.validator.constants.ValidationProfile;
import zalmeno.validator.constants.ValidationSignatureFormats;
import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.SingleValidationStepImpl;
import zalmeno.validator.steps.ValidationContextParameters;
import zalmeno.validator.steps.annotations.StepContext;
import zalmeno.validator.steps.annotations.StepOrder;

import it.sellatec.ellips.capi.core.msg.ValidatorMessage;

import java.util.LinkedList;

/**
 * Document step for ASiC containers; it currently performs no check and
 * always returns no message.
 * 
 */
@StepContext(formats=ValidationSignatureFormats.ALL_SIGNATURE_FORMATS, profiles=ValidationProfile.ALL_PROFILES, priority=0)
@StepOrder(order=3)
public class AsicStepDocumentSignedCheck extends SingleValidationStepImpl {

    public AsicStepDocumentSignedCheck () {
        super (ValidationType.DOCUMENT);
    }
    
    /**
     * Ignores both arguments and returns null on every call, whatever the previous messages or the
     * context hold.
     */
    @Override
    protected ValidatorMessage innerCheck (LinkedList<ValidatorMessage> previousMessages,
            ValidationContextParameters context) {
        return null;
    }
    
}// end AsicStepDocumentSignedCheck
