/*
 * A generic base for reading a container from an input into a value of type T, reporting failures
 * as CapiException.
 */
package it.sellatec.ellips.capi.container;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;

/**
 * Reads a container into its object form.
 */
public abstract class ContainerParser<T> {

    public abstract T parse(InputHandler input) throws CapiException;
}
