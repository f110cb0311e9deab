/*
 * A template for building a container from several signature entries, where subclasses supply
 * every step. generate validates the container options, then every entry, runs a pre-processing
 * step, packs the entries in list order, and finishes with post-processing. Because all validation
 * comes first, one invalid entry stops generation before anything is pre-processed or packed.
 * update hands a single entry straight to innerUpdate.
 */
package it.sellatec.ellips.capi.container;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.signature.SignatureOptions;

/**
 * Template of a container generator: the subclass supplies each step.
 */
public abstract class ContainerGenerator<O extends ContainerGeneratorOptions<E>, E extends SignatureOptions> {

    protected abstract void specificValidateOptions(O options) throws CapiException;

    protected abstract void specificValidateEntryOptions(E options) throws CapiException;

    protected abstract void specificPreProcessEntries(O options) throws CapiException;

    protected abstract void specificPackEntry(E options) throws CapiException;

    protected abstract void specificPostProcessEntries(O options) throws CapiException;

    protected abstract void innerUpdate(E options) throws CapiException;

    /**
     * Validates the options and each entry's, then packs every entry into the container.
     */
    public void generate(O options) throws CapiException {
        specificValidateOptions(options);
        for (E entry : options.getSignEntriesOptions()) {
            specificValidateEntryOptions(entry);
        }
        // Pre-processing runs only after the whole list has been validated; post-processing runs
        // after the last entry is packed.
        specificPreProcessEntries(options);
        for (E entry : options.getSignEntriesOptions()) {
            specificPackEntry(entry);
        }
        specificPostProcessEntries(options);
    }

    /**
     * Updates the signature of an existing container.
     */
    public void update(E options) throws CapiException {
        innerUpdate(options);
    }
}
