package zalmeno.validator.steps;

/**
 * What the validation steps share while they run.
 */
public class ValidationContextParameters {
}
