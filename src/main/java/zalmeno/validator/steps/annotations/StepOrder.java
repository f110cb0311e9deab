/*
 * Needed for discovery as well as ordering: the store skips step classes without it and sorts the
 * rest by order().
 */
package zalmeno.validator.steps.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The place of a validation step among the steps of its store.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface StepOrder {
    int order();
}
