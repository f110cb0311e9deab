/*
 * Snapshot of another options object, copying format and signature type once, with no setters.
 */
package it.sellatec.ellips.capi.asic;

public class ImmutableASiCOptions extends ASiCOptions {

    public ImmutableASiCOptions(ASiCOptions options) {
        this.format = options.format;
        this.signatureType = options.signatureType;
    }
}
