package zalmeno.validator.steps.asic;

import zalmeno.validator.steps.ValidationStep;
import zalmeno.validator.steps.ValidationStepStore;

import java.util.LinkedList;

/**
 * Factory class that provides lists of validation steps to be executed for validating
 * AsicSigns(s).
 * 
 */
public class AsicStepStore extends ValidationStepStore {

    @Override
    public LinkedList<ValidationStep> getSteps () {
        // The package name picks which steps are returned, so it must match this package.
        return getSteps ("zalmeno.validator.steps.asic");
    }// end getSteps
    
}// end AsicStepStore
