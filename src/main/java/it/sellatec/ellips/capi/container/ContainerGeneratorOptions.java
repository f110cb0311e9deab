/*
 * Holds the output handler for a container and the ordered list of per-entry signature options
 * that ContainerGenerator validates and packs.
 */
package it.sellatec.ellips.capi.container;

import it.sellatec.ellips.capi.datahandlers.outputs.OutputHandler;
import it.sellatec.ellips.capi.signature.SignatureOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The container's output and the options of each entry to pack.
 */
public class ContainerGeneratorOptions<E extends SignatureOptions> {

    private OutputHandler outDoc;
    /**
     * The getter returns this final list itself, so callers fill it by adding to the returned
     * list; list order is packing order.
     */
    private final List<E> signEntriesOptions = new ArrayList<>();

    public OutputHandler getOutDoc() {
        return outDoc;
    }

    public void setOutDoc(OutputHandler outDoc) {
        this.outDoc = outDoc;
    }

    public List<E> getSignEntriesOptions() {
        return signEntriesOptions;
    }
}
