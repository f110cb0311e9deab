/*
 * Extends the common signature options with a DER flag, which CadesSignatureGenerator reads when
 * it encodes its output.
 */
package it.sellatec.ellips.capi.cms;

import it.sellatec.ellips.capi.signature.SignatureOptions;

/**
 * CAdES signature options.
 */
public class CadesSignatureOptions extends SignatureOptions {

    /**
     * False by default, so output uses Bouncy Castle's default CMS encoding unless DER is
     * requested.
     */
    private boolean derEncoded;

    public boolean isDerEncoded() {
        return derEncoded;
    }

    /**
     * @param derEncoded whether the signature is written in DER rather than BER
     */
    public void setDerEncoded(boolean derEncoded) {
        this.derEncoded = derEncoded;
    }
}
