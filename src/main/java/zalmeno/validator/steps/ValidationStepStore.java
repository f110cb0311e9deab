/*
 * Subclasses return their step list, and the protected helper builds one by scanning a single
 * package. Nothing is cached, so each call scans again and returns new step instances.
 */
package zalmeno.validator.steps;

import zalmeno.validator.steps.annotations.StepOrder;

import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import io.github.classgraph.ClassGraph;
import io.github.classgraph.ScanResult;

/**
 * Provides the validation steps of one kind of document.
 */
public abstract class ValidationStepStore {

    public abstract LinkedList<ValidationStep> getSteps();

    /**
     * @return a new instance of each concrete step of the package carrying {@link StepOrder}, by
     *         order
     */
    protected LinkedList<ValidationStep> getSteps(String packageName) {
        List<Class<ValidationStep>> classes;
        // The scan is non-recursive, so step classes in subpackages of the named package are
        // ignored.
        try (ScanResult scan = new ClassGraph().enableAnnotationInfo().acceptPackagesNonRecursive(packageName).scan()) {
            classes = scan.getClassesImplementing(ValidationStep.class)
                    .filter(c -> !c.isAbstract() && c.hasAnnotation(StepOrder.class))
                    .loadClasses(ValidationStep.class);
        }
        // Sorts by ascending order; the sort is stable, so equal orders keep the order of the
        // scan.
        classes.sort(Comparator.comparingInt((Class<ValidationStep> c) -> c.getAnnotation(StepOrder.class).order()));
        LinkedList<ValidationStep> steps = new LinkedList<>();
        for (Class<ValidationStep> c : classes) {
            try {
                steps.add(c.getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                // A single step that can't be built without arguments aborts the whole list.
                throw new IllegalStateException("Unable to create validation step " + c.getName(), e);
            }
        }
        return steps;
    }
}
