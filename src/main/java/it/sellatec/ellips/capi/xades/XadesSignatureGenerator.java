package it.sellatec.ellips.capi.xades;

import it.sellatec.ellips.capi.signature.SignatureGenerator;

public class XadesSignatureGenerator extends SignatureGenerator<XadesSignatureOptions> {

    @Override
    public void sign(XadesSignatureOptions options) {
        throw new UnsupportedOperationException("Delivered by the XAdES issue.");
    }

    @Override
    public void updateSign(XadesSignatureOptions options) {
        throw new UnsupportedOperationException("Delivered by the XAdES issue.");
    }
}
