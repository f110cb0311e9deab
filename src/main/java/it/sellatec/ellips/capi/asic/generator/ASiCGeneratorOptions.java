/*
 * Extends the container generator options for SignatureOptions with one mutable ASiC options
 * object, held and exposed by reference.
 */
package it.sellatec.ellips.capi.asic.generator;

import it.sellatec.ellips.capi.asic.MutableASiCOptions;
import it.sellatec.ellips.capi.container.ContainerGeneratorOptions;
import it.sellatec.ellips.capi.signature.SignatureOptions;

/**
 * Generator options for ASiC.
 */
public class ASiCGeneratorOptions extends ContainerGeneratorOptions<SignatureOptions> {
	/**
	 * Starts as a fresh instance, so getAsicOpts returns a non-null object until setAsicOpts
	 * replaces it.
	 */
	private MutableASiCOptions asicOpts = new MutableASiCOptions();

	public MutableASiCOptions getAsicOpts() {
		return asicOpts;
	}

	public void setAsicOpts(MutableASiCOptions asicOpts) {
		this.asicOpts = asicOpts;
	}
	
}
