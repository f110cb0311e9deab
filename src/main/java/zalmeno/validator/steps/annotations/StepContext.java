/*
 * Declares, on a step class, the formats, profiles and priority it applies under. No element has a
 * default, so every use must give all three, and runtime retention lets them be read by
 * reflection.
 */
package zalmeno.validator.steps.annotations;

import zalmeno.validator.constants.ValidationProfile;
import zalmeno.validator.constants.ValidationSignatureFormats;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The signature formats and profiles a validation step applies to.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface StepContext {
    ValidationSignatureFormats[] formats();

    ValidationProfile[] profiles();

    int priority();
}
